/*
 * Collects one DESFire reply across its frames and gives native and ISO-wrapped replies a common
 * SW1/SW2 form. The sender calls appendResponse with each card reply and sends nextRequest frames
 * while moreFrames is set. It then calls verifyResponse, which checks only the last frame's
 * status.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommandSet;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommunicationType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;

import java.util.Arrays;

/**
 * A DESFire reply being collected: the data of every frame, the status (SW1 0x91 and SW2 the DESFire
 * status; a native frame's first byte is the status) and whether the card has more frames (0xAF).
 */
final class ApduExchange {
	byte[] responseData;
	/** The return code of the last frame, the first byte of a response MAC input. */
	byte command;
	byte status;
	byte sw1;
	byte sw2;
	boolean moreFrames;
	int expectedLength = -1;
	final CommunicationType commType;
	private final CommandSet commandSet;

	ApduExchange(CommunicationType commType, CommandSet commandSet) {
		this.commType = commType;
		this.commandSet = commandSet;
	}

	void appendResponse(byte[] response) {
		// ISO replies need at least SW1 SW2, and native replies at least the status byte.
		if (response == null || response.length < (commandSet == CommandSet.ISO ? 2 : 1)) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
		byte[] part;
		if (commandSet == CommandSet.ISO) {
			sw1 = response[response.length - 2];
			sw2 = response[response.length - 1];
			part = Arrays.copyOfRange(response, 0, response.length - 2);
		} else {
			// Native replies carry no SW1, so 0x91 is supplied to match the ISO-wrapped form.
			sw1 = (byte) 0x91;
			sw2 = response[0];
			part = Arrays.copyOfRange(response, 1, response.length);
		}
		status = sw1;
		command = sw2;
		moreFrames = sw2 == (byte) 0xAF;
		// The data of each frame is appended to the data of the earlier frames.
		responseData = CustomModules.getUtility().append(new byte[][] { responseData, part });
	}

	byte[] nextRequest() {
		return commandSet == CommandSet.ISO ? new byte[] { (byte) 0x90, (byte) 0xAF, 0, 0, 0 } : new byte[] { (byte) 0xAF };
	}

	/** Throws unless the card answered 0x00 (OK). */
	void verifyResponse() {
		DESFireBase.checkStatus(new byte[] { sw1, sw2 });
	}
}
