package com.ralvelor.nfclib.desfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.sim.SimulatedNtag413Dna;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NTAG 413 DNA access through DESFireFactory, as the app's tag validation uses it. */
@RunWith(RobolectricTestRunner.class)
public class NTag413DNATest {
    private static final byte[] KEY = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    private static final byte[] UID = {0x04, 0x51, 0x2A, 0x3B, 0x4C, 0x5D, (byte) 0x80};
    private static final byte[] DF = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    private final ICryptoGram aes = new CustomModules().getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);

    private INTag413DNA selectedTag(byte[] tagKey) {
        CustomModules modules = new CustomModules();
        modules.setTransceive(new AndroidApduHandler(new SimulatedNtag413Dna(UID, tagKey, "JID1")));
        INTag413DNA tag = DESFireFactory.getInstance().getNTag413DNA(modules);
        select(tag);
        return tag;
    }

    private static void select(INTag413DNA tag) {
        tag.select((byte) 4, false, DF);
        tag.select((byte) 0, false, new byte[]{0x04, (byte) 0xE1});
    }

    /** The URI text of the NDEF message: NLEN, then record header and prefix code (5 bytes). */
    private static String readMessage(INTag413DNA tag) {
        select(tag);
        byte[] nlen = tag.readData(2, 0, 2);
        byte[] message = tag.readData(2, 2, nlen[1]);
        return new String(message, 5, message.length - 5, StandardCharsets.US_ASCII);
    }

    /** The secure dynamic message MAC of the text as the app checks it. */
    private String mac(String text) {
        int cmac = text.indexOf("&Cmac=") + 6;
        byte[] sv2 = CustomModules.getUtility().append(new byte[][]{{0x3C, (byte) 0xC3, 0x00, 0x01, 0x00, (byte) 0x80},
                UID, CustomModules.getUtility().intToBytes(counter(text), 3)});
        byte[] full = aes.getCMAC(aes.getKeyInfo(aes.getCMAC(aes.getKeyInfo(KEY), sv2)),
                text.substring(0, cmac).getBytes(StandardCharsets.US_ASCII));
        byte[] odd = new byte[8];
        for (int i = 0; i < 8; i++) {
            odd[i] = full[2 * i + 1];
        }
        return CustomModules.getUtility().byteToHexString(odd).toUpperCase();
    }

    private static int counter(String text) {
        return Integer.parseInt(text.substring(text.indexOf("&Ctr=") + 5, text.indexOf("&Cmac=")), 16);
    }

    @Test
    public void authenticatedReadsGiveValidMessagesWithRisingCounter() throws Exception {
        INTag413DNA tag = selectedTag(KEY);
        tag.authenticateFirst(2, aes.getKeyInfo(KEY), new byte[]{});
        String first = readMessage(tag);
        String second = readMessage(tag);

        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("JID1".getBytes(StandardCharsets.UTF_8))) {
            sha.append(String.format("%02x", b));
        }
        assertTrue(first.startsWith(sha + "&UID=04512A3B4C5D80&Ctr="));
        assertEquals(mac(first), first.substring(first.length() - 16));
        assertEquals(mac(second), second.substring(second.length() - 16));
        assertTrue(counter(second) > counter(first));
    }

    @Test(expected = SecurityException.class)
    public void wrongKeyFailsAuthentication() {
        byte[] otherKey = KEY.clone();
        otherKey[0] = 1;
        selectedTag(otherKey).authenticateFirst(2, aes.getKeyInfo(KEY), new byte[]{});
    }
}
