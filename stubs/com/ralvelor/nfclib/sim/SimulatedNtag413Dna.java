/*
 * Stand-in: a device, an NTAG 413 DNA tag behind ISO-DEP, as an IReader (raw C-APDU in,
 * R-APDU with status word out). Use: new AndroidApduHandler(new SimulatedNtag413Dna(uid, key, jobId)).
 *
 *   new SimulatedNtag413Dna(byte[] uid (7 bytes), byte[] key (AES-128, key number 2), String jobId)
 *
 * It answers:
 *   - ISO SELECT of DF D2760000850101 (00 A4 04 00) and, inside it, of file E104 (00 A4 00 00|0C);
 *     a select ends any authentication;
 *   - GetVersion (90 60, then 90 AF twice): NTAG 413 DNA, hardware type 04, major version 10;
 *   - EV2 first authentication (90 71, key number 2, AES; then 90 AF): a wrong key number answers
 *     91 40, a wrong key (RndB' not matching) 91 AE;
 *   - ReadData (90 AD or 90 BD) of file 2, the NDEF file: NLEN (2 bytes), then one URI record (prefix
 *     code 00) whose text is SHA-256(jobId) in lower-case hex + "&UID=" + UID + "&Ctr=" + counter
 *     (3 bytes, most significant first) + "&Cmac=" + MAC, hex upper case. Each read that reaches the
 *     mirrored part first raises the counter and fills in UID, counter and MAC as secure dynamic
 *     messaging does: SV2 = 3C C3 00 01 00 80 || UID || counter (least significant byte first),
 *     session key = AES-CMAC(key, SV2), MAC = the odd bytes (1, 3, .. 15) of AES-CMAC(session key,
 *     text up to and including "&Cmac=").
 * Anything else answers 91 1C (native) or 6D 00 (ISO).
 */
package com.ralvelor.nfclib.sim;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.interfaces.IReader;

