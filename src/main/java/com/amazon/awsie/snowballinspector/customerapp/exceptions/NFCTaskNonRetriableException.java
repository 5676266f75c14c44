/*
 * Unchecked exception for NFC task failures. Its four constructors pass an optional message and
 * cause straight to RuntimeException, so callers need not declare it.
 */
package com.amazon.awsie.snowballinspector.customerapp.exceptions;

public class NFCTaskNonRetriableException extends RuntimeException {
    public NFCTaskNonRetriableException() {
        super();
    }

    public NFCTaskNonRetriableException(String message) {

        super(message);
    }

    public NFCTaskNonRetriableException(String message, Throwable cause) {

        super(message, cause);

    }

    public NFCTaskNonRetriableException(Throwable cause) {

        super(cause);
    }
}
