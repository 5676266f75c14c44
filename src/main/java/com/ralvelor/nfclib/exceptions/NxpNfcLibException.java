/*
 * Parent of the other exceptions shown here, except NotSupportedException.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * Exception raised by NfcLib (unchecked).
 */
public class NxpNfcLibException extends RuntimeException {

	public NxpNfcLibException(String message) {
		super(message);
	}

	/**
	 * The cause comes first, the reverse of RuntimeException's order.
	 */
	public NxpNfcLibException(Throwable cause, String message) {
		super(message, cause);
	}
}
