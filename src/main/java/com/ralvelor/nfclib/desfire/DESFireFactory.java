/*
 * Hands out one shared factory that builds NTAG 413 DNA objects over a given CustomModules and
 * checks whether a card is a MIFARE Identity.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * Creates the DESFire family objects on a CustomModules.
 */
public class DESFireFactory {
    private static final DESFireFactory INSTANCE = new DESFireFactory();

    private DESFireFactory() {
    }

    public static DESFireFactory getInstance() {
        return INSTANCE;
    }

    public INTag413DNA getNTag413DNA(CustomModules customModules) {
        return new NTag413DNA(customModules);
    }

    /**
     * A DESFire EV2 whose GetVersion reports the MIFARE Identity hardware type (0x81 in the
     * hardware part's type byte).
     */
    public boolean isCardMIFAREIdentity(CustomModules customModules) {
        // Sends GetVersion through a new DESFireEV2Impl. A null or one-byte answer gives false
        // rather than an exception.
        byte[] version = new DESFireEV2Impl(customModules).getVersion();
        return version != null && version.length > 1 && version[1] == (byte) 0x81;
    }
}
