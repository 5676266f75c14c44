/*
 * Static helpers for tag data: hex and byte conversion, a lower-case SHA-256 hex digest, AES-CMAC
 * and wrapping raw bytes as an AES key in KeyData. SecureDynamicMessage uses the hex converters
 * and calculationCMAC to check a tag's MAC.
 */
package com.amazon.awsie.snowballinspector.customerapp.util;

import com.ralvelor.nfclib.defaultimpl.KeyData;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.macs.CMac;
import org.spongycastle.crypto.params.KeyParameter;

public class NFCUtil {

    private static final Charset utf8 = Charset.forName("UTF-8");
    /**
     * Joins two unsigned bytes, input[0] high and input[1] low. For example {0x00,0x05} gives 5,
     * {0x01,0x02} gives 258 and {0x00,(byte)0x90} gives 144. Needs at least two elements.
     */
    public static int conver2BytesArrayToInt(byte[] input){
        int highByte = input[0] & 0xFF;
        int lowByte = input[1] & 0xFF;
        return (highByte<< 8) + lowByte;
    }

    public static String getSHA256(String text) throws NoSuchAlgorithmException{
        MessageDigest digest;
        // The text is hashed as UTF-8 bytes; the 32-byte digest becomes 64 hex characters, and
        // NoSuchAlgorithmException passes to the caller.
        digest = MessageDigest.getInstance("SHA-256");
        digest.update(text.getBytes(utf8));
        byte[] byteArray = digest.digest();
        String hexString = convertByteArrayToHexString(byteArray);
        //hex string is not case sensitive, so we normalize it to lower case
        return hexString.toLowerCase();
    }

    public static String convertByteArrayToHexString(byte[] arrayBytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte arrayByte : arrayBytes) {
            // %02X prints a Byte as two unsigned upper-case digits, so (byte)0xFF gives "FF". The
            // trailing spaces are stripped after the loop, so {0x0A,(byte)0xFF} gives "0AFF", and
            // an empty array gives "".
            stringBuilder.append(String.format("%02X ", arrayByte));
        }
        return stringBuilder.toString().replaceAll("\\s+","");
    }

    public static byte[] convertHexStringToByteArray(String hexString){
        int leng = hexString.length();
        // Two characters make one byte, so "0AFF" gives {0x0A,(byte)0xFF}. An odd final character
        // is ignored, so "ABC" gives {(byte)0xAB}, and non-hex pairs throw NumberFormatException.
        byte[] byteArray = new byte[leng/2];
        for (int index = 0; index < byteArray.length; index++) {
            int i = index * 2;
            int j = Integer.parseInt(hexString.substring(i, i + 2), 16);  // An int in range [0,255]
            byteArray[index] = (byte) j;

        }
        return byteArray;
    }

    public static Long convertHexStringToLong(String str) throws NumberFormatException {
        // Parses base 16, so "1F" gives 31. Empty or non-hex input throws NumberFormatException.
        return Long.parseLong(str,16);
    }

    public static byte[] calculationCMAC(byte[] key, byte[] messageInByte){
        // A 128-bit MAC size makes doFinal fill all 16 bytes. The key length must suit AES (16, 24
        // or 32 bytes) or init fails.
        byte[] cmac = new byte[16];
        KeyParameter keySpec = new KeyParameter(key);
        AESEngine blockCipher = new AESEngine();
        CMac cmacEngine = new CMac(blockCipher,128);
        cmacEngine.init(keySpec);
        cmacEngine.update(messageInByte, 0, messageInByte.length);
        cmacEngine.doFinal(cmac,0);
        return cmac;
    }

    public static KeyData convertByteArrayToKeyData(byte[] byteArray){
        // The whole array becomes the key material, labelled for AES.
        SecretKeySpec secretKey = new SecretKeySpec(byteArray,0, byteArray.length, "AES");
        KeyData keyData = new KeyData();
        keyData.setKey(secretKey);
        return keyData;
    }

}
