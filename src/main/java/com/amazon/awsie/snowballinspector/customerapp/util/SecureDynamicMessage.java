/*
 * Splits a tag payload of the form content&UID=<14 hex>&Ctr=<6 hex>&Cmac=<16 hex> into its parts.
 * The constructor throws when the headers are missing or the spans have the wrong lengths.
 * validateCMAC derives a session key by AES-CMAC over a 16-byte vector: a fixed header, the UID
 * bytes and the counter bytes reversed. With that key it MACs the payload text up to and including
 * "&Cmac=", keeps the odd-index bytes, and compares their hex with the stored cmac. equals and
 * hashCode treat the object as a value over its five strings.
 */
package com.amazon.awsie.snowballinspector.customerapp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.spongycastle.util.Arrays;

public class SecureDynamicMessage {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Holds the whole payload next to its parsed parts; the setters change single fields without
     * re-parsing, so these can drift apart.
     */
    private String ndefPayLoadInString;
    private String content;
    private String uid;
    private String ctr;
    private String cmac;

    //place holder are useful for finding correct index in String
    private static final String UID_PLACEHOLDER = "00112233445566";
    private static final String CTR_PLACEHOLDER = "001122";
    private static final String CMAC_PLACEHOLDER = "0011223344556677";

    /**
     * The headers are found with indexOf, so only the first occurrence of each counts.
     */
    private static final String UID_HEADER = "&UID=";
    private static final String CTR_HEADER = "&Ctr=";
    private static final String CMAC_HEADER = "&Cmac=";

    /**
     * Six fixed bytes; with the 7 UID bytes and 3 counter bytes the vector is 16 bytes, one AES
     * block.
     */
    private static final byte[] SV2_HEADER = {0x3c, (byte)0xC3, 0x00, 0x01, 0x00, (byte)0x80};

    /**
     * Lets a subclass refuse equality, and equals checks it on the other object, so a.equals(b)
     * and b.equals(a) agree.
     */
    protected boolean canEqual(Object other) {
        return other instanceof SecureDynamicMessage;
    }

    public boolean equals(final Object o) {
        if(o == this){
            return true;
        }
        if(!(o instanceof SecureDynamicMessage)){
            return false;
        }
        final SecureDynamicMessage other = (SecureDynamicMessage)o;

        if (!other.canEqual(this)){
            return false;
        }
        Object this$ndefPayLoadInString = this.getNdefPayLoadInString();
        final Object other$ndefPayLoadInString = other.getNdefPayLoadInString();
        if (this$ndefPayLoadInString == null ? other$ndefPayLoadInString != null : !this$ndefPayLoadInString.equals(other$ndefPayLoadInString)) {
            return false;
        }
        Object this$content = this.getContent();
        Object other$content = other.getContent();
        if (this$content == null ? other$content != null : !this$content.equals(other$content)) {
            return false;
        }
        Object this$uid = this.getUid();
        Object other$uid = other.getUid();
        if (this$uid == null ? other$uid != null : !this$uid.equals(other$uid)) {
            return false;
        }
        Object this$ctr = this.getCtr();
        Object other$ctr = other.getCtr();
        if (this$ctr == null ? other$ctr != null : !this$ctr.equals(other$ctr)) {
            return false;
        }
        Object this$cmac = this.getCmac();
        Object other$cmac = other.getCmac();
        if (this$cmac == null ? other$cmac != null : !this$cmac.equals(other$cmac)) {
            return false;
        }
        return true;
    }

    public int hashCode(){
        // Folds the same five fields as equals with multiplier 59, using 43 for null, so equal
        // objects get equal hashes.
        int result = 1;
        Object $ndefPayLoadInString = this.getNdefPayLoadInString();
        result = result * 59 + ($ndefPayLoadInString == null ? 43 : $ndefPayLoadInString.hashCode());
        Object $content = this.getContent();
        result = result * 59 + ($content == null ? 43 : $content.hashCode());
        Object $uid = this.getUid();
        result = result * 59 + ($uid == null ? 43 : $uid.hashCode());
        Object $ctr = this.getCtr();
        result = result * 59 + ($ctr == null ? 43 : $ctr.hashCode());
        Object $cmac = this.getCmac();
        result = result * 59 + ($cmac == null ? 43 : $cmac.hashCode());
        return result;

    }

