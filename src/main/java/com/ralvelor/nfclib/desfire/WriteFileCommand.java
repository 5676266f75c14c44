/*
 * Sends an ISO 7816 SELECT by name (INS 0xA4, P1 0x04, P2 0x00) carrying the payload unchanged,
 * and stores the validated response data. Both directions are Plain and no session is needed.
 */
package com.ralvelor.nfclib.desfire;

final class WriteFileCommand extends DesfireBaseCommand {
    private final byte p2;
    private final byte[] payload;
    private final byte ins;
    private byte[] response;

    WriteFileCommand(byte[] payload) {
        this.ins = 0x04;
        this.p2 = 0x00;
        this.payload = payload;
    }

    @Override
    public final CommandApdu toApdu() {
        CommandApdu apdu = new CommandApdu(
                (byte) 0x00, (byte) 0xA4,
                (byte) 0x04, (byte) 0x00);
        apdu.setPayload(payload);
        return apdu;
    }

    @Override
    public final boolean requiresSession() {
        return false;
    }

    @Override
    public final MFPCard.CommunicationMode getReadMode(boolean isSessionReady) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final MFPCard.CommunicationMode getWriteMode(boolean isSessionReady) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final Object getData() {
        return response;
    }

    @Override
    public final void parseResponse(CommandResponse commandResponse) {
        // The session is reset before validation, so any established session is dropped even if
        // validate throws.
        SessionManager.getInstance().reset();
        ResponseValidator.validate(commandResponse.getStatusCode());
        this.response = commandResponse.getData();
        setParsed(true);
    }
}
