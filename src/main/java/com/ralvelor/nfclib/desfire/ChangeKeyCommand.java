/*
 * Sends a CLA 0x90, INS 0xF5 command whose only data byte is the given key number, and stores the
 * validated response data unchanged. No session is needed, and secure messaging switches both
 * directions from Plain to MAC.
 */
package com.ralvelor.nfclib.desfire;

final class ChangeKeyCommand extends DesfireBaseCommand {
    private final byte p2;
    private final int keyNo;
    private byte[] response;
    private final byte p1;

    ChangeKeyCommand(int keyNo) {
        this.p1 = 0x00;
        this.p2 = 0x00;
        this.keyNo = keyNo;
    }

    @Override
    public final CommandApdu toApdu() {
        CommandApdu apdu = new CommandApdu(
                (byte) 0x90, (byte) 0xF5,
                (byte) 0x00, (byte) 0x00
        );
        // The int key number is narrowed to its low eight bits, so 0x102 is sent as 0x02.
        apdu.setData(new byte[]{(byte) keyNo});
        return apdu;
    }

    @Override
    public final boolean requiresSession() {
        return false;
    }

    @Override
    public final MFPCard.CommunicationMode getReadMode(boolean isSessionReady) {
        return isSessionReady ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final MFPCard.CommunicationMode getWriteMode(boolean isSessionReady) {
        return isSessionReady ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final Object getData() {
        return response;
    }

    @Override
    public final void parseResponse(CommandResponse commandResponse) {
        ResponseValidator.validate(commandResponse.getStatusCode());
        // The response is kept as returned, with no length check, and handed out by getData.
        this.response = commandResponse.getData();
        setParsed(true);
    }
}
