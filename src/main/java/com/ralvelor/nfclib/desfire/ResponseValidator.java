/*
 * Any other status word goes on to DESFireBase.checkStatus as a two-byte array.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Status word check of the NTAG command classes: 90 00 and 91 00 pass.
 */
final class ResponseValidator {
    private ResponseValidator() {
    }

    static void validate(int statusCode) {
        if (statusCode != 0x9000 && statusCode != 0x9100) {
            // High byte first: 0x6A82 becomes {0x6A, 0x82}.
            DESFireBase.checkStatus(new byte[]{(byte) (statusCode >> 8), (byte) statusCode});
        }
    }
}
