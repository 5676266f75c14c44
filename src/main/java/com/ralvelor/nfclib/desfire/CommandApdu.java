/*
 * Serialises a short command APDU, joining data and payload into one body; toBytes is meant to run
 * once both are set.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * A command APDU: CLA INS P1 P2, then Lc and the header data followed by the payload, then Le 00.
 */
final class CommandApdu {
    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    private byte[] data;
    private byte[] payload;

    CommandApdu(byte cla, byte ins, byte p1, byte p2) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
    }

    /** Command header data (MACed, never enciphered). */
    void setData(byte[] data) {
        this.data = data;
    }

    /** Command data after the header (enciphered in Encrypted mode). */
    void setPayload(byte[] payload) {
        this.payload = payload;
    }

    byte[] toBytes() {
        byte[] body = CustomModules.getUtility().append(new byte[][]{data, payload});
        // Lc is left out when the body is empty, and Le is always 00. Lc is one byte, so a body
        // over 255 bytes wraps. For example, 4 header bytes and 2 payload bytes give CLA INS P1 P2
        // 06, the six body bytes, then 00.
        return CustomModules.getUtility().append(new byte[][]{{cla, ins, p1, p2},
                body.length == 0 ? null : new byte[]{(byte) body.length}, body, {0x00}});
    }
}
