/*
 * Splits a raw response APDU into its data and a 16-bit status word, and rejects anything under
 * two bytes.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;

import java.util.Arrays;

/**
 * A response APDU: data, then the status word SW1 SW2.
 */
final class CommandResponse {
    private final byte[] data;
    private final int statusCode;

    CommandResponse(byte[] response) {
        if (response == null || response.length < 2) {
            throw new InvalidResponseLengthException("Incomplete response received from PICC.");
        }
        // SW1 is the high byte, so 91 00 gives 0x9100.
        statusCode = ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
        // A reply that is only the status word keeps null data, not an empty array.
        data = response.length == 2 ? null : Arrays.copyOfRange(response, 0, response.length - 2);
    }

    int getStatusCode() {
        return statusCode;
    }

    /** The data before the status word, or null when there is none. */
    byte[] getData() {
        return data;
    }
}