import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.macs.CMac;
import org.spongycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimulatedNtag413Dna implements IReader {
    private static final byte[] DF_NAME = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    private static final byte[] NDEF_FILE_ID = {(byte) 0xE1, 0x04};
    private static final int KEY_NO = 2;

    private final byte[] uid;
    private final byte[] key;
    private final String content;
    private final SecureRandom random = new SecureRandom();
    private boolean dfSelected;
    private boolean connected;
    private int counter;
    private int versionPart;
    private byte[] rndB;
    private byte[] file;

    public SimulatedNtag413Dna(byte[] uid, byte[] key, String jobId) {
        this.uid = uid.clone();
        this.key = key.clone();
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(jobId.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            this.content = hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        fillFile();
    }

    @Override
    public byte[] transceive(byte[] c) {
        int ins = c[1] & 0xFF;
        if (c[0] == 0x00 && ins == 0xA4) {
            return select(c);
        }
        if (c[0] != (byte) 0x90) {
            return sw(0x6D00);
        }
        byte[] data = c.length > 5 ? Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)) : new byte[0];
        if (ins == 0x60) {
            versionPart = 1;
            return status(new byte[]{0x04, 0x04, 0x02, 0x10, 0x00, 0x11, 0x05}, 0xAF);
        }
        if (ins == 0xAF && versionPart > 0) {
            versionPart++;
            if (versionPart == 2) {
                return status(new byte[]{0x04, 0x04, 0x02, 0x01, 0x00, 0x11, 0x05}, 0xAF);
            }
            versionPart = 0;
            return status(concat(uid, new byte[]{0, 0, 0, 0, 0, 0x01, 0x24}), 0x00);
        }
        if (ins == 0x71) {
            versionPart = 0;
            rndB = null;
            if (!dfSelected || data.length < 2 || data[0] != KEY_NO) {
                return status(new byte[0], 0x40);
            }
            rndB = new byte[16];
            random.nextBytes(rndB);
            return status(aes(Cipher.ENCRYPT_MODE, rndB), 0xAF);
        }
        if (ins == 0xAF && rndB != null) {
            byte[] plain = aes(Cipher.DECRYPT_MODE, data);
            byte[] expected = rotate(rndB);
            rndB = null;
            if (plain.length != 32 || !Arrays.equals(Arrays.copyOfRange(plain, 16, 32), expected)) {
                return status(new byte[0], 0xAE);
            }
            byte[] ti = new byte[4];
            random.nextBytes(ti);
            byte[] answer = concat(concat(ti, rotate(Arrays.copyOfRange(plain, 0, 16))), new byte[12]);
            // No authenticated state or session keys are kept after success, so later commands run
            // as if unauthenticated; a real tag derives session keys from RndA and RndB here.
            return status(aes(Cipher.ENCRYPT_MODE, answer), 0x00);
        }
        if ((ins == 0xAD || ins == 0xBD) && data.length == 7) {
            return read(data);
        }
        return status(new byte[0], 0x1C);
    }

    private byte[] select(byte[] c) {
        byte[] id = Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF));
        if (c[2] == 0x04 && Arrays.equals(id, DF_NAME)) {
            dfSelected = true;
            rndB = null;
            versionPart = 0;
            return sw(0x9000);
        }
        if (c[2] == 0x00 && dfSelected && Arrays.equals(id, NDEF_FILE_ID)) {
            rndB = null;
            return sw(0x9000);
        }
        return sw(0x6A82);
    }

    private byte[] read(byte[] d) {
        if (!dfSelected || d[0] != 0x02) {
            return status(new byte[0], 0xF0);
        }
        int offset = (d[1] & 0xFF) | (d[2] & 0xFF) << 8 | (d[3] & 0xFF) << 16;
        int length = (d[4] & 0xFF) | (d[5] & 0xFF) << 8 | (d[6] & 0xFF) << 16;
        if (length == 0) {
            length = file.length - offset;
        }
        if (offset + length > file.length) {
            return status(new byte[0], 0xBE);
        }
        if (offset + length > 7 + content.length()) {
            counter++;
            fillFile();
        }
        return status(Arrays.copyOfRange(file, offset, offset + length), 0x00);
    }

    private void fillFile() {
        String text = content + "&UID=" + hex(uid) + "&Ctr=" + String.format("%06X", counter) + "&Cmac=";
        byte[] sv2 = concat(new byte[]{0x3C, (byte) 0xC3, 0x00, 0x01, 0x00, (byte) 0x80},
                concat(uid, new byte[]{(byte) counter, (byte) (counter >> 8), (byte) (counter >> 16)}));
        byte[] mac = cmac(cmac(key, sv2), text.getBytes(StandardCharsets.US_ASCII));
        byte[] odd = new byte[8];
        for (int i = 0; i < 8; i++) {
            odd[i] = mac[2 * i + 1];
        }
        byte[] payload = concat(new byte[]{0x00}, (text + hex(odd)).getBytes(StandardCharsets.US_ASCII));
        byte[] record = concat(new byte[]{(byte) 0xD1, 0x01, (byte) payload.length, 0x55}, payload);
        file = concat(new byte[]{(byte) (record.length >> 8), (byte) record.length}, record);
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return new byte[0];
        }
    }

    private static byte[] cmac(byte[] k, byte[] data) {
        CMac mac = new CMac(new AESEngine());
        mac.init(new KeyParameter(k));
        mac.update(data, 0, data.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] rotate(byte[] b) {
        return concat(Arrays.copyOfRange(b, 1, b.length), new byte[]{b[0]});
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    private static byte[] status(byte[] data, int code) {
        return concat(data, new byte[]{(byte) 0x91, (byte) code});
    }

    private static byte[] sw(int word) {
        return new byte[]{(byte) (word >> 8), (byte) word};
    }

    @Override
    public void connect() {
        connected = true;
    }

    @Override
    public void close() {
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    @Override
    public void setTimeout(long timeout) {
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
        ProtocolDetails details = new ProtocolDetails();
        details.uid = uid.clone();
        details.atqa = new byte[]{0x44, 0x00};
        details.sak = 0x20;
        return details;
    }
}
