/*
 * Builds a CLA 0x90, INS 0xCE command from a file number, transaction MAC file settings and key
 * bytes, and stores the validated response data. The APDU data holds the file number, the
 * serialized settings and a key-type byte. The key bytes and the key version from the settings
 * travel in the payload.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

final class CreateTransactionMacFileCommand extends DesfireBaseCommand {
    private final byte p2;
    private final byte p1;
    private MFPDESFireFile.TransactionMACFileSettings settings;
    private byte fileNo;
    private byte[] response;
    private final byte[] tmKeyData;

    CreateTransactionMacFileCommand(int fileNumber, MFPDESFireFile.TransactionMACFileSettings fileSettings, byte[] tmKeyData) {
        this.p1 = 0x00;
        this.p2 = 0x00;
        this.fileNo = (byte) fileNumber;
        this.tmKeyData = tmKeyData;
        this.settings = fileSettings;
    }

    @Override
    public final CommandApdu toApdu() {
        CommandApdu apdu = new CommandApdu((byte) 0x90, (byte) 0xCE, (byte) 0x00, (byte) 0x00);
        final byte[] fileSettingsBytes = MFPDESFireFile.FileSettings.toByteArray(settings);
        final byte[] fileNoBytes = new byte[]{fileNo};
        byte[] dataField = CustomModules.getUtility().append(new byte[][]{fileNoBytes, fileSettingsBytes});
        // An AES key type gives 0x02 and any other type gives 0x00; with 4 settings bytes the data
        // field is then 1 + 4 + 1 = 6 bytes long.
        byte keyByte = settings.getKeyType() == MFPCard.KeyType.AES ? (byte) 0x02 : 0x00;
        dataField = CustomModules.getUtility().append(dataField, keyByte);
        apdu.setData(dataField);
        // The key bytes are kept apart from the data field and followed by one key-version byte,
        // so a 16-byte key gives a 17-byte payload.
        byte[] payloadField = tmKeyData;
        payloadField = CustomModules.getUtility().append(payloadField, settings.getTmKeyVersion());
        apdu.setPayload(payloadField);
        return apdu;
    }

    @Override
    public final boolean requiresSession() {
        // A session is always required. Commands, which carry the TM key, are written Encrypted
        // while responses are read Plain.
        return true;
    }

    @Override
    public final MFPCard.CommunicationMode getReadMode(boolean isSessionReady) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final MFPCard.CommunicationMode getWriteMode(boolean isSessionReady) {
        return MFPCard.CommunicationMode.Encrypted;
    }

    @Override
    public final void parseResponse(CommandResponse commandResponse) {
        ResponseValidator.validate(commandResponse.getStatusCode());
        this.response = commandResponse.getData();
        setParsed(true);
    }

    @Override
    public final Object getData() {
        return response;
    }
}
