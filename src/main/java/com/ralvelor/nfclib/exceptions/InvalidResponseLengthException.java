/*
 * Unchecked NxpNfcLibException subtype, so a catch of NxpNfcLibException also catches it.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * The card's answer is shorter or longer than expected.
 */
public class InvalidResponseLengthException extends NxpNfcLibException {

	public InvalidResponseLengthException(String message) {
		super(message);
	}
}
