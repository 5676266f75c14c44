/*
 * Handles the 1K and 2K variants chosen by CardType. The constructor fixes each variant's page
 * layout, and the methods then read and patch configuration, password and lock pages and read or
 * write an NDEF TLV, which on the 2K variant runs from sector 0 into sector 1. Many setters follow
 * one pattern: fill a cache on first use (configCache, configBytesCache or mDynLockBytesCache),
 * change bits in a copy, write the affected pages, and only then store the copy back, so a write
 * that throws leaves the cache unchanged. On the 2K variant, methods that need sector-0 pages save
 * currentSector, switch with sectorSelect and switch back afterwards. sectorSelect also moves the
 * firstDataPage..lastDataPage window that clear, the lock methods and the NDEF code rely on.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Adds the plus-only features to NTagI2C: password and PACK pages, protection bits, pass-through
 * and SRAM settings, sector switching, and originality checking. Shared fields such as
 * currentSector, firstDataPage and the caches live in the superclass and are changed in place
 * here, so one method's sector switch or window change is visible to every method that runs after
 * it.
 */
public class NTAGI2Cplus extends NTagI2C implements INTAGI2Cplus {
    /**
     * Supplies the characters that doOriginalityCheck copies into the key string, starting at the
     * offset and length taken from its parameter array.
     */
    private static char[] hexArray = new char[] {};
    /**
     * Handed out only through the package-private getter below; nothing else in this class reads
     * it.
     */
    private static final byte[] PRIMARY_CONSTANT = new byte[] {};
    private static final byte[] SECONDARY_CONSTANT = new byte[] {};

    /**
     * The constructor sets these five page addresses to 227 through 231 for both variants. They do
     * not depend on the current sector, so callers on the 2K variant must be in sector 0 before
     * the reads and writes that use them reach those pages.
     */
    private int mConfigPage = 0x00;
    private int mNfcDisSectorPage = 0x00;
    private int mPwdPage = 0x00;
    private int mPackPage = 0x00;
    private int mProtectionConfigPage = 0x00;

    /**
     * Bytes read from mConfigPage. Index 3 holds the first protected page, index 4 holds the
     * read-protect bit and the negative-password limit, and bytes 4 to 7 are written back to
     * mConfigPage + 1. The field is null until first needed, and enableNfcDisSector1 resets it to
     * null after changing that second page.
     */
    private byte[] configCache = null;

    /**
     * Set to true only by a successful authenticatePwd; nothing in this class sets it back to
     * false.
     */
    private boolean mAuthenticated = false;

    private int mSparePage = 0x00;
    private int mSpareIndex = 0x0000;
    private int mSpareOffset = 0x00;

    /**
     * Sets the fixed config-page addresses first, then the per-variant layout. For any other card
     * type only the five page addresses change and the rest stays as the superclass left it.
     */
    NTAGI2Cplus(CustomModules modules, CardType type) {
        super(modules, type);
        cardType = type;
        mConfigPage = 227;
        mNfcDisSectorPage = 228;
        mPwdPage = 229;
        mPackPage = 230;
        mProtectionConfigPage = 231;
        // The 1K layout uses sector 0 only: user pages 4 to 225, and 222 pages times 4 bytes gives
        // the 888-byte maxNdefLength.
        if (cardType == CardType.NTagI2CPlus1K) {
            currentSector = 0;
            // One dynamic lock bit covers this many pages in lockBlockOfPage, and
            // blockDynamicLocking covers dynLockStride times as many with each bit of lock byte 2.
            lockGranularity = 16;
            dynLockStride = 2;
            mDynLockPage = 226;
            lastBlockIndex = 63;
            memorySize = 1024;
            maxNdefLength = 888;
            userMemoryLimit = 227;
            maxNdefPages = 222;
            firstDataPage = 4;
            lastDataPage = 225;
            lastAccessiblePage = 237;
            configBytesPage = 232;
            sessionPage = 236;
            tagDescription = "";
            // Returns early so that the 2K branch below is never reached for a 1K tag.
            return;
        }
        // The 2K layout adds sector 1. Its 478 NDEF pages are the 222 user pages of sector 0 plus
        // the 256 pages of sector 1, and 478 × 4 gives the 1912-byte maxNdefLength.
        if (cardType == CardType.NTagI2CPlus2K) {
            currentSector = 0;
            lockGranularity = 32;
            dynLockStride = 2;
            lastBlockIndex = 127;
            memorySize = 2048;
            maxNdefLength = 1912;
            userMemoryLimit = 512;
            mDynLockPage = 226;
            configBytesPage = 232;
            sessionPage = 236;
            maxNdefPages = 478;
            firstDataPage = 4;
            lastDataPage = 225;
            lastAccessiblePage = 237;
            tagDescription = "";
        }
    }

    /**
     * Package-private accessors that return the arrays themselves, not copies.
     */
    static byte[] getPrimaryConstant() {
        return PRIMARY_CONSTANT;
    }

    static byte[] getSecondaryConstant() {
        return SECONDARY_CONSTANT;
    }

    /**
     * Writes a 4-byte password and a 2-byte acknowledgement into their own pages. A wrong length
     * in either array throws UsageException before anything is written.
     */
    @Override
    public void programPWDPack(byte[] pwd, byte[] pack) {
        if (pwd.length == 4 && pack.length == 2) {
            writePageChecked(mPwdPage, pwd, false);
            // Arrays.copyOfRange pads past the end of the 2-byte pack with zeros, so the page is
            // written as the two PACK bytes followed by 0x00 0x00.
            writePageChecked(mPackPage, Arrays.copyOfRange(pack, 0, 4), false);
            return;
        }
        throw new UsageException("Either Password length or Password Ack length is not valid " +
                " Valid values for pwd is 32 bit and pack is 16 bit.");
    }




