/*
 * Sends a CLA 0x90, INS 0xF6 command for one file number and keeps the first five bytes of the
 * validated response. The session need and the communication modes are fixed at construction from
 * the file's SDM access rights.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

final class SdmSettingsCommand extends DesfireBaseCommand {
    private final byte p2;
    private final int fileNo;
    private final byte p1;
    private byte[] data;
    private MFPCard.CommunicationMode communicationMode;
    private byte readAccess;
    private byte writeAccess;
    private NTAG424DNAFileSettings settings;

    SdmSettingsCommand(int fileNo, NTAG424DNAFileSettings fileSettings) {
        this.p1 = 0x00;
        this.p2 = 0x00;
        this.fileNo = fileNo;
        this.settings = fileSettings;
        communicationMode = fileSettings.getCommunicationMode();
        byte[] accessRights = fileSettings.getSdmAccessRights();
        // Read access is the high nibble of byte 1 and write access the low nibble of byte 0. The
        // 0x0f mask removes sign extension, so rights {0x3E, 0xE1} give read 0xE and write 0xE.
        readAccess = (byte) ((accessRights[1] >> 4) & 0x0f);
        writeAccess = (byte) (accessRights[0] & 0x0f);
    }

    @Override
    public final CommandApdu toApdu() {
        CommandApdu getSdmSettings = new CommandApdu((byte) 0x90, (byte) 0xF6, (byte) 0x00, (byte) 0x00);
        getSdmSettings.setData(new byte[]{(byte) fileNo});
        return getSdmSettings;
    }

    @Override
    public final boolean requiresSession() {
        // Access 0x0e in either nibble means no session and Plain both ways. Otherwise a session
        // is required and the file's own mode is used whatever the flag says.
        return !(readAccess == 0x0e || writeAccess == 0x0e);
    }

    @Override
    public final MFPCard.CommunicationMode getReadMode(boolean isSessionReady) {
        return readAccess == 0x0e || writeAccess == 0x0e ? MFPCard.CommunicationMode.Plain : communicationMode;
    }

    @Override
    public final MFPCard.CommunicationMode getWriteMode(boolean isSessionReady) {
        return readAccess == 0x0e || writeAccess == 0x0e ? MFPCard.CommunicationMode.Plain : communicationMode;
    }

    @Override
    public final Object getData() {
        return data;
    }

    @Override
    public final void parseResponse(CommandResponse commandResponse) {
        ResponseValidator.validate(commandResponse.getStatusCode());
        final byte[] response = commandResponse.getData();
        // A response shorter than five bytes leaves data null but still marks the command parsed.
        if (response != null && response.length >= 5) {
            data = Arrays.copyOfRange(response, 0, 5);
        }
        setParsed(true);
    }
}
