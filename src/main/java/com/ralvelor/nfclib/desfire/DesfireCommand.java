/*
 * Contract for one card command: build its APDU, state its session need and communication modes,
 * then parse the response for getData.
 */
package com.ralvelor.nfclib.desfire;

interface DesfireCommand {
    CommandApdu toApdu();

    boolean requiresSession();

    boolean isEncrypted();

    MFPCard.CommunicationMode getReadMode(boolean isSessionReady);

    MFPCard.CommunicationMode getWriteMode(boolean isSessionReady);

    Object getData();

    void parseResponse(CommandResponse commandResponse);
}