    /**
     * Returns this so calls can be chained; nothing is checked against the payload format.
     */
    public SecureDynamicMessage setCmac(String cmac) {
        this.cmac = cmac;
        return  this;
    }

    public SecureDynamicMessage setContent(String content) {
        this.content = content;
        return  this;
    }

    public SecureDynamicMessage setCtr(String ctr) {
        this.ctr = ctr;
        return  this;
    }

    public SecureDynamicMessage setNdefPayLoadInString(String ndefPayLoadInString) {
        this.ndefPayLoadInString = ndefPayLoadInString;
        return  this;
    }

    public SecureDynamicMessage setUid(String uid) {
        this.uid = uid;
        return  this;
    }

    public String toString(){
        return "SecureDynamicMessage(ndefPayLoadInString=" + this.getNdefPayLoadInString() + ", content=" + this.getContent() + ", uid=" + this.getUid() + ", ctr=" + this.getCtr() + ", cmac=" + this.getCmac() + ")";
    }

    public String getNdefPayLoadInString() {
        return this.ndefPayLoadInString;
    }

    public String getContent() {
        return this.content;
    }

    public String getUid() {
        return this.uid;
    }

    public String getCtr() {
        return this.ctr;
    }

    public String getCmac() {
        return this.cmac;
    }

    public SecureDynamicMessage(final String ndefPayLoadInString) throws RuntimeException {
        this.ndefPayLoadInString = ndefPayLoadInString;

    /* Before UID:
    the UID is 7 bytes encoded as 14 hex characters, preceded by "&UID="
    */
        int beforeUidIndex = ndefPayLoadInString.indexOf(UID_HEADER);
        int uidIndex = beforeUidIndex + UID_HEADER.length();
    /*
    Before CTR
    the ctr is 3 bytes, encoded as 6 hex characters, preceded by "&Ctr="
    */
        int beforeCtrIndex = ndefPayLoadInString.indexOf(CTR_HEADER);
        int ctrIndex = beforeCtrIndex+ CTR_HEADER.length();
    /*Before CMAC
    the cmac is 8 bytes, encoded as 16 hex characters, preceded by &Cmac=
    */
        int beforeCmacIndex = ndefPayLoadInString.indexOf(CMAC_HEADER);
        int cmacIndex = beforeCmacIndex+ CMAC_HEADER.length();

        // Example: "abc&UID=00112233445566&Ctr=001122&Cmac=0011223344556677" gives beforeUidIndex
        // 3, uidIndex 8, beforeCtrIndex 22, ctrIndex 27, beforeCmacIndex 33, cmacIndex 39 and
        // length 55. That passes, with content "abc".
        if(!validateMessageFormat(ndefPayLoadInString.length(), beforeUidIndex, uidIndex, beforeCtrIndex, ctrIndex, beforeCmacIndex, cmacIndex)){
            throw new RuntimeException("Invalid NDEF Payload format, correct format should be: \"content&UID=00112233445566&Ctr=001122&Cmac=0011223344556677\" Input payload is: "+ndefPayLoadInString);
        }

        // Content is everything before the first "&UID=" and may be empty.
        this.content = ndefPayLoadInString.substring(0, beforeUidIndex);
        this.uid = ndefPayLoadInString.substring(uidIndex, beforeCtrIndex);
        this.ctr = ndefPayLoadInString.substring(ctrIndex, beforeCmacIndex);
        this.cmac = ndefPayLoadInString.substring(cmacIndex, ndefPayLoadInString.length());
    }