    /**
     * Sets the first page that the password protects, then turns read protection on or off. It
     * writes the two configuration pages one after the other, so if the second write fails, the
     * start page has already changed on the tag while configCache still holds the old bytes.
     */
    @Override
    public void enablePasswordProtection(boolean enableReadProtect, int fromPageAddress) {
        // the start page address is a single byte
        boolean validAddress = (fromPageAddress >= 0x00)
                && (fromPageAddress <= 0xFF);
        if(!validAddress) {
            throw new UsageException(
                    "mFromPageAddress is Invalid , acceptable values are from 00h to FFh");
        }

        // The first call reads the configuration pages from the tag; later calls reuse the cache,
        // which the other configuration setters keep up to date.
        if (configCache == null) {
            configCache = readPage(mConfigPage);
        }

        // Edits a copy so the cache is replaced only after both writes have returned.
        byte[] configBytes = Arrays.copyOfRange(configCache, 0, configCache.length);
        // Index 3 is the start page. For example, 0x10 protects every page from 16 upward.
        configBytes[3] = (byte) fromPageAddress;
        writePageChecked(mConfigPage,
                Arrays.copyOfRange(configBytes, 0, 4), true);

        // Bit 7 of byte 4 makes reads need the password too. With byte 4 at 0x05, enabling gives
        // 0x85 and disabling gives 0x05 again; the other seven bits are kept.
        if(enableReadProtect) {
            configBytes[4] |= 0x80;
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                    "write PARAMETERS: configBytes[4] |= 0x80: "
                            + CustomModules.getUtility().dumpBytes(configBytes));
        }else{
            configBytes[4] &= 0x7F;
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                    "write PARAMETERS: configBytes[4] &= 0x7F: "
                            + CustomModules.getUtility().dumpBytes(configBytes));
        }
        writePageChecked(mConfigPage + 1,
                Arrays.copyOfRange(configBytes, 4, 8), true);

        configCache = configBytes;
    }




    /**
     * Checks that the tag's signature matches its UID. It reads both, builds a hex key string from
     * hexArray through up to three transforms driven by the parameter array and the otp bytes, and
     * then hands the string, signature and UID to the secp128 ECDSA verifier. It returns true only
     * when the verifier accepts. An NxpNfcLibException from reading the signature gives false
     * instead of an exception.
     */
    @Override
    public boolean doOriginalityCheck() throws UnsupportedEncodingException {
        boolean vReturn = false;
        CharSequence vStatusMsg = "";
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "doOriginalityCheck...");

        try {
            // signature returned by the Read Signature command
            byte[] signature = readSignature();
            // UID in binary format
            byte[] uid = getManufacturerUID();

            // ECC provider object
            IAsymmetricCryptoGram mECCCryptoGram = modules.getCrypto().getECDSASecp128CryptoGram();

            // offset, length, subtrahend and rotation used to decode the public key string
            int[] keyParams = new int[] {};
            byte[] otp = "".getBytes("ISO-8859-1");
            // The parameter array is read by position: 0 is the start offset in hexArray, 1 is the
            // character count, 2 is the value subtracted from each character, and 3 is the
            // rotation amount.
            int dataOffset = keyParams[0];
            int length = keyParams[1];
            int xorKeyByte = keyParams[2];
            int encryptionEnable = keyParams[3];

            char[] hexCharSet = hexArray;
            char[] binaryData = new char[length];

            System.arraycopy(hexCharSet, dataOffset, binaryData, 0, length);

            // Rebuilds each character from the otp byte at the same index. The character is
            // doubled, one is added when that otp byte equals 1, and the previous output character
            // is subtracted. For example, 0x31 with otp 1 and a previous output of 0 gives 0x63,
            // and that 0x63 is then subtracted from the next character.
            if (otp != null) {
                char[] temp_binaryData = binaryData;
                binaryData = new char[length];
                int previousBit = 0;
                for (int indexCounter = 0; indexCounter < length; indexCounter++) {
                    boolean currentBit = otp[indexCounter] == 1;
                    if (currentBit) {
                        binaryData[indexCounter] = (char) (((temp_binaryData[indexCounter] << 1) + 1) - previousBit);
                        previousBit = binaryData[indexCounter];
                    } else {
                        binaryData[indexCounter] = (char) ((temp_binaryData[indexCounter] << 1) - previousBit);
                        previousBit = binaryData[indexCounter];
                    }
                }
            }
            // Rotates the characters left by encryptionEnable places. With length 8 and a rotation
            // of 3, "abcdefgh" becomes "defghabc": the first 3 characters go to positions 5 to 7
            // and the other 5 move to the front.
            if (encryptionEnable > 0 ) {
                char[] temp_binaryData = binaryData;
                binaryData = new char[length];
                System.arraycopy(temp_binaryData, 0, binaryData, 0, length);
                int encryptedBits = encryptionEnable;
                int totalBytesToEncrypt = length - encryptedBits;
                System.arraycopy(binaryData, 0, temp_binaryData,
                        totalBytesToEncrypt, encryptedBits);
                System.arraycopy(binaryData, encryptedBits, temp_binaryData, 0,
                        totalBytesToEncrypt);
                binaryData = temp_binaryData;
            }
            // Subtracts keyParams[2] from every character; a value of 0 or less skips this step.
            if (xorKeyByte > 0) {
                for (int indexCounter = 0; indexCounter < length; indexCounter++) {
                    binaryData[indexCounter] = (char) (binaryData[indexCounter] - keyParams[2]);
                }
            }
            String rawHex = new String(binaryData);
            // Interning returns the canonical String instance, so equal key strings built on
            // separate calls share one object.
            rawHex = rawHex.intern();

            // verify using the API and get the status
            boolean status = mECCCryptoGram.verifySignature(rawHex, signature, uid);
            // The status message goes only to the debug log; callers get just the boolean.
            if (status) {
                vStatusMsg = "signature verified with NXP Public key";
                vReturn = true;

            } else {
                vStatusMsg = "Signature can't verified";
            }
        } catch (NxpNfcLibException e) {
            // The read-signature command failing is treated as the tag lacking support, so the
            // check reports false rather than throwing.
            vStatusMsg = "Tag does not support Read Signature command";
            vReturn = false;
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "doOriginalityCheck RESULT: " + "verified" + vStatusMsg);

        return vReturn;
    }

    /**
     * Sends the signature command built here and returns the raw reply unchanged;
     * doOriginalityCheck passes it straight to the verifier.
     */
    @Override
    public byte[] readSignature() {
        return transceive(new byte[] {});
    }

    /**
     * Proves the password to the tag and marks this object as authenticated. A password that is
     * not 4 bytes throws UsageException and nothing is sent.
     */
    @Override
    public void authenticatePwd(byte[] pwd, byte[] ack) {
        if (pwd.length != 4) {
            throw new UsageException(
                    "Password length is not valid "
                            + " Valid values for pwd is 32 bit.");
        }
        // The frame is the command byte 0x1B followed by the 4 password bytes.
        byte[] responseBytes = transceive(CustomModules.getUtility().append(
                new byte[] { 0x1B }, pwd));
        // A reply of any length other than 2 is refused before comparing, so a short or error
        // reply never counts as a match.
        if (responseBytes.length != 2) {
            throw new SecurityException("PACK length Error.");
        }
        // The reply must equal the expected acknowledgement byte for byte; a null ack never
        // matches and also throws.
        if (!Arrays.equals(responseBytes, ack)) {
            throw new SecurityException("Password Acknowledgement error.");
        }
        mAuthenticated = true;
    }

    /**
     * Moves the protection start page so that the configuration pages fall inside or outside the
     * password-protected range. It changes only page mConfigPage and leaves the read-protect and
     * limit bits alone.
     */
    @Override
    public void enableConfigPwdProtection(boolean enable) {
        if (configCache == null) {
            configCache = readPage(mConfigPage);
        }
        byte[] configBytes = Arrays.copyOfRange(configCache, 0,
                configCache.length);
        // The current start page from byte 3; both branches below compare it with mConfigPage
        // (227).
        int protectionStartPage = CustomModules.getUtility().bytesToInt(
                new byte[] { configBytes[3] });
        if (enable) {

            // Lowers the start only when it lies above 227. A start already at 16, for example,
            // protects page 227 as it is and stays unchanged.
            if (protectionStartPage > mConfigPage) {
                configBytes[3] = (byte) mConfigPage;
            }

                writePageChecked(mConfigPage,
                        Arrays.copyOfRange(configBytes, 0, 4), true);
        } else {
            // Raises a start at or below 227 to 232 (mConfigPage + 5), past the last of the five
            // pages set in the constructor. A start of 16 becomes 232, so the user pages below are
            // no longer protected either.
            if (protectionStartPage <= mConfigPage) {
                configBytes[3] = (byte) (mConfigPage + 5);
            }
            writePageChecked(mConfigPage,
                    Arrays.copyOfRange(configBytes, 0, 4), true);
        }
        configCache = configBytes;
    }

    /**
     * Sends exactly 64 bytes to the SRAM window in one fast-write command. This works only when
     * the pass-through bit in configBytesCache is set; otherwise it throws UsageException without
     * sending anything.
     */
    @Override
    public void fastWrite(byte[] passThroughData) {
        if (cardType == CardType.NTagI2CPlus1K) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Fast write!@#$%^&*!@#$%^&*NTagI2C Plus");
        } else if (cardType == CardType.NTagI2CPlus2K) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Fast write!@#$%^&*!@#$%^&*NTagI2C Plus");
        }
        // Fills the cache with the first 8 bytes of a READ (0x30) of configBytesPage.
        // enablePassMode and the other config setters keep this same cache current.
        if (configBytesCache == null) {
            configBytesCache = Arrays.copyOfRange(
                    transceive(new byte[] { 0x30, (byte) configBytesPage }), 0, 8);
        }
        byte[] configBytes = Arrays.copyOfRange(configBytesCache, 0,
                configBytesCache.length);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "configBytes PARAMETERS: "
                        + CustomModules.getUtility().dumpBytes(configBytes));

        // Shifting before masking isolates bit 6, the pass-through bit that enablePassMode sets
        // with 0x40. Sign extension does not matter because only bit 0 survives the mask.
        int configBit = configBytes[0] >> 6 & 1;
        if (configBit == 1) {
            // 64 bytes are exactly the 16 pages from 0xF0 to 0xFF at 4 bytes each, the range named
            // after the 0xA6 command byte.
            if (passThroughData != null && passThroughData.length == 64) {
                transceive(CustomModules.getUtility().append(new byte[] {(byte) 0xA6, (byte) 0xF0, (byte) 0xFF}, passThroughData));
                modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "fastWrite RESULT: "+ "SUCCESS ");
            }else{
                throw new UsageException("Data length Should be 64 bytes");
            }
        } else {
            throw new UsageException("Pass through mode is not enabled");
        }
    }

    /**
     * Reads the page range startPageAddress..endPageAddress with one 0x3A command and returns the
     * reply. Both addresses are cast to byte, so only their low 8 bits are sent; 0x110, for
     * example, goes out as 0x10.
     */
    @Override
    public byte[] fastRead(int startPageAddress, int endPageAddress) {
        // Non-plus card types take the same command but send no analytics event.
        if (cardType != CardType.NTagI2CPlus1K) {
            if (!(cardType == CardType.NTagI2CPlus2K)) {
                return transceive(new byte[] { 0x3A,
                        (byte) startPageAddress, (byte) endPageAddress });
            }
        }
        AnalyticsTracker.getInstance().sendEvent(
                    "Tag Operation!@#$%^&*!@#$%^&*Fast read!@#$%^&*!@#$%^&*NTagI2C Plus");
        return transceive(new byte[] {0x3A, (byte) startPageAddress, (byte) endPageAddress});

    }

    /**
     * Stores a limit of 0 to 7 in the low three bits of configuration byte 4 and writes only
     * mConfigPage + 1. Values outside that range throw before any I/O.
     */
    @Override
    public void setNegativePwdLimit(byte limit) {
        if (limit >= 0 && limit <= 7) {
            if (configCache == null){
                configCache = readPage(mConfigPage);
            }
            byte[] configBytes = Arrays.copyOfRange(configCache, 0,
                    configCache.length);
            // Keeps the five high bits, including the read-protect bit 7. For example, byte 0x85
            // with limit 3 gives (0x85 & 0xF8) | 3 = 0x83.
            configBytes[4] = (byte) ((configBytes[4] & 0xF8) | limit);
            writePageChecked(mConfigPage + 1,
                    Arrays.copyOfRange(configBytes, 4, 8), true);
            configCache = configBytes;
        } else {
            throw new UsageException(
                    "limit is Invalid , acceptable values are from 00h to 07h");
        }
    }



    /**
     * Locks the static lock and CC settings and then every dynamic lock bit, both from sector 0 on
     * the 2K variant.
     */
    @Override
    public void disableLockingAndConfiguration() {
        int tempCurrentSector = currentSector;
        // the static lock bytes (page 2) are in sector 0
        if (getType() == CardType.NTagI2CPlus2K && currentSector != 0) {
            sectorSelect((byte) 0);
        }
        lockTheBlockingOfAllStaticPagesAndCCPage();
        lockTheBlockingOfAllDynamicPages();
        // Returns to the saved sector; sectorSelect does nothing if the tag is already there.
        sectorSelect((byte) tempCurrentSector);
    }

    /**
     * Sets every used bit of dynamic lock byte 2 so that no more dynamic locking is possible, then
     * restores the sector. On the 2K variant the lock page is read or written only after switching
     * to sector 0.
     */
    @Override
    public void lockTheBlockingOfAllDynamicPages() {
        int tempCurrentSector = currentSector;
        // the dynamic lock bytes are in sector 0
        if (getType() == CardType.NTagI2CPlus2K && currentSector != 0) {
            sectorSelect((byte) 0);
        }
        if (mDynLockBytesCache == null) {
            mDynLockBytesCache = readPage(mDynLockPage);
        }
        byte[] dynLockBytes = Arrays.copyOfRange(mDynLockBytesCache, 0,
                mDynLockBytesCache.length);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "Bytes of passwordProtectionCache[0] : "
                        + CustomModules.getUtility().dumpBytes(dynLockBytes));
        // 1K uses seven bits (0x7F) and 2K all eight (0xFF). These match the highest bit
        // blockDynamicLocking can reach: 6 for 1K, 7 for 2K.
        if (cardType == CardType.NTagI2CPlus1K) {
            dynLockBytes[2] |= 0x7F;
        } else if (cardType == CardType.NTagI2CPlus2K) {
            dynLockBytes[2] |= 0xFF;
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "Bytes of passwordProtectionCache[0] : "
                        + CustomModules.getUtility().dumpBytes(
                        new byte[] { dynLockBytes[2] }));
        try {
            writePageChecked(mDynLockPage,
                    Arrays.copyOfRange(dynLockBytes, 0, 4), true);
        } catch (NxpNfcLibException e) {
            throw e;
        }

        // The cache is updated only after the write has returned.
        mDynLockBytesCache = dynLockBytes;
        sectorSelect((byte) tempCurrentSector);
    }

    /**
     * Sets bit 3 of byte 0 on the protection page from the enum. The page is read fresh from the
     * tag each time because this method keeps no cache.
     */
    @Override
    public void enablePwdProtection2k(PasswordProtectionBit passwordProtectionBit) {
        byte mask = 0x07;
        byte[] protectionCache = readPage(mProtectionConfigPage);
        byte[] authConfig = Arrays.copyOfRange(protectionCache, 0,
                protectionCache.length);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "Bytes of passwordProtectionCache[0] : "
                        + CustomModules.getUtility().dumpBytes(
                        new byte[] { authConfig[0] }));
        // The mask 0x07 keeps bits 0 to 2 and clears bits 3 to 7. For example, 0x3D becomes 0x05,
        // then 0x0D with PWD_AUTH_2K_PROT.
        authConfig[0] &= mask;
        authConfig[0] |= (passwordProtectionBit.value << 3);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "Config bit 3 of passwordProtectionCache[0] : "
                        + CustomModules.getUtility().dumpBytes(
                        new byte[] { authConfig[0] }));
        writePageChecked(mProtectionConfigPage,
                Arrays.copyOfRange(authConfig, 0, 4), true);

    }

    /**
     * Sets bit 2 of byte 0 on the protection page from the enum value shifted left by 2. The page
     * is read fresh each time.
     */
    @Override
    public void enablePwdSRAMProtection(PassThroughModePWDProtection passThroughModePWDProtection) {

        byte mask = 0x0B;
        byte[] protectionCache = readPage(mProtectionConfigPage);
        byte[] authConfig = Arrays.copyOfRange(protectionCache, 0,
                protectionCache.length);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "Bytes of passworProtectionCache[0] : "
                        + CustomModules.getUtility().dumpBytes(
                        new byte[] { authConfig[0] }));
        // The mask 0x0B keeps bits 0, 1 and 3 and clears bit 2 and bits 4 to 7. For example, 0x0F
        // becomes 0x0B, then 0x0F again with PWD_SRAM_PROT.
        authConfig[0] &= mask;
        authConfig[0] |= ((passThroughModePWDProtection.value << 2));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "Config bit 5 of passwordProtectionCache[0] : "
                        + CustomModules.getUtility().dumpBytes(
                        new byte[] { authConfig[0] }));
        writePageChecked(mProtectionConfigPage,
                Arrays.copyOfRange(authConfig, 0, 4), true);

    }

    /**
     * Sets bit 5 of byte 0 on mNfcDisSectorPage from the enum.
     */
    @Override
    public void enableNfcDisSector1(NfcDisSec1 enableNfcDisSector1) {
        // Only the 2K variant has a sector 1; for other types the call returns without doing
        // anything.
        if (getType() == CardType.NTagI2CPlus2K) {
            byte mask = (byte) 0xDF;

            byte[] accessCache = readPage(mNfcDisSectorPage);
            byte[] nfcDisSectorBytes = Arrays.copyOfRange(accessCache, 0,
                    accessCache.length);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                    "Bytes of nfcDiscSector[0] : "
                            + CustomModules.getUtility().dumpBytes(
                            new byte[] { nfcDisSectorBytes[0] }));
            // The mask 0xDF clears only bit 5, so NO_ACCESS_SECTOR_1 turns 0x00 into 0x20.
            nfcDisSectorBytes[0] &= mask;
            nfcDisSectorBytes[0] |= enableNfcDisSector1.value << 5;
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                    "Config bit 5 of nfcDiscSector[0] : "
                            + CustomModules.getUtility().dumpBytes(
                            new byte[] { nfcDisSectorBytes[0] }));
            writePageChecked(mNfcDisSectorPage,
                    Arrays.copyOfRange(nfcDisSectorBytes, 0, 4), true);
            // configCache holds ACCESS as well: read it again when next needed
            configCache = null;
        }
    }

    /**
     * Puts the 2-bit I2C protection mode into bits 0 and 1 of byte 0 on the protection page, read
     * fresh each time.
     */
    @Override
    public void enablePwdI2CProtection(ProtectionI2C protectionI2C) {
        byte mask = 0x0C;
        byte[] protectionCache = readPage(mProtectionConfigPage);
        byte[] authConfig = Arrays.copyOfRange(protectionCache, 0,
                protectionCache.length);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "Bytes of passwordProtectionCache[0] : "
                        + CustomModules.getUtility().dumpBytes(
                        new byte[] { authConfig[0] }));
        // The mask 0x0C keeps bits 2 and 3 and clears the rest. For example, 0x0F becomes 0x0C,
        // then 0x0E with RWNAK_I2C_PROT.
        authConfig[0] &= mask;
        authConfig[0] |= protectionI2C.value;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "Config bit 1 and bit 0 of passwordProtectionCache[0] : "
                        + CustomModules.getUtility().dumpBytes(
                        new byte[] { authConfig[0] }));
        writePageChecked(mProtectionConfigPage,
                Arrays.copyOfRange(authConfig, 0, 4), true);
    }

    /**
     * Switches the tag to another memory sector and moves the page window fields so the data
     * methods address that sector. Calling it for the sector already selected sends nothing and
     * leaves the window fields as they are.
     */
    @Override
    public void sectorSelect(byte sector) {
        if (currentSector == sector) {
            return;
        }
        // The allowed sectors are 0 and 3 on 1K and 0, 1 and 3 on 2K. Other card types are not
        // checked here, and their window fields are not changed below.
        if (getType() == CardType.NTagI2CPlus1K) {
            if (sector != 0 && sector != 3) {
                throw new UsageException("Switching to sector other than 0 and 3 is Not valid.");
            }
        } else if (getType() == CardType.NTagI2CPlus2K) {
            if ((sector != 0 && sector != 3) && sector != 1) {
                throw new UsageException(
                        "Switching to sector other than 0 , 3 and 1 is Not valid.");
            }
        }
        // Sector select takes two exchanges: 0xC2 0xFF first, then the sector number padded with
        // three zero bytes.
        transceive(new byte[] { (byte) 0xC2, (byte) 0xFF });
        try {
            // A failure of the second exchange is only logged, so currentSector and the window
            // still move to the new sector.
            transceive(new byte[] { sector, 0x00, 0x00, 0x00 });
        } catch (Exception e) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                    "Exception occurred due to second part of sector select"
                        + String.valueOf(sector));
        }
        // From here on, readNDEF, writeNDEF and the lock methods read currentSector to decide
        // which sector they are in.
        currentSector = sector;
        // Window per sector: sector 0 has data pages 4 to 225, sector 3 pages 248 to 249, and
        // sector 1 (2K only) all of pages 0 to 255.
        if (getType() == CardType.NTagI2CPlus2K) {
            if (currentSector == 0) {
                firstDataPage = 4;
                lastDataPage = 225;
                lastAccessiblePage = 237;
                firstReadablePage = 0;
                firstWritablePage = 2;
            } else if (currentSector == 3) {

                firstDataPage = 248;
                lastDataPage = 249;
                lastAccessiblePage = 249;
                firstReadablePage = 248;
                firstWritablePage = 248;
            } else if (currentSector == 1) {

                firstDataPage = 0;
                lastDataPage = 255;
                lastAccessiblePage = 255;
                firstReadablePage = 0;
                firstWritablePage = 0;
            } else {
                throw new UsageException(
                        "Switching to sector other than 0 , 3 and 1 is Not valid.");
            }
        } else if (getType() == CardType.NTagI2CPlus1K) {
            if (currentSector == 0) {
                firstDataPage = 4;
                lastDataPage = 225;
                lastAccessiblePage = 237;
                firstReadablePage = 0;
                firstWritablePage = 2;

            } else if (currentSector == 3) {
                firstDataPage = 248;
                lastDataPage = 249;
                lastAccessiblePage = 249;
                firstReadablePage = 248;
                firstWritablePage = 248;
            }else{
                throw new UsageException(
                        "Switching to sector other than 0 and 3 is Not valid.");
            }
        }
    }

    /**
     * Writes zero bytes over the data window. On the 2K variant it covers both data sectors and
     * then returns to the sector the caller was in.
     */
    @Override
    public void clear() {
        // To clear old Data in NDEF Pages
        if (cardType == CardType.NTagI2CPlus2K) {
            int tempCurrentSector = currentSector;
            // When sector 0 is already selected, the window keeps its current values, so the loop
            // starts at whatever firstDataPage holds, for example 7 after readNDEF.
            sectorSelect((byte) 0x00);
            byte mTagDataResetBytes[] = new byte[] { 0x00, 0x00, 0x00, 0x00 };
            for (int index = firstDataPage; index <= lastDataPage; index++) {
                writePage(index, mTagDataResetBytes);
            }

            // After this switch the same loop covers sector 1's pages 0 to 255.
            sectorSelect((byte) 0x01);

            byte mTagDataResetBytes1[] = new byte[] { 0x00, 0x00, 0x00, 0x00 };
            for (int index = firstDataPage; index <= lastDataPage; index++) {
                writePage(index, mTagDataResetBytes1);
            }
            sectorSelect((byte) tempCurrentSector);
        } else {
            // Other types clear only the window of the current sector.
            byte mTagDataResetBytes[] = new byte[] { 0x00, 0x00, 0x00, 0x00 };
            for (int index = firstDataPage; index <= lastDataPage; index++) {
                writePage(index, mTagDataResetBytes);
            }
        }
    }

    /**
     * Sets the dynamic lock bit that covers the group of pages containing pageAddress. Pages below
     * 16 and the lock page itself are refused with UsageException.
     */
    @Override
    public void lockBlockOfPage(int pageAddress) {
        boolean addressRangeCheck = false;
        int tempCurrentSector = currentSector;
        // On 2K, page numbers in sector 1 are offset by 256 so that one index runs over both
        // sectors. The upper bound is 256 plus the current window's lastDataPage: 481 in sector 0
        // and 511 in sector 1.
        int upperPage = 0x0100;
        if (getType() == CardType.NTagI2CPlus2K) {
            if (currentSector == 1) {
                pageAddress += upperPage;
            }
        } else {
            upperPage = 0;
        }
        if (pageAddress != mDynLockPage && pageAddress >= 0x10
                && pageAddress <= (upperPage + lastDataPage)) {
            addressRangeCheck = true;
        }
        if (addressRangeCheck) {
            boolean sectorChanged = false;
            // the dynamic lock bytes are in sector 0
            if ((getType() == CardType.NTagI2CPlus2K) &&
                    !(currentSector == 0)) {
                sectorSelect((byte) 0);
                sectorChanged = true;
            }
            // The lock bytes are read once and then served from the cache; other methods that
            // change them store their result back into it.
            if (mDynLockBytesCache == null) {
                mDynLockBytesCache = readPage(mDynLockPage);
            }
            byte[] dynLockBytes = Arrays.copyOfRange(mDynLockBytesCache, 0,
                    mDynLockBytesCache.length);
            // One bit per lockGranularity pages, counted from page 16. For example, page 200 in
            // sector 1 on 2K becomes 456, and (456 − 16) / 32 = 13, which is byte 1, bit 5; on 1K,
            // page 100 gives (100 − 16) / 16 = 5, byte 0, bit 5.
            int bitIndex = (pageAddress - 0x10) / lockGranularity;
            int index = bitIndex / 8;

            // OR keeps bits that are already set, so locking the same group twice writes the same
            // bytes again.
            dynLockBytes[index] = (byte) (dynLockBytes[index] | (1 << (bitIndex % 8)));
            writePageChecked(mDynLockPage, Arrays.copyOfRange(dynLockBytes, 0, 4), true);
            mDynLockBytesCache = dynLockBytes;
            if (sectorChanged) {
                sectorSelect((byte) tempCurrentSector);
            }
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                    "lockBlockOfPage : mDynLockBytesCache  "
                            + CustomModules.getUtility().dumpBytes(
                            mDynLockBytesCache));
        } else {
            throw new UsageException(
                    "Block of Page is only possible for page address from 16 to "
                            + lastDataPage + " , excluding Page No  "
                            + mDynLockPage);
        }
    }

    /**
     * Reports whether the dynamic lock bit covering pageIndex is set, using the same page mapping
     * and range rules as lockBlockOfPage.
     */
    @Override
    public boolean isBlockOfPageLocked(int pageIndex) {
        boolean addressRangeCheck = false;
        int tempCurrentSector = currentSector;
        int upperPage = 0x0100;
        if (getType() == CardType.NTagI2CPlus2K) {
            if ((currentSector == 1)) {
                pageIndex += upperPage;
            }
        } else {
            upperPage = 0;
        }
        if (pageIndex != mDynLockPage && pageIndex >= 0x10
                && pageIndex <= (upperPage + lastDataPage)) {
                addressRangeCheck = true;
        }
        if (addressRangeCheck) {
            boolean sectorChanged = false;
            // The tag is read, with a switch to sector 0 on 2K, only when the cache is empty;
            // otherwise the answer comes from the cache with no I/O.
            if (mDynLockBytesCache == null) {
                if ((getType() == CardType.NTagI2CPlus2K) &&
                        !(currentSector == 0)) {
                    sectorSelect((byte) 0);
                    sectorChanged = true;
                }
                mDynLockBytesCache = readPage(mDynLockPage);
            }
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                    "isBlockOfPageLocked : mDynLockBytesCache  "
                            + CustomModules.getUtility().dumpBytes(
                            mDynLockBytesCache));
            byte[] dynLockBytes = Arrays.copyOfRange(mDynLockBytesCache, 0,
                    mDynLockBytesCache.length);
            // Same bit calculation as lockBlockOfPage, so a page that method locked is reported
            // locked here.
            int bitIndex = (pageIndex - 0x10) / lockGranularity;
            int index = bitIndex / 8;
            byte check = (byte) (1 << (bitIndex % 8));
            byte bytCheck = (byte) (dynLockBytes[index] & check);
            addressRangeCheck = true;
            // The result is true only when the bit is set in the cached lock bytes.
            if (bytCheck != check) {
                addressRangeCheck = false;
            }
            if (sectorChanged) {
                sectorSelect((byte) tempCurrentSector);
            }
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                    "isBlockOfPageLocked : check  "
                            + String.valueOf(check));
        } else {
            throw new UsageException(
                    "Checking Block of Page Status is only possible for page address from 16 to "
                            + lastDataPage + " , excluding Page No  "
                            + mDynLockPage);
        }
        return addressRangeCheck;
    }

    /**
     * Sets the bit in dynamic lock byte 2 that stops further changes to the lock bits for
     * pageAddress's group. It uses the same page mapping and range check as lockBlockOfPage.
     */
    @Override
    public void blockDynamicLocking(int pageAddress) {
        boolean addressRangeCheck = false;
        boolean sectorActionTaken = false;
        int tempCurrentSector = currentSector;
        int upperPage = 0x0100;
        if (getType() == CardType.NTagI2CPlus2K) {
            if (currentSector == 1) {
                pageAddress += upperPage;
            }
        } else {
            upperPage = 0;
        }
        if (pageAddress != mDynLockPage && pageAddress >= 0x10
                && pageAddress <= upperPage + lastDataPage) {
            addressRangeCheck = true;
        }
        if (addressRangeCheck) {
            if (getType() == CardType.NTagI2CPlus2K && currentSector != 0) {
                sectorSelect((byte) 0);
                sectorActionTaken = true;
            }
            if (mDynLockBytesCache == null) {
                mDynLockBytesCache = readPage(mDynLockPage);
            }
            byte[] dynLockBytes = Arrays.copyOfRange(mDynLockBytesCache, 0,
                    mDynLockBytesCache.length);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                    "blockDynamicLocking:lockBytes  "
                            + CustomModules.getUtility().dumpBytes(dynLockBytes));
            // Each bit here covers dynLockStride × lockGranularity pages: 32 on 1K and 64 on 2K.
            // For example, 1K page 100 gives (84) / 32 = 2, which is 0x04, and 2K page 456 gives
            // 440 / 64 = 6. The range check keeps the result within bits 0 to 7.
            dynLockBytes[2] |= (1 << ((pageAddress - 0x10) /
                    (dynLockStride * lockGranularity)));
            writePageChecked(mDynLockPage,
                    Arrays.copyOfRange(dynLockBytes, 0, 4), true);
            mDynLockBytesCache = dynLockBytes;
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                    "mDynLockBytesCache  "
                            + CustomModules.getUtility().dumpBytes(mDynLockBytesCache));
            if (sectorActionTaken) { // return to initial sector
                sectorSelect((byte) tempCurrentSector);
            }
        } else {
            throw new UsageException(
                    "Block of Page is only possible for page address from 16 to "
                            + lastDataPage + " , excluding Page No  "
                            + mDynLockPage);
        }
    }

    /**
     * Returns a copy of the 8 configuration bytes, reading them from configBytesPage only the
     * first time. The copy keeps callers from changing the shared cache that the setters below
     * edit.
     */
    @Override
    public byte[] getConfigBytes() {
        if(configBytesCache != null) {
            return Arrays.copyOfRange(configBytesCache, 0,
                    configBytesCache.length);
        }
        configBytesCache = Arrays.copyOfRange(
                transceive(new byte[] { 0x30, (byte) configBytesPage }), 0, 8);

        return Arrays.copyOfRange(configBytesCache, 0,
                configBytesCache.length);
    }

    /**
     * Returns the first 8 bytes of configCache, reading page mDynLockPage + 1 (227, the same as
     * mConfigPage) on first use. This shares the cache that the password and protection setters
     * update.
     */
    @Override
    public byte[] getConfiguration() {
        byte[] vReturn = {};
        if (configCache == null) {
            configCache = readPage(mDynLockPage + 1);
            vReturn = Arrays.copyOfRange(configCache, 0, 8);
        } else {
            vReturn = Arrays.copyOfRange(configCache, 0, 8);
        }
        return vReturn;
    }

    /**
     * Reads page mDynLockPage + 5 (231, the protection page) on every call and returns its 4 bytes
     * without caching.
     */
    @Override
    public byte[] getProtectionBits() {
        byte[] protectionCache = readPage(mDynLockPage + 5);
        return Arrays.copyOfRange(protectionCache, 0, 4);
    }

    /**
     * Writes all 8 configuration bytes as two pages and makes them the new cache. Any length other
     * than 8 throws before anything is written.
     */
    @Override
    public void writeConfigBytes(byte[] configBytes) {
        if(configBytes.length != 8) {
            throw new UsageException(
                    "Only 8 Byte ( 2 Pages ) configuration bytes are allowed.");
        }

        writePageChecked(configBytesPage,
                Arrays.copyOfRange(configBytes, 0, 4), true);
        writePageChecked(configBytesPage + 1,
                Arrays.copyOfRange(configBytes, 4, 8), true);

        // The caller's array becomes the cache itself without a copy, so a later change to that
        // array also changes what the setters read.
        configBytesCache = configBytes;
    }

    /**
     * Reads 8 bytes from sessionPage on every call and never caches them.
     */
    @Override
    public byte[] getSessionBytes() {
        return Arrays.copyOfRange(
                transceive(new byte[] { 0x30, (byte) sessionPage }), 0, 8);
    }

    /**
     * Controls bit 7 of configuration byte 0: set when soft reset is wanted, cleared otherwise.
     */
    @Override
    public void enableSoftResetI2cRepeatedStart(boolean enableSoftReset) {
        if (configBytesCache == null) {
            configBytesCache = Arrays.copyOfRange(
                    transceive(new byte[] { 0x30, (byte) configBytesPage }), 0,
                    8);
        }
        byte[] configBytes = Arrays.copyOfRange(configBytesCache, 0,
                configBytesCache.length);
        boolean enableRepeatedStart = !enableSoftReset;
        if (enableRepeatedStart) {
            configBytes[0] &= 0x7F;
        } else {
            configBytes[0] |= 0x80;
        }
        writePageChecked(configBytesPage,
                Arrays.copyOfRange(configBytes, 0, 4), true);
        configBytesCache = configBytes;
    }

    /**
     * Controls configuration byte 5 and writes only the second configuration page.
     */
    @Override
    public void enableI2CClockStretching(boolean enableI2CClock) {
        if (configBytesCache == null) {
            configBytesCache = Arrays.copyOfRange(
                    transceive(new byte[] { 0x30, (byte) configBytesPage }), 0,
                    8);
        }
        byte[] configBytes = Arrays.copyOfRange(configBytesCache, 0,
                configBytesCache.length);

        if (enableI2CClock) {
            configBytes[5] |= 0x01;
        } else {
            // Turning stretching off clears all of byte 5, not just bit 0.
            configBytes[5] = 0x00;
        }
        writePageChecked(configBytesPage + 1,
                Arrays.copyOfRange(configBytes, 4, 8), true);
        configBytesCache = configBytes;
    }

    /**
     * Sets or clears bit 6 (0x40) of configuration byte 0. fastWrite requires this bit to be set,
     * and setSRamMirrorPage refuses to run while it is set.
     */
    @Override
    public void enablePassMode(boolean enablePassThroughMode) {
        if (configBytesCache == null) {
            configBytesCache = Arrays.copyOfRange(
                    transceive(new byte[] { 0x30, (byte) configBytesPage }), 0,
                    8);
        }
        byte[] configBytes = Arrays.copyOfRange(configBytesCache, 0,
                configBytesCache.length);

        if (enablePassThroughMode) {
            configBytes[0] |= 0x40;
        }
        else {
            configBytes[0] &= 0xBF;
        }
         writePageChecked(configBytesPage,
                 Arrays.copyOfRange(configBytes, 0, 4), true);
        configBytesCache = configBytes;
    }

    /**
     * Sets or clears bit 1 (0x02) of configuration byte 0, leaving the other bits as they are.
     */
    @Override
    public void enableSRamMirroring(boolean sramMirroringEnable) {
        if (configBytesCache == null) {
            configBytesCache = Arrays.copyOfRange(
                    transceive(new byte[] { 0x30, (byte) configBytesPage }), 0,
                    8);
        }
        byte[] configBytes = Arrays.copyOfRange(configBytesCache, 0,
                configBytesCache.length);
        if (!sramMirroringEnable) {
            configBytes[0] &= 0xFD;
        } else {
            configBytes[0] |= 0x02;
        }
        writePageChecked(configBytesPage,
                Arrays.copyOfRange(configBytes, 0, 4), true);
        configBytesCache = configBytes;
    }

    /**
     * Puts the mirror page into configuration byte 2. The int is cast to byte, so only its low 8
     * bits are kept.
     */
    @Override
    public void setSRamMirrorPage(int configMirror) {
        if (configBytesCache == null) {
            configBytesCache = Arrays.copyOfRange(
                    transceive(new byte[] { 0x30, (byte) configBytesPage }), 0,
                    8);
        }
        byte[] configBytes = Arrays.copyOfRange(configBytesCache, 0,
                configBytesCache.length);
        configBytes[2] = (byte) configMirror;

        // The pass-through check comes after editing the copy but before the write, so a refusal
        // leaves both the tag and the cache unchanged.
        byte passModeCheck = (byte) (configBytes[0] & 0x40);
        if (passModeCheck != 0x00) {
            throw new UsageException(
                    "Pass through Mode is Enabled and Mirror Page address is Fixed to F0 to FFH in Sector 0 in I2CPLUS");
        }

        writePageChecked(configBytesPage,
                Arrays.copyOfRange(configBytes, 0, 4), true);
        configBytesCache = configBytes;
    }

    /**
     * Replaces bits 2 and 3 of configuration byte 0 with the option value. For example, byte 0x0F
     * with a value of 1 gives 0x03, then 0x07.
     */
    @Override
    public void setConfigFDON(FieldDetectOnOptions fieldDetectOnOptions) {
        if (configBytesCache == null) {
            configBytesCache = Arrays.copyOfRange(
                    transceive(new byte[] { 0x30, (byte) configBytesPage }), 0,
                    8);
        }
        byte[] configBytes = Arrays.copyOfRange(configBytesCache, 0,
                configBytesCache.length);
        // Clearing first means the previous option's bits cannot mix with the new one's.
        configBytes[0] &= 0xF3;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "Clearing 2 and 3rd bits configBytes[0] : "
                        + CustomModules.getUtility().dumpBytes(
                        new byte[] { configBytes[0] }));
        configBytes[0] |= fieldDetectOnOptions.value << 2;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "Configuring 2 and 3rd bits configBytes[0] : "
                        + CustomModules.getUtility().dumpBytes(
                                new byte[] { configBytes[0] }));
        writePageChecked(configBytesPage,
                Arrays.copyOfRange(configBytes, 0, 4), true);

        configBytesCache = configBytes;
    }

    /**
     * Replaces bits 4 and 5 of configuration byte 0 with the option value shifted left by 4,
     * clearing them first with 0xCF.
     */
    @Override
    public void setConfigFDOFF(FieldDetectOFFOptions fieldDetectOFFOptions) {
        if (configBytesCache == null) {
            configBytesCache = Arrays.copyOfRange(
                    transceive(new byte[] { 0x30, (byte) configBytesPage }), 0,
                    8);
        }
        byte[] configBytes = Arrays.copyOfRange(configBytesCache, 0,
                configBytesCache.length);
        configBytes[0] &= 0xCF;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "Clearing 4 and 5 th bits configBytes[0] : "
                        + CustomModules.getUtility().dumpBytes(
                        new byte[] { configBytes[0] }));
        configBytes[0] |= fieldDetectOFFOptions.value << 4;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "Configuring 4 and 5 th bits configBytes[0] : "
                        + CustomModules.getUtility().dumpBytes(
                                new byte[] { configBytes[0] }));
        writePageChecked(configBytesPage,
                Arrays.copyOfRange(configBytes, 0, 4), true);

        configBytesCache = configBytes;
    }

    /**
     * Sets or clears bit 0 of configuration byte 0; every other bit is kept.
     */
    @Override
    public void enablePassModeDataDirection(boolean enableDataDirection) {

        if (configBytesCache == null) {
            configBytesCache = Arrays.copyOfRange(
                    transceive(new byte[] { 0x30, (byte) configBytesPage }), 0,
                    8);
        }
        byte[] configBytes = Arrays.copyOfRange(configBytesCache, 0,
                configBytesCache.length);
        if (enableDataDirection) {
            configBytes[0] |= 0x01;
        } else {
            configBytes[0] &= 0xFE;
        }
        writePageChecked(configBytesPage,
                Arrays.copyOfRange(configBytes, 0, 4), true);
        configBytesCache = configBytes;
    }

    /**
     * Reads pages 240 to 255 (0xF0 to 0xFF), the range fastWrite fills, with four READ commands at
     * 240, 244, 248 and 252, and returns the replies joined in that order.
     */
    @Override
    public byte[] readFixedSramMirrorData() {
        byte[] response = null;
        for (int pageAddress = 240; pageAddress < 255; pageAddress += 0x04) {
            response = CustomModules.getUtility().append(response,
                    transceive(new byte[] { 0x30, (byte) pageAddress }));
        }
        return response;
    }

    /**
     * Validates the page with checkLastNdefBlock before any I/O, then stores it in configuration
     * byte 1.
     */
    @Override
    public void setLastNDEFPage(int lastNdefBlock) {
        checkLastNdefBlock(lastNdefBlock);
        if (configBytesCache == null) {
            configBytesCache = Arrays.copyOfRange(
                    transceive(new byte[] { 0x30, (byte) configBytesPage }), 0,
                    8);
        }
        byte[] configBytes = Arrays.copyOfRange(configBytesCache, 0,
                configBytesCache.length);
        configBytes[1] = (byte) lastNdefBlock;
        writePageChecked(configBytesPage,
                Arrays.copyOfRange(configBytes, 0, 4), true);
        configBytesCache = configBytes;
    }

    /**
     * The two timer bytes sit at indices 3 and 4, one on each configuration page, so both pages
     * are written.
     */
    @Override
    public void setWatchDogTimer(byte byte0, byte byte1) {
        if (configBytesCache == null) {
            configBytesCache = Arrays.copyOfRange(
                    transceive(new byte[] { 0x30, (byte) configBytesPage }), 0,
                    8);
        }
        byte[] configBytes = Arrays.copyOfRange(configBytesCache, 0,
                configBytesCache.length);

        configBytes[3] = byte0;
        configBytes[4] = byte1;
        writePageChecked(configBytesPage,
                Arrays.copyOfRange(configBytes, 0, 4), true);
        writePageChecked(configBytesPage + 1,
                Arrays.copyOfRange(configBytes, 4, 8), true);
        configBytesCache = configBytes;
    }

    /**
     * Stores the given byte at index 6 as it is, with no check, and writes the second
     * configuration page.
     */
    @Override
    public void configRegLock(byte enableLock) {
        if (configBytesCache == null) {
            configBytesCache = Arrays.copyOfRange(
                    transceive(new byte[] {0x30, (byte) configBytesPage }), 0, 8);
        }
        byte[] configBytes = Arrays.copyOfRange(configBytesCache, 0,
                configBytesCache.length);
        configBytes[6] = enableLock;
        writePageChecked(configBytesPage + 1,
                Arrays.copyOfRange(configBytes, 4, 8), true);
        configBytesCache = configBytes;
    }

    /**
     * Reads the NDEF TLV and wraps its payload. On 2K it starts at page 7 of sector 0 and, when
     * the TLV does not fit there, continues in sector 1. It throws UsageException when the tag is
     * not T2T, read access is denied, or the first byte is not the 0x03 TLV tag.
     */
    @Override
    public INdefMessage readNDEF() {
        if (cardType == CardType.NTagI2CPlus1K) {
            AnalyticsTracker.getInstance()
                    .sendEvent(
                            "Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*NTagI2C Plus");
        } else if (cardType == CardType.NTagI2CPlus2K) {
            AnalyticsTracker.getInstance()
                    .sendEvent(
                            "Tag Operation!@#$%^&*!@#$%^&*NDEF Read!@#$%^&*!@#$%^&*NTagI2C Plus");
        }

        int tempCurrentSector = currentSector;

        // On 2K the data window is forced to pages 7 to 225 in sector 0, and firstDataPage stays
        // at 7 after the method returns unless the sector is switched again.
        if (getType() == CardType.NTagI2CPlus2K) {
            if (currentSector != 0) {
                sectorSelect((byte) 0);
                lastDataPage = 225;
                firstDataPage = 7;
            } else {
                firstDataPage = 7;
            }
        }
        if (isT2T()) {
            if (checkReadWriteAccess(true, false)) {
                byte[] firstPageBytes = readPage(firstDataPage);
                if (firstPageBytes[0] != 0x03) {
                    throw new UsageException(
                            "No Ndef Message TLV is found , Card is not ndef formatted.");
                }
                int ndefLength = 0x00;
                // A length byte of 0xFF marks the 3-byte form, with the length in bytes 2 and 3 in
                // the order writeNDEF stores them.
                if (firstPageBytes[1] != (byte) 0xFF) {
                    ndefLength = CustomModules.getUtility().bytesToInt(
                            new byte[] { firstPageBytes[1] });
                } else {
                    ndefLength = CustomModules.getUtility().bytesToInt(
                            new byte[] { firstPageBytes[3],
                                    firstPageBytes[2] });
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                            "NDEF Message Length to be Read : "
                                    + String.valueOf(ndefLength));
                }

                // TLV header size: 4 bytes with a 3 byte length field, else 2
                int dataIndex = ndefLength >= 0xFF ? 4 : 2;

                byte[] data = {};
                // Header plus payload. For example, a 300-byte message uses the 3-byte form and
                // gives 304 bytes.
                int totalTlvLength = ndefLength + dataIndex;
                // Sector 0 holds (226 − 7) × 4 = 876 bytes from page 7 on 2K; a longer TLV is read
                // in two parts.
                if (totalTlvLength > ((lastDataPage + 1 - firstDataPage) << 2)) {
                    // the message continues in sector 1
                    for (int i = firstDataPage; i <= lastDataPage; i += 0x04) {
                        if (i <= lastDataPage) {
                            data = CustomModules.getUtility().append(data,
                                    readPage(i));
                        }
                    }
                    // The loop visits pages 7, 11, …, 223 (55 reads), and the last 4 bytes are
                    // dropped before the switch to sector 1, whose window then starts at page 0.
                    data = Arrays.copyOfRange(data, 0, data.length - 4);

                    sectorSelect((byte) 1);
                }
                // What is still missing, counted in 16-byte reads. For a 100-byte message in
                // sector 0, (100 + 2) / 16 gives 6 full reads plus one for the remaining 6 bytes,
                // covering pages 7 to 31.
                int remainingLength = ndefLength - data.length;
                int i = 0;
                for (i = 0; i < (remainingLength + dataIndex) / 16; i++) {
                    data = CustomModules.getUtility().append(data,
                            readPage(firstDataPage + (i << 2)));
                    if (i == 0xE0 && currentSector == 0) {
                        byte[] dynamicData = new byte[data.length - 8];
                        System.arraycopy(data, 0, dynamicData, 0,
                                dynamicData.length);
                        data = dynamicData;
                    }
                }
                if ((remainingLength + dataIndex) % 16 > 0) {
                    data = CustomModules.getUtility().append(data,
                            readPage(firstDataPage + (i << 2)));
                }

                modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                        "NDEF Message Read Data Length : "+ data.length);
                // Cuts off the header and any bytes read past the end. In the 100-byte example
                // that is indices 2 to 102.
                byte[] ndefData = Arrays.copyOfRange(data, dataIndex,
                        totalTlvLength);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                        "NDEF Message Read Data Length After copy: "+ ndefData.length);
                // Returns to the caller's sector only if a switch happened.
                if (currentSector != tempCurrentSector) {
                    sectorSelect((byte) tempCurrentSector);
                }
                return new NdefMessageWrapper(ndefData);
            } else {
                throw new UsageException("Read Access is Denied.");
            }
        } else {
            throw new UsageException("Card is Not Ndef Formatted.");
        }
    }

    /**
     * Builds an NDEF TLV around the message and writes it 4 bytes per page. On 2K it starts at
     * page 7 and runs on into sector 1 when sector 0 is full. If it throws partway through, the
     * tag stays in whatever sector it was last switched to.
     */
    @Override
    public void writeNDEF(INdefMessage ndefMessage) {
        if (cardType == CardType.NTagI2CPlus1K) {
            AnalyticsTracker.getInstance()
                    .sendEvent(
                            "Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*NTagI2C Plus");
        } else if (cardType == CardType.NTagI2CPlus2K) {
            AnalyticsTracker.getInstance()
                    .sendEvent(
                            "Tag Operation!@#$%^&*!@#$%^&*NDEF Write!@#$%^&*!@#$%^&*NTagI2C Plus");
        }

        boolean sectorChangeCheck = false;
        int tempCurrentSector = currentSector;

        // The start of the TLV is in sector 0, so on 2K the tag switches there first and remembers
        // to switch back.
        if (getType() == CardType.NTagI2CPlus2K && currentSector != 0) {
            sectorSelect((byte) 0);
            sectorChangeCheck = true;
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                "write PARAMETERS: NdefMessage: "
                        + CustomModules.getUtility().dumpBytes(
                        ndefMessage.toByteArray()));
        if (isT2T()) {
            if (checkReadWriteAccess(false, true)) {
                int ndefLength = ndefMessage.toByteArray().length; // length of the NDEF message

                byte[] headderBytes;

                // Messages of 255 bytes or more use the 3-byte length form, 0x03 0xFF followed by
                // two length bytes; shorter ones use 0x03 and a single length byte.
                if (ndefLength >= CustomModules.getUtility().bytesToInt(
                        new byte[] { (byte) 0xFF })) {
                    headderBytes = CustomModules.getUtility().append(
                            new byte[] { (byte) 0x03, (byte) 0xFF },
                            CustomModules.getUtility().reverseBytes(
                                    CustomModules.getUtility().intToBytes(
                                            ndefLength, 2)));
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                            ""
                                    + CustomModules.getUtility().dumpBytes(
                                    headderBytes));
                } else {
                    headderBytes = new byte[] { (byte) 0x03,
                            (byte) ndefLength };
                }
                // For example, a 20-byte message gives a 2-byte header and 22 bytes; the 0xFF
                // terminator added next makes 23.
                byte[] tlvBytes = CustomModules.getUtility().append(headderBytes, ndefMessage.toByteArray() );
                // append 0xFF when there is room left
                if(tlvBytes.length < maxNdefLength) {
                    tlvBytes = CustomModules.getUtility().append(
                            tlvBytes, new byte[] { (byte) 0xFF });
                }
                // The terminator is added only while the TLV is still shorter than maxNdefLength,
                // so a TLV of exactly that length is written without one.
                if (tlvBytes.length <= maxNdefLength) {
                    // 2048 identifies the 2K variant, whose data starts at page 7 after pages 6
                    // and 7 are written first.
                    if(memorySize == 1024*2) {
                        firstDataPage = 0x7;
                        writePage(0x0006,new byte[] {});
                        writePage(0x0007,new byte[] {});
                    }
                    int chunkIndex;
                    int tlvAppended = 0;
                    int tlvBytesLength = tlvBytes.length;
                    // Writes only the full 4-byte chunks; in the 23-byte example that is 5 pages,
                    // and the last 3 bytes follow below.
                    for (chunkIndex = 0; chunkIndex < tlvBytesLength / 4; chunkIndex++) {
                        // continue in sector 1 after the last user page of sector 0
                        if (firstDataPage + tlvAppended > 225 && currentSector == 0) {
                            sectorSelect((byte) 1);
                            tlvAppended = 0;
                            sectorChangeCheck = true;
                        }
                        if (tlvAppended >= 255) {
                            throw new SecurityException(String.format(
                                    "NDEF message is more then " + memorySize
                                            + ".",
                                    maxNdefLength));
                        }
                        writePage(firstDataPage + tlvAppended,
                                Arrays.copyOfRange(tlvBytes, chunkIndex * 4,
                                        (chunkIndex * 4) + 4));
                        ++tlvAppended;
                    }
                    // Arrays.copyOfRange pads the final partial chunk with zeros up to 4 bytes, so
                    // the 23-byte example ends with 0xFF followed by one zero byte.
                    if (tlvBytes.length % 4 > 0) {
                        byte[] lastChunk = tlvBytes;
                        lastChunk =
                                Arrays.copyOfRange(
                                        lastChunk,
                                        tlvBytes.length
                                                - (tlvBytes.length % 4),
                                        tlvBytes.length);
                        writePage(tlvAppended + firstDataPage,
                                Arrays.copyOfRange(lastChunk, 0, 4));
                    }
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag",
                            "writeNDEF RESULT: SUCCESS ");
                } else {
                    throw new SecurityException(String.format(
                            "NDEF TLV length should be less than %d bytes.",
                            maxNdefLength));
                }

            } else {
                throw new SecurityException("Write Access is Denied.");
            }
        } else {
            throw new UsageException("Card is Not Ndef Formatted.");
        }
        // Skipped when an exception was thrown above, since those paths leave the method before
        // reaching here.
        if (sectorChangeCheck) {
            sectorSelect((byte) tempCurrentSector);
        }
    }

    /**
     * Clears the data window and writes the initial NDEF pages: pages 4 to 7 on 2K, otherwise
     * firstDataPage only. It throws SecurityException when the capability container denies read or
     * write access.
     */
    @Override
    public void formatT2T() {
        int tempCurrentSector = currentSector;
        boolean sectorChanged = false;
        if (getType() == CardType.NTagI2CPlus2K && currentSector != 0) {
            sectorSelect((byte) 0);
            sectorChanged = true;
        }
        if (checkReadWriteAccess(true, true)) {
            // On 2K, clear wipes both sectors and then returns to sector 0, so the page writes
            // below land in sector 0.
            clear();
            if(memorySize == 1024*2) {
                writePage(0x0004,new byte[] {});
                writePage(0x0005,new byte[] {});
                writePage(0x0006,new byte[] {});
                writePage(0x0007,new byte[] {});
            }else{
                writePage(firstDataPage, new byte[] {});
            }
        } else {
            throw new SecurityException(
                    "Either Read or Write access denied in Capability Container");
        }
        if (sectorChanged) {
            sectorSelect((byte) tempCurrentSector);
        }
    }

    /**
     * Checks capability-container access from sector 0 on 2K. When passwordCache is set it asks
     * the superclass directly without switching sectors.
     */
    @Override
    final boolean checkReadWriteAccess(boolean read, boolean write) {
        int tempCurrentSector = currentSector;
        boolean sectorChanged = false;
        if (passwordCache != null) {
            return super.checkReadWriteAccess(read, write);
        }
        try {
            if (getType() == CardType.NTagI2CPlus2K && currentSector != 0) {
                sectorSelect((byte) 0);
                sectorChanged = true;
            }
            boolean checkReadWriteAccess = super.checkReadWriteAccess(read,
                    write);
            if (sectorChanged) {
                sectorSelect((byte) tempCurrentSector);
            }
            return checkReadWriteAccess;
        } catch (Exception e) {
            // Any failure, including one during the sector switch, counts as no access. In that
            // case the switch back is skipped and the tag may stay in sector 0.
            return false;
        }
    }

    /**
     * Asks the superclass from sector 0 on 2K and then switches back. Exceptions pass to the
     * caller unchanged, and on that path the tag stays in sector 0.
     */
    @Override
    public boolean isT2T() {
        int tempCurrentSector = currentSector;
        boolean sectorChanged = false;
        boolean isT2T = false;
        try {
            if (getType() == CardType.NTagI2CPlus2K && currentSector != 0) {
                sectorChanged = true;
                sectorSelect((byte) 0);
            }
            boolean result = super.isT2T();
            if (sectorChanged) {
                sectorSelect((byte) tempCurrentSector);
            }
            isT2T = result;
        } catch (Exception e) {
            throw e;
        }
        return isT2T;
    }



    /**
     * The value goes into bits 0 and 1 of the protection page byte 0 through
     * enablePwdI2CProtection.
     */
    public enum ProtectionI2C {
        FULL_MEM_I2C_PROT((byte)0x00), RWR_I2C_PROT((byte)0x01), RWNAK_I2C_PROT((byte)0x02);

        byte value = 0x00;

        private ProtectionI2C(byte value) {
            this.value = value;
        }
    }

    /**
     * The value goes into bit 2 of the protection page byte 0 through enablePwdSRAMProtection.
     */
    public enum PassThroughModePWDProtection {
        NO_PWD_SRAM_PROT((byte)0x00), PWD_SRAM_PROT((byte)0x01);

        byte value = 0x00;

        private PassThroughModePWDProtection(byte value) {
            this.value = value;
        }
    }

    /**
     * The value goes into bit 5 of byte 0 on mNfcDisSectorPage through enableNfcDisSector1, and
     * only on 2K.
     */
    public enum NfcDisSec1 {
        ACCESS_SECTOR_1((byte)0x00), NO_ACCESS_SECTOR_1((byte)0x01);

        byte value = 0x00;

        private NfcDisSec1(byte value) {
            this.value = value;
        }
    }

    /**
     * The value goes into bit 3 of the protection page byte 0 through enablePwdProtection2k.
     */
    public enum PasswordProtectionBit {
        NO_PWD_AUTH_2K_PROT((byte)0x00), PWD_AUTH_2K_PROT((byte)0x01);

        byte value = 0x00;

        private PasswordProtectionBit(byte value) {
            this.value = value;
        }

    }
}
