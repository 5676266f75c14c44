/*
 * Holds a file command's number, offset, length and communication mode.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Arguments of a data command: file, offset, length and how the data travels.
 */
final class CommandParams {
    final byte file;
    final int offset;
    final int length;
    final MFPCard.CommunicationMode communicationMode;

    CommandParams(byte file, int offset, int length, MFPDESFireFile.FileSettings fileSettings) {
        // Null settings mean Plain. Otherwise the mode is picked by the ordinal of the file's
        // communication type, so both enums must list their modes in the same order.
        this(file, offset, length, fileSettings == null ? MFPCard.CommunicationMode.Plain
                : MFPCard.CommunicationMode.values()[fileSettings.communicationType.ordinal()], file, (byte) 0, 0);
    }

    CommandParams(byte file, int offset, int length, MFPCard.CommunicationMode communicationMode, byte fileNo, byte iv,
                  int keyNo) {
        this.file = file;
        this.offset = offset;
        this.length = length;
        this.communicationMode = communicationMode;
    }
}
