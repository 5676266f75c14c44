/*
 * Sends an ISO 7816 SELECT (INS 0xA4, P1 and P2 zero) whose payload is the stored bytes in reverse
 * order, and stores the validated response data. Both directions are Plain and no session is
 * needed.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

final class ReversedWriteCommand extends DesfireBaseCommand {
    private byte[] payload;
    private byte[] response;

    ReversedWriteCommand(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public final CommandApdu toApdu() {
        // The field itself is reassigned, so a second toApdu call reverses it back and sends the
        // original order.
        this.payload = CustomModules.getUtility().reverseBytes(payload);
        CommandApdu apdu = new CommandApdu(
                (byte) 0x00, (byte) 0xA4,
                (byte) 0x00, (byte) 0x00);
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
        // The session is reset before validation, so it is cleared even if validate throws.
        SessionManager.getInstance().reset();
        ResponseValidator.validate(commandResponse.getStatusCode());
        this.response = commandResponse.getData();
        setParsed(true);
    }
}
