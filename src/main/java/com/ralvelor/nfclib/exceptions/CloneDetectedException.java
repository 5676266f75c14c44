/*
 * Unchecked, as a subclass of NxpNfcLibException; carries only a message.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * The card is a clone.
 */
public class CloneDetectedException extends NxpNfcLibException {

	public CloneDetectedException(String message) {
		super(message);
	}
}
