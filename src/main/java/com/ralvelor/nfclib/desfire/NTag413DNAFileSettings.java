/*
 * Collects a file's settings in two stages. The constructor or getInstance fixes the access
 * rights, SDM flag and communication mode; the file type, size, mirror flags, SDM keys and offsets
 * are filled in afterwards through setters. Fields not yet set keep Java's defaults: null for the
 * file type, false for the flags and 0 for the keys, size and offsets. No setter checks its value.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Settings of an NTAG 413 DNA file as GetFileSettings reports them, with its secure dynamic
 * messaging (SDM) part: which mirrors are on, the keys and the offsets in the file.
 */
class NTag413DNAFileSettings {
    private final boolean sdmEnabled;
    /**
     * Access conditions for read, write, read-write and change, kept as the raw bytes passed in.
     */
    private final byte readAccess;
    private final byte writeAccess;
    private final byte readWriteAccess;
    private final byte changeAccess;
    /**
     * Returned by getNtagCommunicationMode; NTAG424DNAFileSettings maps it to the MFPCard enum by
     * ordinal.
     */
    private final INTag413DNA.CommunicationMode communicationMode;
    private INTag413DNA.FileType fileType;
    private int fileSize;
    private boolean vcuidMirroring;
    private boolean readNfcCounter;
    private boolean piccDataMirroring;
    /**
     * Key numbers for SDM counter and file reads, stored as the byte given.
     */
    private byte sdmCounterReadKey;
    private byte sdmFileReadKey;
    /**
     * Offsets into the file are single signed bytes, so a position above 127 is stored as a
     * negative value.
     */
    private byte uidOffset;
    private byte nfcCtrOffset;
    private byte macInputOffset;
    private byte macOffset;

    NTag413DNAFileSettings(boolean sdmEnabled, byte readAccess, byte writeAccess, byte readWriteAccess,
                           byte changeAccess, INTag413DNA.CommunicationMode communicationMode) {
        this.sdmEnabled = sdmEnabled;
        this.readAccess = readAccess;
        this.writeAccess = writeAccess;
        this.readWriteAccess = readWriteAccess;
        this.changeAccess = changeAccess;
        this.communicationMode = communicationMode;
    }

    /**
     * Gives the same result as the constructor; NTAG424DNAFileSettings calls the constructor
     * directly through super.
     */
    static NTag413DNAFileSettings getInstance(boolean sdmEnabled, byte readAccess, byte writeAccess,
                                              byte readWriteAccess, byte changeAccess,
                                              INTag413DNA.CommunicationMode communicationMode) {
        return new NTag413DNAFileSettings(sdmEnabled, readAccess, writeAccess, readWriteAccess, changeAccess,
                communicationMode);
    }

    INTag413DNA.CommunicationMode getNtagCommunicationMode() {
        return communicationMode;
    }

    void setFileType(INTag413DNA.FileType fileType) {
        this.fileType = fileType;
    }

    void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    void enableVCUIDMirroring(boolean enable) {
        vcuidMirroring = enable;
    }

    boolean isEnableVCUIDMirroring() {
        return vcuidMirroring;
    }

    void enableReadNfcCounter(boolean enable) {
        readNfcCounter = enable;
    }

    boolean isEnableReadNfcCounter() {
        return readNfcCounter;
    }

    void enablePICCDataMirroring(boolean enable) {
        piccDataMirroring = enable;
    }

    boolean isPICCDataMirroringEnable() {
        return piccDataMirroring;
    }

    void enableSDMCounterReadWithKey(byte key) {
        sdmCounterReadKey = key;
    }

    void enableSDMFileReadWithKey(byte key) {
        sdmFileReadKey = key;
    }

    byte getEnableSDMFileReadWithKey() {
        return sdmFileReadKey;
    }

    void setUIDOffset(byte offset) {
        uidOffset = offset;
    }

    void setNfcCtrOffset(byte offset) {
        nfcCtrOffset = offset;
    }

    void setMacInputOffset(byte offset) {
        macInputOffset = offset;
    }

    void setMacOffset(byte offset) {
        macOffset = offset;
    }
}
