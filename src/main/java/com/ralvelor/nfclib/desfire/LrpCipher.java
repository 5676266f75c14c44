/*
 * Builds a 17-entry table of AES-derived keys from one starting key and evaluates inputs nibble by
 * nibble against it. Every derivation encrypts 16 bytes of 0x55 or 0xAA under the current key with
 * AES in ECB mode without padding. Entries 0 to 15 come from initChain, and entry 16 is the
 * starting value for evaluate and the slot that fillChain and setLastChainValue overwrite.
 * initChain must run before the other chain methods, since it allocates the table.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class LrpCipher {
    private byte[] chain[];
    private byte[] initialKey;
    private SecretKeySpec key;
    private Cipher cipher;
    private int windowBits = 4;

    /**
     * The key is cloned, so later changes to the caller's array do not alter derivations. If the
     * cipher cannot be created, the error is only logged and cipher stays null.
     */
    public LrpCipher(byte[] key) {
        this.initialKey = key.clone();
        try {
            this.cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            ContextHolder.getInstance().getLogger().log(ILogger.LogLevel.DEBUG, "Lrp_Eval", e.getMessage());
        } catch (NoSuchPaddingException e1) {
            ContextHolder.getInstance().getLogger().log(ILogger.LogLevel.DEBUG, "Lrp_Eval", e1.getMessage());
        }
    }

    /** Only pick up computing chain after initChain was called. */
    public final void computeChain(int lastFile) {
        fillChain(lastFile);
    }

    public final void setLastChainValue(byte[] chainLastValue) {
        chain[(int) Math.pow(2, windowBits)] = chainLastValue.clone();
    }

    public final void initChain(int lastFile) {
        byte[] key = deriveKey(initialKey, 0);

        chain = new byte[(int) (Math.pow(2, windowBits) + 1)][];

        for (int i = 0; i < chain.length - 1; i++) {
            chain[i] = deriveKey(key, 1);
            key = deriveKey(key, 0);
        }
        fillChain(lastFile);
    }

    private void fillChain(int lastFile) {
        byte[] key = deriveKey(initialKey, 1);

        // This runs lastFile + 1 times and only the last value survives. With lastFile 0, slot 16
        // holds 0xAA bytes encrypted under E(initialKey, 0xAA bytes), and a negative lastFile
        // leaves slot 16 untouched.
        for (int i = 0; i <= lastFile; i++) {
            chain[(int) Math.pow(2, windowBits)] = deriveKey(key, 1);
            key = deriveKey(key, 0);
        }
    }

    private byte[] deriveKey(byte[] key, int type) {
        byte d = (byte) (type == 0 ? 0x55 : 0xaa);

        byte[] data = new byte[16];
        Arrays.fill(data, d);

        return crypt(key, data, true);
    }

    /**
     * keyBytes is the AES key and data the input. Errors are logged, and the method returns null.
     */
    protected final byte[] crypt(byte[] keyBytes, byte[] data, boolean encrypt) {
        key = new SecretKeySpec(keyBytes, "AES");
        byte[] result = null;
        try {
            if (encrypt)
                cipher.init(Cipher.ENCRYPT_MODE, key);
            else
                cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            ContextHolder.getInstance().getLogger().log(ILogger.LogLevel.ERROR, "Lrp_Eval", e.getMessage());
        }
        try {
            // Input that is not a multiple of 16 bytes makes doFinal throw
            // IllegalBlockSizeException, which is logged, and null is returned.
            result = cipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            ContextHolder.getInstance().getLogger().log(ILogger.LogLevel.ERROR, "Lrp_Eval", e.getMessage());
        } catch (BadPaddingException e) {
            ContextHolder.getInstance().getLogger().log(ILogger.LogLevel.ERROR, "Lrp_Eval", e.getMessage());
        }

        return result;
    }

    public final byte[] evaluate(byte[] x, int xLen, boolean msbFirst) {
        byte[] y = chain[chain.length - 1].clone();

        // the input is consumed one nibble at a time, high nibble first
        for (int b = 0; b < xLen << 2; b += windowBits) {
            int bitIndex = b / 8;
            int bitMask = b % 8;

            // xLen counts nibbles. For x = {0xA3} and xLen 2, xi is 0xA and then 3, and each step
            // replaces y with chain[xi] encrypted under y as the key.
            int xi = (x[bitIndex] & (0xF0 >> bitMask)) >> (8 - windowBits - bitMask);

            y = crypt(y, chain[xi], true);
        }

        if (msbFirst) {
            y = crypt(y, new byte[16], true);
        }

        return y;
    }
}
