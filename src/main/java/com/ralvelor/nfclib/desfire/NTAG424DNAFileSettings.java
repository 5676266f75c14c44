/*
 * Extends the 413 file settings with the SDM access rights and gives the communication mode as an
 * MFPCard value.
 */
package com.ralvelor.nfclib.desfire;

/**
 * NTAG 424 DNA file settings: those of the NTAG 413 DNA plus the SDM access rights (2 bytes).
 */
class NTAG424DNAFileSettings extends NTag413DNAFileSettings {
    private final byte[] sdmAccessRights;

    NTAG424DNAFileSettings(boolean sdmEnabled, byte readAccess, byte writeAccess, byte readWriteAccess,
                           byte changeAccess, INTag413DNA.CommunicationMode communicationMode, byte[] sdmAccessRights) {
        super(sdmEnabled, readAccess, writeAccess, readWriteAccess, changeAccess, communicationMode);
        this.sdmAccessRights = sdmAccessRights;
    }

    /** Plain, MACed and FULL map to Plain, MAC and Encrypted. */
    MFPCard.CommunicationMode getCommunicationMode() {
        // Maps by ordinal, so both enums must declare their modes in the same order; an ordinal
        // with no MFPCard match throws ArrayIndexOutOfBoundsException.
        return MFPCard.CommunicationMode.values()[getNtagCommunicationMode().ordinal()];
    }

    byte[] getSdmAccessRights() {
        return sdmAccessRights;
    }
}
