/*
 * Maps the one-byte status a card returns to readable text, and keeps the success and
 * invalid-block codes as named constants for comparison.
 */
package com.ralvelor.nfclib.plus;

import java.util.HashMap;
import java.util.Map;

/**
 * Status codes a MIFARE Plus card answers with (public MIFARE Plus status table).
 */
final class PlusStatusCodes {

	static final byte SUCCESS = (byte) 0x90;
	static final byte INVALID_BLOCK_NUMBER = (byte) 0x09;

	/**
	 * Keys are boxed Byte, so a lookup must pass a byte: get(0x90) with an int literal finds
	 * nothing, get(SUCCESS) finds the text, and unlisted codes give null.
	 */
	static final Map<Byte, String> STATUS_MESSAGES = new HashMap<>();

	static {
		STATUS_MESSAGES.put(SUCCESS, "Operation successful");
		STATUS_MESSAGES.put((byte) 0x06, "Access conditions not fulfilled or authentication error");
		STATUS_MESSAGES.put((byte) 0x07, "Too many read or write commands in the session or transaction");
		STATUS_MESSAGES.put((byte) 0x08, "Invalid MAC in command or response");
		STATUS_MESSAGES.put(INVALID_BLOCK_NUMBER, "Invalid block number");
		STATUS_MESSAGES.put((byte) 0x0B, "Command not allowed in the current state");
		STATUS_MESSAGES.put((byte) 0x0C, "Length error");
		STATUS_MESSAGES.put((byte) 0x0F, "General manipulation error");
	}

	private PlusStatusCodes() {
	}
}