    public boolean  validateCMAC(byte[] key) throws IOException {
        // generateSV2 parses uid and ctr as hex, so non-hex characters there throw
        // NumberFormatException here.
        byte[] sessionKey = NFCUtil.calculationCMAC(key, generateSV2());
        // The MAC input is the UTF-8 text from content through the "&Cmac=" header, with the MAC
        // value itself left out.
        byte[] standardCmac = NFCUtil.calculationCMAC(sessionKey, (this.content+UID_HEADER+this.uid+CTR_HEADER+this.ctr+CMAC_HEADER).getBytes(UTF8));

        byte[] mfCMAC = getMFCMACFromSTDCMAC(standardCmac);
        NFCUtil.convertByteArrayToHexString(mfCMAC);
        // The hex from convertByteArrayToHexString is upper case and the compare is
        // case-sensitive, so a lower-case Cmac field never matches.
        if(NFCUtil.convertByteArrayToHexString(mfCMAC).equals(cmac)){
            return true;
        }else{
            return false;
        }
    }

    private byte[] generateSV2() {
        // Example: ctr "001122" becomes {0x00,0x11,0x22} and then {0x22,0x11,0x00} after reversal,
        // so the counter enters the vector low byte first.
        byte[] uidInByte = NFCUtil.convertHexStringToByteArray(uid);
        byte[] reverseCTRinByte = Arrays.reverse(NFCUtil.convertHexStringToByteArray(ctr));
        return concatByteArrays(SV2_HEADER,uidInByte, reverseCTRinByte);
    }

    // Keeps every second byte (odd indices) of the standard CMAC
    private byte[]  getMFCMACFromSTDCMAC(byte[] standardCmac) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] mfCmac;
        try {
            // A 16-byte CMAC yields the bytes at 1,3,…,15: eight bytes, which is 16 hex
            // characters, the Cmac span length.
            for (int i = 1; i < standardCmac.length; i += 2) {
                bos.write(standardCmac[i]);
            }
            mfCmac = bos.toByteArray();
        } finally {
            bos.close();
        }
        return mfCmac;
    }

    public static byte[] concatByteArrays(byte[]... arrays)
    {
        // No arguments give an empty array. Otherwise the first array is copied into a buffer of
        // the total size and each later one is placed after it, so {1,2},{3} gives {1,2,3}.
        if (arrays.length == 0) return new byte[0];
        int size = 0;
        for (int i = 0; i < arrays.length; i++)
            size += arrays[i].length;
        byte[] res = java.util.Arrays.copyOf(arrays[0], size);
        int pos = arrays[0].length;
        for (int i = 1; i < arrays.length; i++)
        {
            System.arraycopy(arrays[i], 0, res, pos, arrays[i].length);
            pos += arrays[i].length;
        }
        return res;
    }

    private boolean  validateMessageFormat(int payloadLength, int beforeUidIndex,int uidIndex, int beforeCtrIndex,int ctrIndex,int beforeCmacIndex,int cmacIndex){
        // Every check runs, and any failure makes the result false. The UID and counter spans must
        // be exactly 14 and 6 characters, and the CMAC must be exactly the final 16 characters.
        boolean isFormatRight = true;
        if(payloadLength < 0){
            isFormatRight = false;
        }
        if(beforeUidIndex == -1){
            isFormatRight = false;
        }
        if(beforeCtrIndex == -1){
            isFormatRight = false;
        }
        if(beforeCmacIndex == -1){
            isFormatRight = false;
        }
        if(beforeCtrIndex - uidIndex !=  UID_PLACEHOLDER.length()){
            isFormatRight = false;
        }
        if(beforeCmacIndex - ctrIndex !=  CTR_PLACEHOLDER.length()){
            isFormatRight = false;
        }
        if(payloadLength - cmacIndex !=  CMAC_PLACEHOLDER.length()){
            isFormatRight = false;
        }
        return isFormatRight;
    }
}
