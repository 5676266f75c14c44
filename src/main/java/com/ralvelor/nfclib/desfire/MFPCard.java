/*
 * Holds only two enums. Its KeyType is separate from com.ralvelor.nfclib.KeyType.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Communication modes and key types of the NTAG command classes.
 */
interface MFPCard {
    enum CommunicationMode {
        Plain, MAC, Encrypted
    }

    enum KeyType {
        AES
    }
}
