/*
 * Builds a CLA 0x90, INS 0x64 command carrying a single key-number byte, then keeps the first byte
 * of the validated response as the key version. No session is needed, and both directions use MAC
 * under secure messaging and Plain otherwise.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

final class AuthKeyNumberCommand extends DesfireBaseCommand {
    private final byte keyNumber;
    private byte keyVersion;

    /**
     * Key numbers outside 0x00 to 0x04, including any negative byte, throw UsageException before
     * any field is set.
     */
    AuthKeyNumberCommand(byte keyNumber) {
        if (keyNumber < 0x00 || keyNumber > 0x04) {
            throw new UsageException("Invalid Key Number!!! Possible values are 0x00 to 0x04");
        }
        this.keyNumber = keyNumber;
    }

    @Override
    public CommandApdu toApdu() {
        CommandApdu apdu = new CommandApdu((byte) 0x90, (byte) 0x64, (byte) 0x00, (byte) 0x00);
        apdu.setData(new byte[]{keyNumber});
        return apdu;
    }

    @Override
    public boolean requiresSession() {
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getReadMode(boolean secureMessaging) {
        return secureMessaging ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getWriteMode(boolean secureMessaging) {
        return secureMessaging ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object getData() {
        return keyVersion;
    }

    @Override
    public void parseResponse(CommandResponse commandResponse) {
        ResponseValidator.validate(commandResponse.getStatusCode());
        // Only the first data byte is kept; getData returns it boxed, and returns 0 before a
        // response has been parsed.
        keyVersion = commandResponse.getData()[0];
        setParsed(true);
    }
}
