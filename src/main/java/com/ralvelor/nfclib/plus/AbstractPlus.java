/*
 * Drives an AES-secured contactless card over APDUs: it authenticates against a key block, derives
 * session encryption and MAC keys, and then reads, writes and changes values in blocks with
 * optional encryption and truncated CMACs. The shared session state is transactionId, ivBuffer,
 * sessionKey, macKey and the read and write counters. authenticate sets all of it, and every
 * secured read or write first needs a successful authentication. sendWriteCommand and readBlocks
 * build their MAC inputs from the command code, a counter, the transaction id and the block
 * address, and they advance the matching counter only after the card answers with a success
 * status. Probing methods (getTotalMemory, detectSecurityLevel, isCardPlus) send raw commands and
 * interpret only the status byte. Every exchange goes through transceive; a failure status becomes
 * a PICCException and a MAC mismatch becomes a SecurityException.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.license.LicenseManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Base for the card variants. Instances keep mutable per-session state in plain fields with no
 * locking, so one instance tracks one card session, and the counters must stay in step with the
 * card's own counters.
 */
abstract class AbstractPlus {
    private String logTag = "AbstractPlus";
    /**
     * Reference historical bytes that detectSubType compares with the reader's historical bytes to
     * choose the subtype; the length pre-check there uses plusXHistoricalBytes' length.
     */
    private static final byte[] seHistoricalBytes = new byte[]{};
    private byte[] plusXHistoricalBytes = {};
    private byte[] plusSHistoricalBytes = {};

    /**
     * Status byte that detectSecurityLevel reads as security level 3; commitCommandCode is the
     * one-byte commit sent by commitPerso.
     */
    static byte securityLevel3Code = (byte) 0x0B;
    static byte commitCommandCode = (byte) 0xAA;
    private byte cmdGetVersion = (byte) 0x48;
    private byte cmdFirstAuthenticate = (byte) 0x70;
    private byte cmdPrefixB = (byte) 0x76;
    private byte cmdAuthenticatePart2 = (byte) 0x72;
    private byte cmdResetAuth = (byte) 0x78;
    /**
     * In the read codes 0x30 to 0x37, bit 0 set means the response carries a MAC, bit 1 set means
     * plain rather than encrypted data, and bit 2 set means the command carries no MAC;
     * readBlocks' switch follows this pattern.
     */
    private byte cmdReadEncryptedCommandMACed = (byte) 0x30;
    private byte cmdReadEncryptedResponseMACedCommandMACed = (byte) 0x31;
    private byte cmdReadPlainCommandMACed = (byte) 0x32;
    private byte cmdReadPlainResponseMACedCommandMACed = (byte) 0x33;
    private byte cmdReadEncrypted = (byte) 0x34;
    private byte cmdReadEncryptedResponseMACed = (byte) 0x35;
    private byte cmdReadPlain = (byte) 0x36;
    private byte cmdReadPlainResponseMACed = (byte) 0x37;
    /**
     * In the write codes 0xA0 to 0xA3, bit 0 set means a MACed response and bit 1 set means plain
     * data; for the value commands from 0xB0 on, the odd code is the MACed variant.
     */
    private byte cmdWriteEncrypted = (byte) 0xA0;
    private byte cmdWriteEncryptedResponseMACed = (byte) 0xA1;
    private byte cmdWritePlain = (byte) 0xA2;
    private byte cmdWritePlainResponseMACed = (byte) 0xA3;
    private byte cmdPersoWrite = (byte) 0xA8;
    private byte cmdIncrement = (byte) 0xB0;
    private byte cmdIncrementMACed = (byte) 0xB1;
    private byte cmdDecrement = (byte) 0xB2;
    private byte cmdDecrementMACed = (byte) 0xB3;
    private byte cmdTransfer = (byte) 0xB4;
    private byte cmdTransferMACed = (byte) 0xB5;
    private byte cmdIncrementTransfer = (byte) 0xB6;
    private byte cmdIncrementTransferMACed = (byte) 0xB7;
    private byte cmdDecrementTransfer = (byte) 0xB8;
    private byte cmdDecrementTransferMACed = (byte) 0xB9;
    private byte cmdRestore = (byte) 0xC2;
    private byte cmdRestoreMACed = (byte) 0xC3;
    /**
     * Fixed last bytes of the two 16-byte derivation inputs in deriveSessionKeys; they keep the
     * encryption-key input and the MAC-key input distinct even where the other bytes match.
     */
    private static byte keyInputTrailer = (byte) 0x11;
    private static byte keyMacTrailer = (byte) 0x22;
    CustomModules modules = null;
    /**
     * ECB instance used only for CMAC computation; cbcCrypto does the block encryption, decryption
     * and padding.
     */
    ICryptoGram ecbCrypto = null;
    ICryptoGram cbcCrypto = null;
    /**
     * Holds the caller's authentication key during authenticate, until deriveSessionKeys replaces
     * it with the derived encryption key; macKey is set only by that derivation.
     */
    IKeyData sessionKey = null;
    IKeyData macKey = null;
    /**
     * 16-byte working IV, null until authenticate runs and null again after resetAuth;
     * sendWriteCommand treats a null value as not authenticated.
     */
    private byte[] ivBuffer = null;
    /**
     * Four bytes taken from the card's second authentication reply; they are part of every MAC
     * input and IV after that.
     */
    byte[] transactionId = null;
    /**
     * Command counters, both reset to 0 by authenticate and resetAuth and encoded as two bytes in
     * MAC inputs and IVs; writeCounter advances after each successful write-type exchange and
     * readCounter after each successful read.
     */
    private int writeCounter = 0;
    int readCounter = 0;
    private byte[] pdCap1 = null;
    private byte[] pdCap2 = null;
    /**
     * streamBuffer gathers the MAC input over consecutive reads whose responses carry no MAC, so
     * that the next MACed read can verify the whole run; pendingFirstFlag makes the first read on
     * this instance start a fresh buffer.
     */
    private int pendingFirstFlag = 1;
    private byte[] streamBuffer = null;
    private boolean sessionFlag = false;
    private IPlus.SubType subType;
    boolean isEv1;
    /**
     * Last level found by detectSecurityLevel; only SL0 and SL3 are ever assigned here.
     */
    IPlus.SecurityLevel securityLevel = IPlus.SecurityLevel.SL0;
    /**
     * Set by getTotalMemory as a side effect of its probe exchanges.
     */
    TotalMemSize totalMemSize;
    /**
     * Zero payload appended to the perso-write probes in getTotalMemory.
     */
    private static final byte[] zeroBlock16 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Reaches the reader through the transceive module; detectSubType uses it to read the protocol
     * details.
     */
    public IReader getReader() {
        return modules.getTransceive().getReader();
    }

    /**
     * Obtains the ECB and CBC AES instances once, so modules and its crypto provider must be
     * usable when the object is built.
     */
    AbstractPlus(CustomModules modules) {
        this.modules = modules;
        ecbCrypto = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        cbcCrypto = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
    }

    /**
     * Checks the inputs and delegates to authenticate. A null pcdCap2In becomes an empty array, so
     * the command sends a capability length of 0; more than 6 bytes is rejected. The debug log
     * prints the caller's original array, not the substituted empty one.
     */
    public void authenticateFirst(int blockNo, IKeyData keyData, byte[] pcdCap2In) {
        byte[] pcdCap2;
        if (keyData == null) {
            throw new UsageException("key Data [keyData] cannot be null");
        }
        if (pcdCap2In != null) {
            if (pcdCap2In.length > 6) {
                throw new UsageException("Invalid pcd capability[pcdCap2In] error");
            }
        }
        if (pcdCap2In == null) {
            pcdCap2 = new byte[0];
        } else {
            pcdCap2 = pcdCap2In;
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "authenticateSL3  ->  blockNo : " + blockNo + "" + modules.getUtility()
                .byteToHexString(pcdCap2In));
        authenticate(keyData, blockNo, pcdCap2);
    }

