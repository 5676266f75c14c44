/*
 * Public face of the NTAG 413 DNA object that the factory builds. Its enums are types distinct
 * from those in MFPCard and IDESFireEV1, so values must be mapped between them explicitly.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * NTAG 413 DNA: ISO select, EV2 first authentication and data reads.
 */
public interface INTag413DNA {

    enum FileType {
        StandardData, UNKNOWN
    }

    enum CommunicationMode {
        Plain, MACed, FULL
    }

    /**
     * ISO SELECT: selector 4 selects by DF name, 0 by file id (given least significant byte first).
     * The boolean is not used.
     */
    void select(byte selector, boolean returnFci, byte[] id);

    /** EV2 first authentication (AES) with the key number, key and PCD capabilities. */
    void authenticateFirst(int keyNo, IKeyData keyData, byte[] pcdCapabilities);

    byte[] readData(int fileNo, int offset, int length);
}
