/*
 * Unchecked subtype of NxpNfcLibException that holds only a message.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * The card answered with an error status.
 */
public class PICCException extends NxpNfcLibException {

	public PICCException(String message) {
		super(message);
	}
}
