/*
 * Unchecked; callers that catch only NxpNfcLibException must catch this one separately.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * The operation is not supported; not an NxpNfcLibException.
 */
public class NotSupportedException extends RuntimeException {

	public NotSupportedException(String message) {
		super(message);
	}
}
