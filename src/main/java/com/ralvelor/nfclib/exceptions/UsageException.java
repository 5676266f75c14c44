/*
 * Unchecked; AbstractNTag.validatePage and NTagI2C's page checks throw it.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * A bad argument or a call in the wrong state.
 */
public class UsageException extends NxpNfcLibException {

	public UsageException(String message) {
		super(message);
	}
}
