/*
 * Shares its simple name with java.lang.SecurityException, so code that uses both needs a
 * qualified name.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * A security check of the card failed (not java.lang.SecurityException).
 */
public class SecurityException extends NxpNfcLibException {

	public SecurityException(String message) {
		super(message);
	}
}