    public byte[] multiBlockRead(IPlusSL3.ReadMode mode, int blockNo, int numBlocks) {
        // Sends an analytics event labelled by variant: EV1 when isEv1 is set, otherwise by
        // subType, and any subtype other than PLUS_X or PLUS_S (null included) falls under the
        // last label. The same pattern recurs in the other public operations.
        if (isEv1) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Multi block" +
                    " read!@#$%^&*!@#$%^&*Plus EV1");
        } else {
            if (subType == IPlus.SubType.PLUS_X) {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Multi block read!@#$%^&*!@#$%^&*Plus X");

            } else if (subType == IPlus.SubType.PLUS_S) {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Multi block read!@#$%^&*!@#$%^&*Plus S");

            } else {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Multi block read!@#$%^&*!@#$%^&*Plus SL3");

            }
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "multiBlockRead" + "  :  " + "mode: " + mode + " blockNo : " + blockNo + "numBlock : " + numBlocks);
        if (mode == null) {
            throw new UsageException("Read mode [mode] cannot be null");
        }
        // Accepts 1 to 255 blocks, so the byte cast below keeps the count as an unsigned value:
        // for example, 200 is sent as 0xC8.
        if (numBlocks <= 0 || numBlocks >= 256) {
            throw new UsageException("Number of blocks [numberOfBlocks] range should be between 0 to 256");
        }
        return readBlocks(mode, blockNo, (byte) numBlocks);
    }

    /**
     * Writes a run of blocks in one command. data must be non-empty and at most 16 bytes per
     * block, and on non-EV1 cards the count is limited to 1 to 3 blocks. A short tail is padded by
     * the CBC instance's METHOD1 before sending, and the same block number serves as both source
     * and destination.
     */
    public void multiBlockWrite(IPlusSL3.WriteMode mode, int blockNo, int numBlocks, byte[] data) {
        if (isEv1) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Multi block" +
                    " write!@#$%^&*!@#$%^&*Plus EV1");
        } else {
            if (subType == IPlus.SubType.PLUS_X) {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Multi block write!@#$%^&*!@#$%^&*Plus X");

            } else if (subType == IPlus.SubType.PLUS_S) {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Multi block write!@#$%^&*!@#$%^&*Plus S");

            } else {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Multi block write!@#$%^&*!@#$%^&*Plus SL3");

            }
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "multiBlockWrite" + " :  " + "mode : " + mode + " blockNo : " + blockNo + " numBlocks " + numBlocks + " data : " + modules.getUtility().byteToHexString(data));
        if (mode == null) {
            throw new UsageException("WriteMode [mode] cannot be null");
        }
        if (blockNo < 0) {
            throw new UsageException("Block number [blockNumber] must be greater than 0");
        }
        if (numBlocks <= 0) {
            throw new UsageException("Number of blocks [numberOfBlocks] must be greater than 0");
        }

        if (data == null || data.length == 0 || data.length > (16 * numBlocks)) {
            throw new UsageException("data length  should be in multiple of 16 bytes");
        }
        if (data.length > (16 * numBlocks)) {
            throw new UsageException("data length should be in sync with number of blocks");
        }
        if (!(isEv1)) {
            if (numBlocks >= 4) {
                throw new UsageException("Number of blocks [NumberOfBlock] must be less than 4");
            }
        }
        byte cmd;
        boolean encrypted;
        // The mode chooses both the command code and whether sendWriteCommand encrypts the payload
        // under the session key.
        switch (mode) {
            case Plain_ResponseNonMACed:
                cmd = cmdWritePlain;
                encrypted = false;
                break;
            case Plain_ResponseMACed:
                cmd = cmdWritePlainResponseMACed;
                encrypted = false;
                break;
            case Encrypted_ResponseNonMACed:
                cmd = cmdWriteEncrypted;
                encrypted = true;
                break;
            case Encrypted_ResponseMACed:
                cmd = cmdWriteEncryptedResponseMACed;
                encrypted = true;
                break;
            default:
                throw new UsageException("mode value not set correctly");
        }

        // Only lengths that are not a multiple of 16 are padded, so an exact 32-byte payload for
        // two blocks goes out unchanged.
        if (data.length % 16 != 0) {
            data = cbcCrypto.addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 0);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "paddedData : " + modules.getUtility().byteToHexString(data));

        }
        sendWriteCommand(cmd, blockNo, blockNo, data, encrypted);
    }

    /**
     * Writes one block of 1 to 16 bytes. A shorter payload is padded with METHOD1 into paddedData,
     * while the caller's array is left as passed and appears only in the log.
     */
    public void write(IPlusSL3.WriteMode mode, int blockNo, byte[] data) {
        if (isEv1) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write" +
                    " tag!@#$%^&*!@#$%^&*Plus EV1");
        } else {
            if (subType == IPlus.SubType.PLUS_X) {


                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*Plus X");

            } else if (subType == IPlus.SubType.PLUS_S) {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*Plus S");

            } else {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write tag!@#$%^&*!@#$%^&*Plus SL3");

            }
        }
        byte cmd;
        byte[] paddedData = data;
        if (blockNo < 0) {
            throw new UsageException("Block number [blockNo] must be greater than 0");
        }
        if (mode == null) {
            throw new UsageException("WriteMode [mode] cannot be null");

        }
        // A 16-byte value block from writeValue passes this check and skips padding.
        if (data == null || data.length == 0 || data.length > 16) {
            throw new UsageException("data length should between 0 to 16");
        }

        if (data.length % 16 != 0) {
            paddedData = cbcCrypto.addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 0);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "paddedData : " + modules.getUtility().byteToHexString(paddedData));
        }
        boolean encrypted;
        switch (mode) {
            case Plain_ResponseNonMACed:
                cmd = cmdWritePlain;
                encrypted = false;
                break;
            case Plain_ResponseMACed:
                cmd = cmdWritePlainResponseMACed;
                encrypted = false;
                break;
            case Encrypted_ResponseNonMACed:
                cmd = cmdWriteEncrypted;
                encrypted = true;
                break;
            case Encrypted_ResponseMACed:
                cmd = cmdWriteEncryptedResponseMACed;
                encrypted = true;
                break;
            default:
                throw new UsageException("mode value not set correctly");
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Pre writeExt input :  aCmd : " + cmd + " blockNo : " + blockNo + " destblock : " + blockNo + " data : " + modules.getUtility().byteToHexString(data) + " encrypted : " + encrypted);
        sendWriteCommand(cmd, blockNo, blockNo, paddedData, encrypted);
    }

    /**
     * Sends any write-type command and verifies the card's answer. The MAC input is cmd,
     * writeCounter (2 bytes), transactionId (4 bytes), block (2 bytes), an optional destination
     * block (2 bytes), then the payload, possibly encrypted. The frame sent is cmd, block,
     * optional destination, payload and the 8-byte truncated CMAC. writeCounter advances only
     * after a success status; when the reply is longer than one byte, its trailing MAC is checked
     * over status, new counter and transactionId.
     */
    private void sendWriteCommand(byte aCmd, int blockNo, int destBlockNo, byte[] data, boolean encrypted) {
        byte[] commandBlock;
        byte[] dstBlockInfo;
        byte[] blockInfo;
        byte[] eData;
        byte[] metaBlock;
        byte[] cmacValue;
        boolean dstBlockRequired = false;


        // Both values are set only by a completed authenticate and are cleared by resetAuth, so
        // this rejects writes outside a session.
        if (transactionId == null || ivBuffer == null) {
            throw new UsageException("authentication required!");
        }
        commandBlock = new byte[11];
        byte[] paddedData = data;

        // A 4-byte payload is the value operand of increment, decrement and the transfer variants.
        // It is padded with METHOD2 to a full block so it can be encrypted; for example, increment
        // by 5 sends intToBytes(5, 4) padded.
        if (data.length == 4) {
            paddedData = cbcCrypto.addPadding(data, ICryptoGram.PaddingMethod.METHOD2, 0);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "paddedData : " + modules.getUtility().byteToHexString(paddedData));

        }

        // Only the increment-transfer and decrement-transfer codes carry a destination block;
        // plain transfer and restore use the 9-byte header.
        if (aCmd == cmdIncrementTransfer || aCmd == cmdIncrementTransferMACed || aCmd == cmdDecrementTransfer || aCmd == cmdDecrementTransferMACed) {
            dstBlockRequired = true;
            dstBlockInfo = modules.getUtility().intToBytes(destBlockNo, 2);
            commandBlock[9] = dstBlockInfo[0];
            commandBlock[10] = dstBlockInfo[1];
        }

        eData = paddedData;
        if (encrypted) {
            if (paddedData != null) {

                // The encryption IV comes from the current counters, before writeCounter is
                // advanced, so the card must derive the same IV from its own counters.
                ivBuffer = buildMetaIv(modules.getUtility().intToBytes(readCounter, 2), modules.getUtility().intToBytes(writeCounter, 2));
                modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "metaIV  : " + modules.getUtility().byteToHexString(ivBuffer));
                modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Plain stream data  : " + modules.getUtility().byteToHexString(paddedData));
                eData = cbcCrypto.encrypt(sessionKey, ivBuffer, paddedData);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "encrypted stream data  : " + modules.getUtility().byteToHexString(eData));


                modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "" + modules.getUtility().byteToHexString(eData));


            }
        }
        // ivBuffer is the same array that buildMetaIv returned, so this also wipes the IV just
        // used; decryptAndChain and the later steps expect a zero IV.
        Arrays.fill(ivBuffer, (byte) 0);
        commandBlock[0] = aCmd;
        // The MAC input uses the counter value before this command, encoded through intToBytes.
        dstBlockInfo = modules.getUtility().intToBytes(writeCounter, 2);
        commandBlock[1] = dstBlockInfo[0];
        commandBlock[2] = dstBlockInfo[1];
        commandBlock[3] = transactionId[0];
        commandBlock[4] = transactionId[1];
        commandBlock[5] = transactionId[2];
        commandBlock[6] = transactionId[3];
        blockInfo = modules.getUtility().intToBytes(blockNo, 2);
        commandBlock[7] = blockInfo[0];
        commandBlock[8] = blockInfo[1];
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "aCmdBuff block : " + modules.getUtility().byteToHexString(commandBlock));


        byte[] finalBuffer;
        if (dstBlockRequired) {
            finalBuffer = Arrays.copyOf(commandBlock, 11);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "final buffer : " + modules.getUtility().byteToHexString(finalBuffer));

        } else {
            finalBuffer = Arrays.copyOf(commandBlock, 9);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "final buffer : " + modules.getUtility().byteToHexString(finalBuffer));

        }

        // For transfer and restore the payload is empty, so the MAC covers only the 9-byte header:
        // cmd, counter, transactionId and block.
        metaBlock = modules.getUtility().append(finalBuffer, eData);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Meta block value : " + modules.getUtility().byteToHexString(metaBlock));
        if (eData != null) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "MAC calc data : " + modules.getUtility().byteToHexString(metaBlock) + " length : " + metaBlock.length);

            // The full 16-byte CMAC is computed under macKey and then reduced by truncateMac to
            // the 8 bytes that go on the wire.
            cmacValue = ecbCrypto.getCMAC(macKey, metaBlock);
            cmacValue = truncateMac(cmacValue);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "CMAC value : " + modules.getUtility().byteToHexString(cmacValue));


        } else {
            cmacValue = null;
        }

        byte[] resp;
        // Frame without a destination: cmd, block (2 bytes), payload, MAC. A transfer with an
        // empty payload is therefore 3 bytes plus the 8-byte MAC.
        if (aCmd != cmdIncrementTransfer && aCmd != cmdIncrementTransferMACed && aCmd != cmdDecrementTransfer && aCmd != cmdDecrementTransferMACed) {
            byte[] frame = null;
            if (eData != null) {
                frame = new byte[eData.length + 3];
                frame[0] = aCmd;
                frame[1] = blockInfo[0];
                frame[2] = blockInfo[1];
                System.arraycopy(eData, 0, frame, 3, eData.length);
            }
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "send to card : " + modules.getUtility().byteToHexString(modules.getUtility().append(frame, cmacValue)));

            resp = transceive(modules.getUtility().append(frame, cmacValue));
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Recv from card : " + modules.getUtility().byteToHexString(resp));
            // A null or empty reply is rejected before resp[0] is read; this check recurs after
            // each exchange in this class.
            if (resp == null || resp.length == 0) {
                throw new PICCException("Incomplete response received");

            }

            // The first reply byte is the status; any value other than SUCCESS is reported through
            // the status message table, and no counter is advanced.
            if (resp[0] == PlusStatusCodes.SUCCESS) {
            } else {
                throw new PICCException("Response : " + PlusStatusCodes.STATUS_MESSAGES.get(resp[0]));

            }
        } else {
            // transfer commands also carry the destination block
            dstBlockInfo = modules.getUtility().intToBytes(destBlockNo, 2);
            byte[] frame = null;
            if (eData != null) {
                frame = new byte[eData.length + 5];
                frame[0] = aCmd;
                frame[1] = blockInfo[0];
                frame[2] = blockInfo[1];
                frame[3] = dstBlockInfo[0];
                frame[4] = dstBlockInfo[1];
                System.arraycopy(eData, 0, frame, 5, eData.length);
            }

            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "send to card : " + modules.getUtility().byteToHexString(modules.getUtility().append(frame, cmacValue)));
            resp = transceive(modules.getUtility().append(frame, cmacValue));
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Recv from card : " + modules.getUtility().byteToHexString(resp));
            if (resp == null || resp.length == 0) {
                throw new PICCException("Incomplete response received");

            }

            if (resp[0] == PlusStatusCodes.SUCCESS) {
            } else {
                throw new PICCException("Response : " + PlusStatusCodes.STATUS_MESSAGES.get(resp[0]));

            }
        }


        // Advanced only after a success status, to stay in step with the card's counter; it has
        // already advanced when a response MAC check below fails.
        writeCounter++;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Write counter value : " + writeCounter);
        // A reply longer than one byte is the status followed by a response MAC; a one-byte reply
        // is accepted on the status alone.
        if (resp.length != 1) {
            commandBlock[0] = resp[0];
            // The response MAC input is status, then the advanced counter low byte first, then
            // transactionId; for example, with a new counter of 3 the bytes are status, 03, 00,
            // then the four transactionId bytes.
            commandBlock[1] = (byte) (writeCounter & 0xFF);
            commandBlock[2] = (byte) ((writeCounter >> 8) & 0xFF);

            commandBlock[3] = transactionId[0];
            commandBlock[4] = transactionId[1];
            commandBlock[5] = transactionId[2];
            commandBlock[6] = transactionId[3];
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "MAC response block : " + modules.getUtility().byteToHexString(commandBlock));

            Arrays.fill(ivBuffer, (byte) 0);
            // Only the first 7 bytes of commandBlock are the response MAC input; the remaining
            // bytes still hold the command header.
            cmacValue = truncateMac(ecbCrypto.getCMAC(macKey, Arrays.copyOf(commandBlock, 7)));
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "status code with MAC on response : " + modules.getUtility().byteToHexString(modules.getUtility().append(resp[0], cmacValue)));
            // Every byte after the status must equal the truncated MAC, so a reply whose MAC has a
            // different length also fails.
            byte[] respMac = Arrays.copyOfRange(resp, 1, resp.length);
            if (!Arrays.equals(respMac, cmacValue)) {
                throw new SecurityException("MAC Error !!!");
            }
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "MAC Verified.");
            return;
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "status code : " + resp[0]);
        return;
    }

    byte[] buildMetaIv(byte[] readCounterBytes, byte[] writeCounterBytes) {
        // Fills ivBuffer in place and returns it: transactionId at bytes 0 to 3, then the read and
        // write counter pairs repeated three times. With counters R and W the layout is TI, R, W,
        // R, W, R, W. ivBuffer must already be a 16-byte array, which authenticate provides.
        System.arraycopy(transactionId, 0, ivBuffer, 0, 4);
        System.arraycopy(readCounterBytes, 0, ivBuffer, 4, 2);
        System.arraycopy(writeCounterBytes, 0, ivBuffer, 6, 2);
        System.arraycopy(readCounterBytes, 0, ivBuffer, 8, 2);
        System.arraycopy(writeCounterBytes, 0, ivBuffer, 10, 2);
        System.arraycopy(readCounterBytes, 0, ivBuffer, 12, 2);
        System.arraycopy(writeCounterBytes, 0, ivBuffer, 14, 2);
        return ivBuffer;
    }

    public void writeValue(IPlusSL3.WriteMode mode, int blockNo, int value, byte dstBlock) {
        if (isEv1) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write" +
                    " value!@#$%^&*!@#$%^&*Plus EV1");
        } else {
            if (subType == IPlus.SubType.PLUS_X) {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write value!@#$%^&*!@#$%^&*Plus X");

            } else if (subType == IPlus.SubType.PLUS_S) {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write value!@#$%^&*!@#$%^&*Plus S");

            } else {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write value!@#$%^&*!@#$%^&*Plus SL3");

            }
        }
        byte[] dataBlock;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "writeValue" + "  :  " + "writemode : " + mode + " blockNo : " + blockNo + " value : " + value + " dstBlock : " + dstBlock);
        if (mode == null) {
            throw new UsageException("WriteMode [mode] cannot be null");
        }

        // A fresh 16-byte array is filled by createValueBlock and written as one full block, so
        // write() does no padding.
        dataBlock = new byte[16];
        // dstBlock becomes the address byte stored inside the value block, not the block being
        // written; blockNo is the target.
        write(mode, blockNo, createValueBlock(modules.getUtility().intToBytes(value, 4), dstBlock, dataBlock));

    }


    public void writeValue(IPlusSL3.WriteMode mode, int blockNo, ValueBlockInfo objValueBlock) {
        if (isEv1) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write" +
                    " value!@#$%^&*!@#$%^&*Plus EV1");
        } else {
            if (subType == IPlus.SubType.PLUS_X) {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write value!@#$%^&*!@#$%^&*Plus X");

            } else if (subType == IPlus.SubType.PLUS_S) {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write value!@#$%^&*!@#$%^&*Plus S");

            } else {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write value!@#$%^&*!@#$%^&*Plus SL3");

            }
        }

        byte[] dataBlock;
        if (mode == null) {
            throw new UsageException("Write mode [mode] cannot be null");
        }
        if (objValueBlock == null) {
            throw new UsageException("object value block [objValueBlock] cannot be null");
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "writeValue" + "  :  " + "mode : " + mode + " blockNo : " + blockNo + " value : " + objValueBlock.getDataValue() + " dstBlock : " + objValueBlock.getAddressByte());
        // Same as the other overload, but takes the value and address byte from a ValueBlockInfo.
        dataBlock = new byte[16];
        write(mode, blockNo, createValueBlock(modules.getUtility().intToBytes(objValueBlock.getDataValue(), 4), objValueBlock.getAddressByte(), dataBlock));
    }

    private byte[] createValueBlock(byte[] data, int addrData, byte[] block) {
        // Builds the redundant value layout into the given 16-byte block: value, its bitwise
        // inverse, the value again, then address, inverted address, address, inverted address.
        // readValue checks exactly these relations when it reads the block back.
        if (data.length != 4) {
            throw new UsageException("Data for value block has to be 4 bytes long");
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "createValueBlock" + "  :  " + "value:" + modules.getUtility().byteToHexString(data) + " addrData:" + addrData + " block:" + modules.getUtility().byteToHexString(block));
        block[0] = data[0];
        block[1] = data[1];
        block[2] = data[2];
        block[3] = data[3];
        // ~ works on the byte promoted to int and the cast keeps the low 8 bits, so 0x05 becomes
        // 0xFA.
        block[4] = (byte) ~block[0];
        block[5] = (byte) ~block[1];
        block[6] = (byte) ~block[2];
        block[7] = (byte) ~block[3];
        block[8] = block[0];
        block[9] = block[1];
        block[10] = block[2];
        block[11] = block[3];

        // With addrData 3, bytes 12 to 15 become 03 FC 03 FC.
        block[12] = (byte) addrData;
        block[13] = (byte) ~addrData;
        block[14] = block[12];
        block[15] = block[13];
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "create value block output : " + modules.getUtility().byteToHexString(block));
        return block;
    }

    static byte[] truncateMac(byte[] mac) {
        // keep the odd-indexed bytes of the 16-byte MAC
        int n = 0;
        // Keeps the bytes at odd indices 1, 3 up to 15 and moves them to the front, so it
        // overwrites the first 8 bytes of the caller's array and needs at least 16 bytes. For a
        // MAC m0 to m15 the result is m1, m3, m5, m7, m9, m11, m13, m15.
        for (int idx = 1; idx < 16; idx += 2) {
            mac[n++] = mac[idx];
        }
        return Arrays.copyOfRange(mac, 0, 8);
    }

    public void changeKey(boolean responseMACed, int blockNo, byte[] newKey) {
        byte cmd;
        if (blockNo < 0) {
            throw new UsageException("Block number [blockNumber] must be greater than 0");
        }
        // The key must be non-empty; other lengths are sent unpadded, and only a 4-byte key would
        // get sendWriteCommand's METHOD2 padding.
        if (newKey == null || newKey.length == 0) {
            throw new UsageException("New key length [newKey] cannot be null");
        }
        // Key changes always use an encrypted write; the flag only selects whether the card's
        // reply carries a MAC.
        if (responseMACed) {
            cmd = cmdWriteEncryptedResponseMACed;
        } else {
            cmd = cmdWriteEncrypted;
        }
        sendWriteCommand(cmd, blockNo, blockNo, newKey, true);
    }

    public byte[] read(IPlusSL3.ReadMode mode, int blockNo) {

        if (isEv1) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read" +
                    " tag!@#$%^&*!@#$%^&*Plus EV1");
        } else {
            if (subType == IPlus.SubType.PLUS_X) {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read tag!@#$%^&*!@#$%^&*Plus X");

            } else if (subType == IPlus.SubType.PLUS_S) {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read tag!@#$%^&*!@#$%^&*Plus S");

            } else {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read tag!@#$%^&*!@#$%^&*Plus SL3");

            }
        }

        if (mode == null) {
            throw new UsageException("ReadMode [mode] cannot be null");
        }
        // A single-block read is readBlocks with a count of 1.
        return readBlocks(mode, blockNo, (byte) 1);
    }

    private byte[] readBlocks(IPlusSL3.ReadMode mode, int blockNo, byte numBlocks) {


        byte[] macCmdBuffer = null;
        // metaBlock holds status, new readCounter, transactionId, address and count; it is the
        // header of the response MAC input.
        byte[] metaBlock = new byte[10];
        byte[] metaIV = new byte[16];
        boolean encrypted = false;
        boolean sendMacOnCmd = false;
        boolean sendMacOnResp = false;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "read" + " :  " + "mode :" + mode.toString() + " blockNo :" + blockNo + " numBlocks :" + numBlocks);

        byte cmd;
        // Both counters are captured before the exchange; writeCounterBytes is later used for the
        // decryption IV, and readCounterBytes is encoded again after the increment.
        byte[] readCounterBytes = modules.getUtility().intToBytes(readCounter, 2);
        byte[] writeCounterBytes = modules.getUtility().intToBytes(writeCounter, 2);
        macCmdBuffer = new byte[10];


        // Each mode sets three independent choices: encrypted data, MAC on the command, and MAC on
        // the response, matching the bit pattern of the read codes.
        switch (mode) {
            case Plain_ResponseNonMACed_CommandMACed:
                cmd = cmdReadPlainCommandMACed;
                encrypted = false;
                sendMacOnCmd = true;
                sendMacOnResp = false;
                break;
            case Plain_ResponseMACed_CommandMACed:
                cmd = cmdReadPlainResponseMACedCommandMACed;
                encrypted = false;
                sendMacOnCmd = true;
                sendMacOnResp = true;
                break;
            case Plain_ResponseNonMACed_CommandNonMACed:
                cmd = cmdReadPlain;
                encrypted = false;
                sendMacOnCmd = false;
                sendMacOnResp = false;
                break;
            case Plain_ResponseMACed_CommandNonMACed:
                cmd = cmdReadPlainResponseMACed;
                encrypted = false;
                sendMacOnCmd = false;
                sendMacOnResp = true;
                break;
            case Encrypted_ResponseNonMACed_CommandMACed:
                cmd = cmdReadEncryptedCommandMACed;
                encrypted = true;
                sendMacOnCmd = true;
                sendMacOnResp = false;
                break;
            case Encrypted_ResponseMACed_CommandMACed:
                cmd = cmdReadEncryptedResponseMACedCommandMACed;
                encrypted = true;
                sendMacOnCmd = true;
                sendMacOnResp = true;
                break;
            case Encrypted_ResponseNonMACed_CommandNonMACed:
                cmd = cmdReadEncrypted;
                encrypted = true;
                sendMacOnCmd = false;
                sendMacOnResp = false;
                break;
            case Encrypted_ResponseMACed_CommandNonMACed:
                cmd = cmdReadEncryptedResponseMACed;
                encrypted = true;
                sendMacOnCmd = false;
                sendMacOnResp = true;
                break;
            default:
                throw new UsageException("read mode value passed is not correct - it should be enum of type ReadMode");
        }

        byte[] addr = modules.getUtility().intToBytes(blockNo, 2);
        byte[] resp;
        // A command MAC needs transactionId, so these modes are refused before authentication; the
        // non-MAC branch sends without this check.
        if (sendMacOnCmd) {
            byte[] tiIV = transactionId;
            if (tiIV == null) {
                throw new UsageException("Please authenticate before calling this operation");
            }
            // Command MAC input (10 bytes): cmd, readCounter before this read, transactionId,
            // address (2 bytes), block count.
            macCmdBuffer[0] = cmd;
            macCmdBuffer[1] = readCounterBytes[0];
            macCmdBuffer[2] = readCounterBytes[1];
            macCmdBuffer[3] = tiIV[0];
            macCmdBuffer[4] = tiIV[1];
            macCmdBuffer[5] = tiIV[2];
            macCmdBuffer[6] = tiIV[3];
            macCmdBuffer[7] = addr[0];
            macCmdBuffer[8] = addr[1];
            macCmdBuffer[9] = numBlocks;
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "txBuffer block : " + modules.getUtility().dumpBytes(macCmdBuffer));


            Arrays.fill(ivBuffer, (byte) 0);


            byte[] commandMac = ecbCrypto.getCMAC(macKey, macCmdBuffer);
            commandMac = truncateMac(commandMac);

            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "truncated MAC value : " + modules.getUtility().dumpBytes(commandMac));


            // Frame with MAC: cmd, address (2 bytes), count and the 8-byte truncated MAC, 12 bytes
            // in all.
            byte[] rgbTxPdu = new byte[12];
            rgbTxPdu[0] = cmd;
            rgbTxPdu[1] = addr[0];
            rgbTxPdu[2] = addr[1];
            rgbTxPdu[3] = numBlocks;
            System.arraycopy(commandMac, 0, rgbTxPdu, 4, commandMac.length);

            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "send to card : " + modules.getUtility().dumpBytes(rgbTxPdu));


            resp = transceive(rgbTxPdu);

            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "response from card : " + modules.getUtility().dumpBytes(resp));


            if (resp == null || resp.length == 0) {
                throw new PICCException("Incomplete response received");

            }

            if (resp[0] == PlusStatusCodes.SUCCESS) {
            } else {
                throw new PICCException("Response : " + PlusStatusCodes.STATUS_MESSAGES.get(resp[0]));

            }

        } else {
            // Frame without MAC: cmd, address (2 bytes) and count, 4 bytes.
            byte[] rgbTxPdu = new byte[4];
            rgbTxPdu[0] = cmd;
            rgbTxPdu[1] = addr[0];
            rgbTxPdu[2] = addr[1];
            rgbTxPdu[3] = numBlocks;

            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "No MAC ON CMD : " + modules.getUtility().dumpBytes(rgbTxPdu));


            resp = transceive(rgbTxPdu);

            if (resp == null || resp.length == 0) {
                throw new PICCException("Incomplete response received");

            }
            if (resp[0] == PlusStatusCodes.SUCCESS) {
            } else {
                throw new PICCException("Response : " + PlusStatusCodes.STATUS_MESSAGES.get(resp[0]));
            }
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "response from card in case of NO Mac on command: " + modules.getUtility().dumpBytes(resp));
        }


        // Advanced only after a success status; the new value is what the response MAC header and
        // the decryption IV use.
        readCounter++;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "read counter value : " + readCounter);

        readCounterBytes = modules.getUtility().intToBytes(readCounter, 2);

        metaBlock[0] = resp[0];
        metaBlock[1] = readCounterBytes[0];
        metaBlock[2] = readCounterBytes[1];
        metaBlock[3] = transactionId[0];
        metaBlock[4] = transactionId[1];
        metaBlock[5] = transactionId[2];
        metaBlock[6] = transactionId[3];
        metaBlock[7] = addr[0];
        metaBlock[8] = addr[1];
        metaBlock[9] = numBlocks;

        // The decryption IV uses the advanced read counter: with readCounter 0 before the call,
        // the IV carries 1.
        if (encrypted) {
            metaIV = buildIv(writeCounterBytes, readCounterBytes);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "meta IV : " + modules.getUtility().dumpBytes(metaIV));

        }
        byte[] plainData = null;
        Arrays.fill(ivBuffer, (byte) 0);

        // Without a response MAC, everything after the status byte is data, and address, count and
        // data are appended to streamBuffer so a later MACed read covers this read as well.
        if (!sendMacOnResp) {
            byte[] data = Arrays.copyOfRange(resp, 1, resp.length);
            // A fresh run starts with status, read counter and transactionId (bytes 0 to 6 of
            // metaBlock); later reads in the run append only address, count and data after this
            // header.
            if (pendingFirstFlag > 0 || streamBuffer == null) {
                pendingFirstFlag = 0;
                streamBuffer = Arrays.copyOfRange(metaBlock, 0, 7);
            }
            byte[] mBlock = Arrays.copyOfRange(metaBlock, 7, 10);
            streamBuffer = modules.getUtility().append(streamBuffer, mBlock, data);
            // CBC decryption under the derived session key with the counter-based IV; plain modes
            // return the bytes after the status unchanged.
            if (encrypted) {
                plainData = cbcCrypto.decrypt(sessionKey, metaIV, data);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Decrypted stream(out)  : " + modules.getUtility().dumpBytes(plainData));
            } else {
                plainData = Arrays.copyOfRange(resp, 1, resp.length);
            }

        } else {
            // With a response MAC, the last 8 bytes are the MAC and the data lies between the
            // status and the MAC, so the reply must be at least 9 bytes.
            byte[] data = Arrays.copyOfRange(resp, 1, resp.length - 8);
            if (pendingFirstFlag > 0) {
                pendingFirstFlag = 0;
                streamBuffer = Arrays.copyOfRange(metaBlock, 0, 7);
            }
            if (streamBuffer == null) {
                streamBuffer = Arrays.copyOfRange(metaBlock, 0, 7);
            }
            // tBuffer from index 7 on is address, count and data, which is appended to the running
            // MAC stream just as in the non-MAC branch.
            byte[] tBuffer = modules.getUtility().append(metaBlock, data);
            byte[] mBlock = Arrays.copyOfRange(tBuffer, 7, tBuffer.length);
            streamBuffer = modules.getUtility().append(streamBuffer, mBlock);

            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Encrypted stream(in) : " + modules.getUtility().dumpBytes(data));
            mBlock = Arrays.copyOfRange(resp, resp.length - 8, resp.length);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "previous MAC : " + modules.getUtility().dumpBytes(mBlock));

            byte[] temp = Arrays.copyOfRange(metaBlock, 0, 7);

            // responseMacBlock covers this read alone and is only logged; the check below uses the
            // whole streamBuffer.
            byte[] responseMacBlock = modules.getUtility().append(temp, data);

            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "MAC on response block : " + modules.getUtility().dumpBytes(responseMacBlock));

            // The expected MAC covers every read since the last verified one: for example, a plain
            // unMACed read followed by a MACed read gives header, addr1, n1, data1, addr2, n2,
            // data2.
            temp = ecbCrypto.getCMAC(macKey, streamBuffer);
            temp = truncateMac(temp);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "MAC on response calculated : " + modules.getUtility().dumpBytes(temp));

            if (!Arrays.equals(mBlock, temp)) {
                throw new SecurityException("MAC Error !!!");

            } else {
                modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "MAC Verified.");
                // Cleared only after a match, so the next read starts a new stream with its own
                // header; after a mismatch the buffer keeps its content.
                streamBuffer = null;
            }

            // The MAC covers the data as received, encrypted or not, and decryption happens only
            // after the MAC passes.
            if (encrypted) {
                modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Decrypted stream(out)  : " + modules.getUtility().dumpBytes(metaIV));
                plainData = cbcCrypto.decrypt(sessionKey, metaIV, data);
                modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Decrypted stream(out)  : " + modules.getUtility().dumpBytes(plainData));

            } else {
                plainData = Arrays.copyOfRange(resp, 1, resp.length - 8);
            }
        }
        return plainData;
    }

    byte[] buildIv(byte[] writeCounterBytes, byte[] readCounterBytes) {
        // Read IV layout: read and write counter pairs repeated three times in bytes 0 to 11, then
        // transactionId in bytes 12 to 15, the reverse placement of buildMetaIv. With R and W the
        // IV is R, W, R, W, R, W, TI.
        byte[] iv = new byte[16];
        System.arraycopy(readCounterBytes, 0, iv, 0, 2);
        System.arraycopy(writeCounterBytes, 0, iv, 2, 2);
        System.arraycopy(readCounterBytes, 0, iv, 4, 2);
        System.arraycopy(writeCounterBytes, 0, iv, 6, 2);
        System.arraycopy(readCounterBytes, 0, iv, 8, 2);
        System.arraycopy(writeCounterBytes, 0, iv, 10, 2);
        System.arraycopy(transactionId, 0, iv, 12, 4);
        return iv;
    }

    public ValueBlockInfo readValue(IPlusSL3.ReadMode mode, int blockNo) {
        if (isEv1) {
            AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read" +
                    " value!@#$%^&*!@#$%^&*Plus EV1");
        } else {
            if (subType == IPlus.SubType.PLUS_X) {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read value!@#$%^&*!@#$%^&*Plus X");

            } else if (subType == IPlus.SubType.PLUS_S) {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read value!@#$%^&*!@#$%^&*Plus S");

            } else {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read value!@#$%^&*!@#$%^&*Plus SL3");

            }
        }

        if (mode == null) {
            throw new UsageException("Read mode [mode] cannot be null");
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "readValue" + "  :  " + "read mode :" + mode + " blockNo :" + blockNo);
        // Reads one block in the caller's mode and parses it locally; the read advances
        // readCounter like any other read.
        byte[] valueBlock = read(mode, blockNo);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "data byte is : " + modules.getUtility().byteToHexString(valueBlock));

        boolean isValidValue = false;
        // The value must appear identically in bytes 0 to 3 and 8 to 11.
        if (valueBlock.length >= 2 && (valueBlock[0] & 0xFF) == (valueBlock[8] & 0xFF) && (valueBlock[1] & 0xFF) == (valueBlock[9] & 0xFF) && (valueBlock[2] & 0xFF) == (valueBlock[10] & 0xFF) && (valueBlock[3] & 0xFF) == (valueBlock[11] & 0xFF)) {
            // Bytes 4 to 7 must be the bitwise inverse of bytes 0 to 3; if any of them differs the
            // block is not in value format.
            if ((valueBlock[4] & 0xFF) != ((valueBlock[0] & 0xFF) ^ 0xFF) || (valueBlock[5] & 0xFF) != ((valueBlock[1] & 0xFF) ^ 0xFF) || (valueBlock[6] & 0xFF) != ((valueBlock[2] & 0xFF) ^ 0xFF) || (valueBlock[7] & 0xFF) != ((valueBlock[3] & 0xFF) ^ 0xFF)) {
            } else {
                // Address bytes must repeat (12 equals 14, 13 equals 15) and byte 12 must be the
                // inverse of byte 13; a block built by createValueBlock passes every check.
                if ((valueBlock[12] & 0xFF) == (valueBlock[14] & 0xFF) && (valueBlock[13] & 0xFF) == (valueBlock[15] & 0xFF) && (valueBlock[12] & 0xFF) == ((valueBlock[13] & 0xFF) ^ 0xFF)) {
                    isValidValue = true;
                }
            }
        }

        if (isValidValue) {

            // The address byte comes back as stored, and the value is decoded from bytes 0 to 3 by
            // bytesToInt.
            byte addr = valueBlock[12];
            byte[] data = Arrays.copyOfRange(valueBlock, 0, 4);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, " data read : " + modules.getUtility().byteToHexString(data));

            return new ValueBlockInfo(modules.getUtility().bytesToInt(data), addr);
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, " block NOT in value format : ");

        // Null, not an exception, signals a block that does not hold the value layout.
        return null;
    }

    public void resetAuth() {
        byte[] apdu;

        // The one-byte reset command ends the session; the local state is cleared before the reply
        // is checked, so it is gone even when the card reports an error. sessionKey, macKey and
        // streamBuffer keep their values.
        apdu = transceive(new byte[]{cmdResetAuth});
        transactionId = null;
        ivBuffer = null;
        readCounter = 0;
        writeCounter = 0;
        if (apdu == null || apdu.length == 0) {
            throw new PICCException("Incomplete response received");
        }

        if (apdu[0] == PlusStatusCodes.SUCCESS) {
        } else {
            throw new PICCException("Response : " + PlusStatusCodes.STATUS_MESSAGES.get(apdu[0]));
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "resetAuth : " + modules.getUtility().byteToHexString(apdu));

    }

    public void increment(boolean incrementMACed, int blockNo, int value) {
        byte cmd;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "increment" + " :  " + "incrementMACed : " + incrementMACed + " blockNo :" + blockNo + " value :" + value);
        // The flag only selects the command code; sendWriteCommand decides whether to check a
        // response MAC by the reply length.
        if (incrementMACed) {
            cmd = cmdIncrementMACed;
        } else {
            cmd = cmdIncrement;
        }
        // The operand goes as 4 bytes that are padded and encrypted under the session key; the
        // same block number serves as source and destination.
        sendWriteCommand(cmd, blockNo, blockNo, modules.getUtility().intToBytes(value, 4), true);
    }

    public void decrement(boolean decrementMACed, int blockNo, int value) {
        byte cmd;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "decrement" + " :  " + "decrementMACed : " + decrementMACed + " blockNo : " + blockNo + " value : " + value);
        if (decrementMACed) {
            cmd = cmdDecrementMACed;
        } else {
            cmd = cmdDecrement;
        }
        sendWriteCommand(cmd, blockNo, blockNo, modules.getUtility().intToBytes(value, 4), true);
    }

    public void incrementTransfer(boolean incTransMACed, int srcBlockNo, int destBlockNo, int value) {
        byte cmd;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "incrementTransfer" + " :  " + "incrementTransferMACed : " + incTransMACed + " sourceBlockNo : " + srcBlockNo + " destBlockNo : " + destBlockNo + " value : " + value);
        if (incTransMACed) {
            cmd = cmdIncrementTransferMACed;
        } else {
            cmd = cmdIncrementTransfer;
        }

        // Source and destination both enter the frame and the MAC input, because these codes are
        // in sendWriteCommand's destination list.
        sendWriteCommand(cmd, srcBlockNo, destBlockNo, modules.getUtility().intToBytes(value, 4), true);
    }

    public void decrementTransfer(boolean decTransMACed, int srcBlockNo, int destBlockNo, int value) {
        byte cmd;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "decrementTransfer" + " :  " + "decrementTransferMACed : " + decTransMACed + " sourceBlockNo : " + srcBlockNo + " destBlockNo : " + destBlockNo + " value : " + value);
        if (decTransMACed) {
            cmd = cmdDecrementTransferMACed;
        } else {
            cmd = cmdDecrementTransfer;
        }

        sendWriteCommand(cmd, srcBlockNo, destBlockNo, modules.getUtility().intToBytes(value, 4), true);
    }

    public void transfer(boolean transMACed, int dstBlock) {
        byte cmd;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Transfer" + " :  " + "transferMACed : " + transMACed + " blockNo : " + dstBlock);
        if (transMACed) {
            cmd = cmdTransferMACed;
        } else {
            cmd = cmdTransfer;
        }

        // Empty payload sent unencrypted: the frame is cmd, block and the MAC over the 9-byte
        // header.
        sendWriteCommand(cmd, dstBlock, dstBlock, new byte[0], false);
    }

    public void restore(boolean restoreMACed, int srcBlock) {
        if (srcBlock < 0) {
            throw new UsageException("Block number [blockNo] must be greater than 0");
        }
        byte cmd;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "restore" + " :  " + "restoreMACed : " + restoreMACed + " blockNo : " + srcBlock);

        if (restoreMACed) {
            cmd = cmdRestoreMACed;
        } else {
            cmd = cmdRestore;
        }

        // Like transfer, restore sends no payload; only srcBlock is range-checked here.
        sendWriteCommand(cmd, srcBlock, srcBlock, new byte[0], false);
    }

    final void authenticate(IKeyData keyData, int blockNo, byte[] pcdCap2) {
        byte[] cmd = new byte[4];
        byte[] rndA;
        byte[] encData;
        byte[] plainRndB;
        byte[] rndB;
        byte[] decData;
        byte[] rotatedRndA;

        // Two-pass mutual authentication. The first command (0x70, address, capability length and
        // capability bytes) returns the card's encrypted RndB, which is decrypted with the key
        // under a zero IV. RndA followed by RndB rotated left one byte is encrypted and sent with
        // 0x72. The card's reply yields transactionId, its rotated RndA and capability bytes. A
        // matching RndA leads to session key derivation.
        if (pcdCap2 == null) {
            pcdCap2 = new byte[0];
        }

        // RndA is 16 fresh random bytes; it is used again in the RndA check and in key derivation.
        rndA = modules.getCrypto().generateRandom(16);
        cmd[0] = cmdFirstAuthenticate;
        // The counters and the MAC stream start again for every new session, as the card's
        // counters do.
        writeCounter = 0;
        readCounter = 0;
        streamBuffer = null;

        byte[] addr = modules.getUtility().intToBytes(blockNo, 2);
        cmd[1] = addr[0];
        cmd[2] = addr[1];
        // The capability length goes in one byte, and authenticateFirst limits it to at most 6
        // bytes.
        cmd[3] = (byte) (pcdCap2.length & 0xFF);

        byte[] pcdCap2Data = Arrays.copyOf(pcdCap2, pcdCap2.length);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "send to card : " + modules.getUtility().byteToHexString(modules.getUtility().append(cmd, pcdCap2Data)));

        byte[] resp = transceive(modules.getUtility().append(cmd, pcdCap2Data));

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Recv from Card  : " + modules.getUtility().byteToHexString(resp));


        if (resp == null || resp.length == 0) {
            throw new PICCException("Incomplete response received");
        }


        if (resp[0] == PlusStatusCodes.SUCCESS) {
        } else {
            throw new PICCException("Response : " + PlusStatusCodes.STATUS_MESSAGES.get(resp[0]));
        }

        // The status byte is dropped, leaving the 16-byte encrypted RndB.
        resp = Arrays.copyOfRange(resp, 1, resp.length);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Recv from card without response code: " + modules.getUtility().byteToHexString(resp));


        // decryptAndChain and encryptAndChain use sessionKey, so the authentication key has to be
        // installed before the first decryption.
        sessionKey = keyData;

        ivBuffer = new byte[16];
        Arrays.fill(ivBuffer, (byte) 0);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "" + modules.getUtility().byteToHexString(ivBuffer));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "" + modules.getUtility().byteToHexString(resp));

        // Zero IV CBC decryption of RndB; ivBuffer then holds the received ciphertext block.
        plainRndB = decryptAndChain(resp);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "" + modules.getUtility().byteToHexString(plainRndB));

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "RNDA  : " + modules.getUtility().byteToHexString(rndA));


        // The card expects RndB rotated left by one byte; the unrotated plainRndB is what key
        // derivation uses.
        rndB = modules.getUtility().rotateOneByteLeft(plainRndB);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "" + modules.getUtility().byteToHexString(rndB));

        // The second pass starts again from a zero IV instead of chaining from the card's block.
        Arrays.fill(ivBuffer, (byte) 0);

        byte[] rndARndB = modules.getUtility().append(rndA, rndB);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "rndARndB1  : " + modules.getUtility().byteToHexString(rndARndB));


        // 32 bytes, RndA followed by rotated RndB, are encrypted in CBC under the authentication
        // key.
        encData = encryptAndChain(rndARndB);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Encrypted rndARndB' : " + modules.getUtility().byteToHexString(encData));


        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Send To Card  : " + modules.getUtility().byteToHexString(modules.getUtility().append(cmdAuthenticatePart2, encData)));
        resp = transceive(modules.getUtility().append(cmdAuthenticatePart2, encData));

        if (resp == null || resp.length == 0) {
            throw new PICCException("Incomplete response received");
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Encrypted rndARndB' : " + modules.getUtility().byteToHexString(resp));
        if (resp[0] != PlusStatusCodes.SUCCESS) {
            throw new PICCException("Response : " + PlusStatusCodes.STATUS_MESSAGES.get(resp[0]));
        }
        // The status byte is removed, leaving the 32-byte encrypted reply.
        resp = Arrays.copyOfRange(resp, 1, resp.length);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Recv from Card  : " + modules.getUtility().byteToHexString(resp));

        Arrays.fill(ivBuffer, (byte) 0);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "" + modules.getUtility().byteToHexString(ivBuffer));

        // Decryption under a zero IV again; the plaintext layout is transactionId (bytes 0 to 3),
        // rotated RndA (4 to 19), pdCap1 (20 to 25) and pdCap2 (26 to 31).
        decData = decryptAndChain(resp);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "" + modules.getUtility().byteToHexString(resp));

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Decrypt response  : " + modules.getUtility().byteToHexString(decData));


        rotatedRndA = modules.getUtility().rotateOneByteLeft(rndA);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "RndA'  : " + modules.getUtility().byteToHexString(rotatedRndA));


        // transactionId and both capability fields are stored before the RndA check, so they hold
        // the new values even when that check throws.
        transactionId = Arrays.copyOfRange(decData, 0, 4);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Plain TI : " + modules.getUtility().byteToHexString(transactionId));


        pdCap1 = Arrays.copyOfRange(decData, 20, 26);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "" + modules.getUtility().byteToHexString(pdCap1));

        this.pdCap2 = Arrays.copyOfRange(decData, 26, 32);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "<< out pdCap2 : " + modules.getUtility().byteToHexString(this.pdCap2));


        byte[] cardRndA = Arrays.copyOfRange(decData, 4, 20);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "decrypted RndA1  : " + modules.getUtility().byteToHexString(cardRndA));


        // The card proves it knows the key by returning our RndA rotated left one byte; any
        // difference aborts before session keys are derived.
        if (!Arrays.equals(rotatedRndA, cardRndA)) {
            throw new SecurityException("Authentication Error!");
        } else {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "Authenticate  Successful. ");

        }

        Arrays.fill(ivBuffer, (byte) 0);
        // Derivation needs a zero IV and the unrotated RndB.
        deriveSessionKeys(rndA, plainRndB);

        // The license counter is bumped only after a verified authentication.
        LicenseManager.incrementCounter();

    }

    void deriveSessionKeys(byte[] rndA, byte[] rndB) {
        byte[] keyEncIn;
        keyEncIn = new byte[16];
        // Encryption-key input: rndA bytes 11 to 15, rndB bytes 11 to 15, the XOR of bytes 4 to 8
        // of both, and the trailer 0x11 as byte 15.
        for (int index = 0; index < 5; index++) {
            keyEncIn[index] = rndA[index + 11];
            keyEncIn[index + 5] = rndB[index + 11];
            keyEncIn[index + 10] = (byte) (rndA[index + 4] ^ rndB[index + 4]);
        }
        keyEncIn[15] = keyInputTrailer;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "" + modules.getUtility().byteToHexString(keyEncIn));

        // The input is encrypted under the authentication key with the zero ivBuffer, and the
        // 16-byte result becomes the new sessionKey.
        byte[] keyEnc = cbcCrypto.encrypt(sessionKey, ivBuffer, keyEncIn);
        // The authentication key is saved because sessionKey is replaced on the next line and the
        // MAC key must still be derived from the original key.
        IKeyData authKey = sessionKey;
        sessionKey = cbcCrypto.getKeyInfo(keyEnc);
        // The IV is zeroed again so the MAC key encryption also runs from a zero IV.
        Arrays.fill(ivBuffer, (byte) 0);

        byte[] keyMacIn = new byte[16];
        // MAC-key input: rndA bytes 7 to 11, rndB bytes 7 to 11, the XOR of bytes 0 to 4 of both,
        // and the trailer 0x22.
        for (int index = 0; index < 5; index++) {
            keyMacIn[index] = rndA[index + 7];
            keyMacIn[index + 5] = rndB[index + 7];
            keyMacIn[index + 10] = (byte) (rndA[index] ^ rndB[index]);
        }
        keyMacIn[15] = keyMacTrailer;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "keyMacIn : " + modules.getUtility().byteToHexString(keyMacIn));


        // Encrypted under the saved authentication key, not the new session key.
        byte[] keyMac = cbcCrypto.encrypt(authKey, ivBuffer, keyMacIn);

        macKey = cbcCrypto.getKeyInfo(keyMac);

    }

    private byte[] encryptAndChain(byte[] data) {
        byte[] ret;
        // Encrypts with the current ivBuffer and stores the last 16 ciphertext bytes as the next
        // IV, so the data must be at least one block.
        ret = cbcCrypto.encrypt(sessionKey, ivBuffer, data);
        // the last cipher block is the IV of the next step
        ivBuffer = Arrays.copyOfRange(ret, ret.length - 16, ret.length);
        return ret;
    }

    private byte[] decryptAndChain(byte[] data) {
        byte[] ret;
        // For decryption, the next IV is the last block of the input ciphertext rather than of the
        // plaintext.
        ret = cbcCrypto.decrypt(sessionKey, ivBuffer, data);
        // the last cipher block is the IV of the next step
        ivBuffer = Arrays.copyOfRange(data, data.length - 16, data.length);
        return ret;
    }

    public final String getTypeName() {

        // The subtype is refreshed from the reader's historical bytes on every call, and UNKNOWN
        // replaces null.
        detectSubType();

        if (subType == null) {
            subType = IPlus.SubType.UNKNOWN;
        }

        String name;

        // Each mapped name begins with a space; PLUS_S, PLUS_X and PLUS_SE get their own names and
        // every other subtype gets the generic one.
        switch (subType) {
            case PLUS_S:
                name = " MIFARE Plus S";
                break;
            case PLUS_X:
                name = " MIFARE Plus X";
                break;
            case PLUS_SE:
                name = " MIFARE Plus SE";
                break;
            default:
                name = " MIFARE Plus";
                break;
        }
        return name;
    }

    public byte[] getUID() {
        // Reads block 0 with a MAC on command and response, so this needs an authenticated session
        // and advances readCounter; the first 7 bytes are returned.
        byte[] data = read(IPlusSL3.ReadMode.Plain_ResponseMACed_CommandMACed, 0x00);
        return Arrays.copyOfRange(data, 0, 7);
    }

    /**
     * @return AbstractPlus memory size i.e 1K, 2K, 4K
     */
    public int getTotalMemory() {
        // Sizes the card by probing block numbers and watching for the invalid-block status; it
        // also sets totalMemSize. On an SL3 card the probe is a first-authenticate with a one-byte
        // zero capability; on SL0 it is a perso write of zeroBlock16. Any status other than
        // invalid-block counts as the block existing.
        byte[] data;
        IPlus.SecurityLevel level = detectSecurityLevel();

        /* ----------	Security Level 3 ---------- */
        if (level != IPlus.SecurityLevel.SL0) {

            // First SL3 probe at block 0x4040: any status other than invalid-block means 4K.
            data = new byte[]{cmdFirstAuthenticate, 0x40, 0x40, 1, 0};
            data = transceive(data);
            if (data == null || data.length == 0) {
                throw new PICCException("Incomplete response received");
            }
            if (data[0] != PlusStatusCodes.INVALID_BLOCK_NUMBER) {
                totalMemSize = TotalMemSize.FourK;
                return 4096;
            }
            // Second probe at 0x2040: invalid-block means 1K, anything else means 2K.
            data = new byte[]{cmdFirstAuthenticate, 0x20, 0x40, 1, 0};
            data = transceive(data);
            if (data == null || data.length == 0) {
                throw new PICCException("Incomplete response received");
            }
            if (data[0] == PlusStatusCodes.INVALID_BLOCK_NUMBER) {
                totalMemSize = TotalMemSize.OneK;
                return 1024;
            }
            totalMemSize = TotalMemSize.TwoK;
            return 2048;
        }

        /* ----------	Security Level 0 ---------- */
        data = modules.getUtility().append(new byte[]{cmdPersoWrite, 0x40, 0x40}, zeroBlock16);
        // SL0 path: perso write to 0x4040 first; any status other than invalid-block means 4K, as
        // in the fall-through at the end.
        data = transceive(data);
        if (data == null || data.length == 0) {
            throw new PICCException("Incomplete response received");
        }
        if (data[0] == PlusStatusCodes.INVALID_BLOCK_NUMBER) {
            // Then 0x2240: invalid-block means 1K, anything else means 2K.
            data = modules.getUtility().append(new byte[]{cmdPersoWrite, 0x22, 0x40}, zeroBlock16);
            data = transceive(data);
            if (data == null || data.length == 0) {
                throw new PICCException("Incomplete response received");
            }
            if (data[0] == PlusStatusCodes.INVALID_BLOCK_NUMBER) {
                totalMemSize = TotalMemSize.OneK;
                return 1024;
            }
            totalMemSize = TotalMemSize.TwoK;
            return 2048;
        }
        totalMemSize = TotalMemSize.FourK;
        return 4096;
    }

    final IPlus.SecurityLevel detectSecurityLevel() {

        /* ----------	probe with a perso write; the status code tells the security level ---------- */
        byte[] data = null;
        // Probes with a 17-byte frame, the perso-write code followed by 16 zero bytes. Only status
        // 0x0B maps to SL3; every other status, success included, maps to SL0 and updates the
        // securityLevel field.
        data = transceive(modules.getUtility().append(cmdPersoWrite, new byte[16]));

        if (data == null || data.length == 0) {
            throw new PICCException("Incomplete response received");
        }

        if (data[0] == securityLevel3Code) {
            securityLevel = IPlus.SecurityLevel.SL3;
            return IPlus.SecurityLevel.SL3;
        }

        securityLevel = IPlus.SecurityLevel.SL0;
        return IPlus.SecurityLevel.SL0;
    }

    /**
     * @param sector sector Number
     * @return returns blockNumber for a sector number
     */
    public int sectorNumberToBlockNumberForAESKeys(byte sector) {
        // Maps sector 0 to 39 to block 0x4000 plus twice the sector: for example, sector 5 gives
        // 0x400A and sector 39 gives 0x404E. The two bytes are read back big-endian through
        // ByteBuffer's getShort.
        int sec = modules.getUtility().bytesToInt(new byte[]{sector});
        if (sec > 39 || sec < 0) {
            throw new UsageException("Sector number out of range.");
        } else {
            // The offset is at most 78, so it fits in the low byte and the high byte stays 0x40.
            int blockOffset = sec * 2;
            byte buff = modules.getUtility().intToBytes(blockOffset, 1)[0];
            return ByteBuffer.wrap(new byte[]{0x40, buff}).getShort();
        }
    }

    /**
     * @return success/ failure
     */
    public boolean doOriginalityCheck() {
        // Builds a key from keyCharTable and keyCharMask, turns its characters into bytes and
        // authenticates against block 0x8000 with no capability bytes. It returns true once
        // authenticate completes; a failed check surfaces as the PICCException or
        // SecurityException from authenticate, and it replaces any current session state.
        byte[] divInput = new byte[0];

        // decode the key characters
        char[] keyChars = new char[32];
        for (int i = 0; i < 32; i++) {
            keyChars[i] = (char) (i * keyCharMask ^ keyCharTable[i]);
        }
        String s = new String(keyChars);

        String sk = s.intern();

        byte[] modulekeyData = modules.getUtility().stringToBytes(sk);

        IKeyData keyData = cbcCrypto.getKeyInfo(modulekeyData);

        int blockNo = 0x8000;

        authenticate(keyData, blockNo, divInput);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "originalityCheck  ->  firstAuth : true divInput : " + modules.getUtility().byteToHexString(null) + "" + modules.getUtility().byteToHexString(divInput));

        return true;
    }

    /**
     * @return delivery type of Plus S and Plus X
     */
    public String getDeliveryType() {
        String deliveryType = "";

        // Refreshes the subtype first; only PLUS_X and PLUS_S go on to query the memory size,
        // which runs getTotalMemory's probe exchanges.
        detectSubType();

        if (subType == IPlus.SubType.PLUS_X) {
            int memSize = getTotalMemory();  // get total memory size

            if (memSize == 2048) {   // 2K memory size
                deliveryType = "";
            } else if (memSize == 4096) {   // 4K memory size
                deliveryType = "";
            }
            return deliveryType;
        }
        if (subType == IPlus.SubType.PLUS_S) {
            int memSize = getTotalMemory();  // get total memory size

            if (memSize == 2048) {  // 2K memory size
                deliveryType = "";
            } else if (memSize == 4096) {  // 4K memory size
                deliveryType = "";
            }
            return deliveryType;
        }
        // Any other subtype, UNKNOWN and PLUS_SE included, yields null.
        return null;
    }

    private void detectSubType() {

        // A null value or one whose length differs from the reference leaves the current subtype,
        // with null replaced by UNKNOWN; an exact byte match decides otherwise.
        if (getReader().getProtocolDetails().historicalBytes == null
                || getReader().getProtocolDetails().historicalBytes.length != plusXHistoricalBytes.length) {
            if (subType == null) {
                subType = IPlus.SubType.UNKNOWN;
            }
            return;
        }

        // Compared in the order PLUS_X, PLUS_S, PLUS_SE, and the first equal reference wins.
        if (Arrays.equals(getReader().getProtocolDetails().historicalBytes, plusXHistoricalBytes)) {
            subType = IPlus.SubType.PLUS_X;
        } else if (Arrays.equals(getReader().getProtocolDetails().historicalBytes, plusSHistoricalBytes)) {
            subType = IPlus.SubType.PLUS_S;
        } else if (Arrays.equals(getReader().getProtocolDetails().historicalBytes, seHistoricalBytes)) {
            subType = IPlus.SubType.PLUS_SE;
        } else {
            subType = IPlus.SubType.UNKNOWN;
        }
    }

    /**
     * @return return the manufacturer data
     */
    public byte[] getManufacturerData() {
        // Same secured read of block 0 as getUID, so it needs authentication and advances
        // readCounter.
        return read(IPlusSL3.ReadMode.Plain_ResponseMACed_CommandMACed, 0);
    }

    byte[] transceive(byte[] data) {
        // Every card exchange in this class passes through here, and package subclasses can
        // override it.
        return modules.getTransceive().apduExchange(data);
    }

    /**
     * @return success/ failure
     */
    public boolean isNXP() {
        byte[] manufData;
        manufData = getManufacturerData();
        if (manufData == null) {
            return false;
        }
        // True only when block 0 is non-empty and its first byte equals 0x04.
        if (manufData.length > 0 && manufData[0] == (byte) 0x04) {
            return true;
        }
        return false;

    }

    /**
     * @return returns byte array of UID
     */
    public byte[] getManufacturerUID() {
        byte[] manufData = getManufacturerData();
        // The first 4 bytes of block 0; a shorter result would make copyOfRange pad with zeros.
        return Arrays.copyOfRange(manufData, 0, 4);
    }

    /**
     * @return boolean
     */
    public boolean isCardPlus() {
        boolean isPlus = true;

        byte[] response = null;
        try {
            // Sends a bare first-authenticate header (block bytes 0x00 0x80, capability length 0);
            // any exception from the exchange is logged and treated as no response.
            byte[] firstAuthenticateCmd = new byte[]{cmdFirstAuthenticate, 0x00, (byte) 0x80, 0x00};
            response = transceive(firstAuthenticateCmd);
        } catch (Exception e) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, e.getMessage(), e);
        }

        if (response == null) {
            return false;    // This is not a Plus card
        } else {
            // A reply longer than 2 bytes is taken as a started authentication, which resetAuth
            // then aborts. That call also clears the local session state, and its failures are
            // only logged.
            if (response.length > 2) {
                isPlus = true;
                try {
                    resetAuth();
                } catch (PICCException picce) {
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, picce.getMessage(), picce);
                } catch (Exception ex) {
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, ex.getMessage(), ex);
                }

            } else {

                // A reply of 1 or 2 bytes means the card is not recognised.
                isPlus = false;
            }
        }

        return isPlus;
    }

    /**
     * @param blockNumber is the block number
     * @param value       value to be perso'ed
     * @return success / failure
     */
    public boolean writePerso(int blockNumber, byte[] value) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "writePerso" + " :  " + "layer4Comm : " + true + " blockNumber : " + blockNumber + " value : " + modules.getUtility().byteToHexString(value));


        if (value == null) {
            throw new UsageException("Value cannot be null");
        }

        // Unsecured frame: perso-write code, block number (2 bytes), then value as given, with no
        // length check or padding.
        byte[] dstBlock = modules.getUtility().intToBytes(blockNumber, 2);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "write perso block L4: " + modules.getUtility().byteToHexString(modules.getUtility().append(new byte[]{cmdPersoWrite}, dstBlock, value)));


        byte[] data = transceive(modules.getUtility().append(new byte[]{cmdPersoWrite}, dstBlock, value));
        if (data == null || data.length == 0) {
            throw new PICCException("Incomplete response received");
        }

        // Returns true on success; a failure status throws instead of returning false.
        if (data[0] == PlusStatusCodes.SUCCESS) {
        } else {
            throw new PICCException("Response : " + PlusStatusCodes.STATUS_MESSAGES.get(data[0]));
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "writePerso : " + modules.getUtility().byteToHexString(data));

        return true;
    }

    public void commitPerso() {

        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "commitPerso" + " :  " + "layer4Comm : " + true);


        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "commit perso block L4: " + modules.getUtility().byteToHexString(new byte[]{commitCommandCode}));
        byte[] data;


        // The one-byte commit; commitPerso(true) sends a two-byte variant.
        data = transceive(new byte[]{commitCommandCode});

        if (data == null || data.length == 0) {
            throw new PICCException("Incomplete response received");
        }

        if (data[0] == PlusStatusCodes.SUCCESS) {
        } else {
            throw new PICCException("Response : " + PlusStatusCodes.STATUS_MESSAGES.get(data[0]));
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "commitPerso : " + modules.getUtility().byteToHexString(data));


    }

    /**
     * @return returns plus type from Plus S/X/SL3 or unknown
     */
    public IPlus.SubType getPlusType() {
        detectSubType();
        return this.subType;
    }

    /**
     * @return returns the card type PlusSl3
     */
    public CardType getType() {
        return CardType.PlusSL3;
    }

    /**
     * @param layer4Comm is a boolean
     */
    public void commitPerso(boolean layer4Comm) {
        if (layer4Comm) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "commit perso block L4: " + modules.getUtility().byteToHexString(new byte[]{commitCommandCode}));

            // The layer-4 form appends 0x03 to the commit code; with false the call falls back to
            // the one-byte commitPerso.
            byte[] data = transceive(new byte[]{commitCommandCode, 0x03});

            if (data == null || data.length == 0) {
                throw new PICCException("Incomplete response received");
            }

            if (data[0] == PlusStatusCodes.SUCCESS) {
            } else {
                throw new PICCException("Response : " + PlusStatusCodes.STATUS_MESSAGES.get(data[0]));
            }
            modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, "commitPerso : " + modules.getUtility().byteToHexString(data));

            return;
        } else {
            commitPerso();
        }
    }

    /**
     * Inputs that doOriginalityCheck combines to form the characters of its authentication key.
     */
    private static char[] keyCharTable = new char[]{};
    private static long keyCharMask = 1257976608008375159L;
}
