package com.ralvelor.nfclib.cloud;

/**
 * Exception thrown when the server sends an error response code.
 * 
 */
final class CloudException extends RuntimeException {
	/**
	 * Unchecked, so request methods may throw it without callers declaring it. ValidationThread
	 * catches it to report the status.
	 */
	CloudException(String message){
		super(message);
	}
}
