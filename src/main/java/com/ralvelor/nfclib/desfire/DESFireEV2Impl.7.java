package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

/**
 * EV2 secure messaging on top of the EV1 channel. With AES authentication and secureMessaging set,
 * MACs cover the command header, a 2-byte command counter, sessionIv and the payload. Every other
 * case falls back to the EV1 behaviour.
 */
class DESFireEV2Impl extends DESFireEV1Impl implements IDESFireEV2 {
    // Counters driving the parity checks that pick between branches below.
    private static int flowCounter = 1;
    private static int flowState;

    boolean secureMessaging = false;
    /**
     * Goes into every MAC input and both IV derivations, so it must be set before secure messaging
     * is used.
     */
    private byte[] sessionIv = null;
    /**
     * Advanced once per completed exchange under secure messaging. A command is MACed with the old
     * value, and its response is checked with the new one.
     */
    private int commandCounter = 0;
    /**
     * Derived again after every counter increment from the 0xA5 0x5A prefix.
     */
    private byte[] commandIv = null;
    /**
     * Derived again after every counter increment from the 0x5A 0xA5 prefix.
     */
    private byte[] pendingData = null;

    @Override
    final byte[] computeCommandMac(CommandFrame request) {
        int flow = flowCounter + 37;
        flowState = flow % 128;
        byte[] mac = null;
        aesSession: {
            byte[] macData;
            if (flow % 2 == 0) {
                macData = request.data;
                switch (authType) {
                    case AES:
                        break;
                    default:
                        break aesSession;
                }
            } else {
                macData = request.data;
                IDESFireEV1.AuthType currentAuth = authType;
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e) {
                    throw e;
                }
                switch (currentAuth) {
                    case AES:
                        break;
                    default:
                        break aesSession;
                }
            }
            if (secureMessaging) {
                if (request.commandSet == IDESFireEV1.CommandSet.Native) {
                    byte[] macInput;
                    // A command with only its instruction byte and no data MACs just the header,
                    // counter and sessionIv.
                    if (request.params.length == 1 && request.data == null) {
                        int macFlow = flowCounter + 123;
                        flowState = macFlow % 128;
                        if (macFlow % 2 != 0) {
                            IUtility util = utility;
                            byte command = request.getHeader();
                            byte[][] parts = new byte[4][];
                            parts[1] = utility.intToBytes(commandCounter, 3);
                            parts[1] = sessionIv;
                            macInput = util.append(command, parts);
                        } else {
                            macInput = utility.append(request.getHeader(),
                                    new byte[][]{utility.intToBytes(commandCounter, 2), sessionIv});
                        }
                    } else {
                        // Native frames leave params[0] out of the MAC input. The MAC covers the
                        // remaining params and then the data.
                        macInput = utility.append(request.getHeader(),
                                new byte[][]{utility.intToBytes(commandCounter, 2), sessionIv,
                                Arrays.copyOfRange(request.params, 1, request.params.length), request.data});
                    }
                    modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2",
                            "Mac Input Data.." + macInput.length + " " + utility.dumpBytes(macInput));
                    mac = computeMacTruncated(macInput);
                } else if (request.params.length > 5 && request.commandSet == IDESFireEV1.CommandSet.ISO) {
                    int isoFlow = flowState + 61;
                    flowCounter = isoFlow % 128;
                    mac = computeMacTruncated(utility.append(request.getHeader(),
                            new byte[][]{utility.intToBytes(commandCounter, 2), sessionIv,
                            Arrays.copyOfRange(request.params, 5, request.params.length), request.data}));
                } else if (request.params.length <= 5 && request.commandSet == IDESFireEV1.CommandSet.ISO) {
                    mac = computeMacTruncated(utility.append(request.getHeader(),
                            new byte[][]{utility.intToBytes(commandCounter, 2), sessionIv, request.data}));
                }

                // Puts back the data captured on entry.
                request.data = macData;
                int endFlow = flowState + 21;
                flowCounter = endFlow % 128;
                return mac;
            }
        }
        // Non-AES authentication or no secure messaging uses the EV1 MAC.
        byte[] superMac = super.computeCommandMac(request);
        int endFlow = flowState + 121;
        flowCounter = endFlow % 128;
        return superMac;
    }

    @Override
    final boolean verifyResponseMac(ApduExchange response) {
        if (response == null) {
            return false;
        }
        switch (authType) {
            case AES:
                // Too short to hold the 8-byte MAC.
                if (response.data.length < 8) {
                    int flow = flowCounter + 85;
                    flowState = flow % 128;
                    return flow % 2 == 0;
                }
                if (secureMessaging) {
                    int flow = flowCounter + 121;
                    flowState = flow % 128;
                    // The last 8 bytes are the MAC. For a 24-byte response, 16 bytes of data are
                    // MACed with the command byte, counter and sessionIv.
                    byte[] receivedMac = Arrays.copyOfRange(response.data, response.data.length - 8, response.data.length);
                    byte[] main_mac = computeMacTruncated(utility.append(response.command,
                            new byte[][]{utility.intToBytes(commandCounter, 2), sessionIv,
                            Arrays.copyOfRange(response.data, 0, response.data.length - 8)}));
                    if (!Arrays.equals(main_mac, receivedMac)) return false;

                    int matchFlow = flowState + 105;
                    flowCounter = matchFlow % 128;
                    // The MAC is stripped only after a match, so a failed check leaves the data
                    // untouched.
                    response.data = Arrays.copyOfRange(response.data, 0, response.data.length - main_mac.length);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.verifyResponseMac(response);
    }

    @Override
    final void encryptCommand(CommandFrame request) {
        if (request.commandSet == IDESFireEV1.CommandSet.ISO) {
            // ISO frames are encrypted only when the first param byte is 0x90. Any other ISO frame
            // is logged and sent as is.
            if ((request.params[0] & 0xff) != 0x90) {
                modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "Encryption not in ISO command set supported");

                return;
            }
        }
        switch (authType) {
            case AES:
                if (secureMessaging) {
                    int flow = flowState + 1;
                    flowCounter = flow % 128;
                    paddingDone: {
                        defaultPadding: {
                            if (flow % 2 != 0) {
                                if (request.data == null) {
                                    break defaultPadding;
                                }
                            } else {
                                byte[] data = request.data;
                                try {
                                    ((DESFireEV2Impl) null).super$hashCode();
                                } catch (Throwable e) {
                                    throw e;
                                }
                                if (data == null) {
                                    break defaultPadding;
                                }
                            }
                            if (request.data.length % cryptoGram.getBlockSize() == 0) {
                                request.data = cryptoGram.addPadding(request.data, ICryptoGram.PaddingMethod.METHOD2, 1);
                                break paddingDone;
                            }
                        }
                        request.data = cryptoGram.addPadding(request.data, ICryptoGram.PaddingMethod.METHOD2, 0);
                        int padFlow = flowState + 91;
                        flowCounter = padFlow % 128;
                    }
                    // Data is encrypted before the MAC is computed, so the MAC covers the
                    // ciphertext held in request.data.
                    if (request.data != null) {
                        request.data = encryptData(request.data);
                        request.payload = computeCommandMac(request);
                        int macFlow = flowState + 87;
                        flowCounter = macFlow % 128;
                        if (macFlow % 2 == 0) {
                            try {
                                int length = ((Object[]) null).length;
                            } catch (Throwable e) {
                                throw e;
                            }
                        }
                        return;
                    }
                    // With no data there is nothing to encrypt, and only the MAC is attached.
                    request.payload = computeCommandMac(request);
                    return;
                }
                break;
            default:
                break;
        }
        super.encryptCommand(request);
    }

    @Override
    final byte[] applyPiccConfigCmac(EV1PICCConfigurationSettings piccConfig, byte[] bufCfg) {
        int flow = flowCounter + 95;
        flowState = flow % 128;
        if (flow % 2 != 0) {
            boolean isEv2 = piccConfig instanceof EV2PICCConfigurationSettings;
            try {
                int divided = 98 / 0;
            } catch (Throwable e) {
                throw e;
            }
            if (!isEv2) {
                return bufCfg;
            }
        } else if (!(piccConfig instanceof EV2PICCConfigurationSettings)) {
            return bufCfg;
        }
        EV2PICCConfigurationSettings ev2Config = (EV2PICCConfigurationSettings) piccConfig;
        boolean aesCmac = false;
        // part of CMAC calculations
        if (ev2Config.option == 6 && ev2Config.firstParameter != null) {
            int checkFlow = flowCounter + 31;
            flowState = checkFlow % 128;
            if (checkFlow % 2 != 0) {
                byte[] second = ev2Config.secondParameter;
                try {
                    ((DESFireEV2Impl) null).super$hashCode();
                } catch (Throwable e) {
                    throw e;
                }
                if (second == null) {
                    return bufCfg;
                }
            } else if (ev2Config.secondParameter == null) {
                return bufCfg;
            }
            byte[] ST_ONE = CustomModules.getUtility().intToBytes(ev2Config.firstParameter.length, 1);
            byte[] ST_TWO = new byte[16];
            System.arraycopy(ev2Config.firstParameter, 0, ST_TWO, 0, ev2Config.firstParameter.length);
            ST_ONE = CustomModules.getUtility().append(new byte[][]{ST_ONE, ST_TWO});
            byte[] ST_THREE = CustomModules.getUtility().intToBytes(ev2Config.secondParameter.length, 1);
            ST_ONE = CustomModules.getUtility().append(new byte[][]{ST_ONE, ST_THREE});
            ST_THREE = new byte[16];
            System.arraycopy(ev2Config.secondParameter, 0, ST_THREE, 0, ev2Config.secondParameter.length);
            ST_ONE = CustomModules.getUtility().append(new byte[][]{ST_ONE, ST_THREE});
            IKeyData key = ev2Config.keyData;
            // AES CMAC is chosen only for AES128 keys.
            if (ev2Config.keyType == KeyType.AES128) {
                int aesFlow = flowCounter + 71;
                flowState = aesFlow % 128;
                int aesFlow2 = flowCounter + 63;
                flowState = aesFlow2 % 128;
                aesCmac = true;
            }
            byte[] cmac = computeCmacBytes(ST_ONE, key, aesCmac);
            // The first 8 CMAC bytes go into bufCfg at offsets 18 to 25, so bufCfg must hold at
            // least 26 bytes.
            System.arraycopy(cmac, 0, bufCfg, 18, 8);
        }
        return bufCfg;
    }

    @Override
    final void transceiveFrame(CommandFrame request, ApduExchange response) {
        int flow = flowState + 93;
        flowCounter = flow % 128;
        IDESFireEV1.CommunicationType requestType = request.commType;
        if (flow % 2 == 0) {
            try {
                ((DESFireEV2Impl) null).super$hashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        switch (requestType) {
            case Full: {
                encryptCommand(request);
                int fullFlow = flowCounter + 93;
                flowState = fullFlow % 128;
                break;
            }
            case MACed: {
                if (!request.needsMac) {
                    int macFlow = flowCounter + 121;
                    flowState = macFlow % 128;
                    request.payload = computeCommandMac(request);
                }
                break;
            }
            case Plain: {
                // Instruction 90 is excluded here.
                if (request.instruction != 90 && macRequired && authType != IDESFireEV1.AuthType.Native) {
                    int plainFlow = flowCounter + 89;
                    flowState = plainFlow % 128;
                    boolean secure = secureMessaging;
                    if (plainFlow % 2 != 0) {
                        try {
                            int divided = 27 / 0;
                        } catch (Throwable e) {
                            throw e;
                        }
                    }
                    if (!secure) {
                        int macFlow = flowCounter + 69;
                        flowState = macFlow % 128;
                        computeCommandMac(request);
                    }
                }
                break;
            }
            default:
                break;
        }
        // All request frames are sent before any additional response frames are requested.
        while (request.hasMore) {
            byte[] requestCommand = request.toBytes(sessionKey);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "cmd transmitting..." + utility.byteToHexString(requestCommand));
            byte[] responseData = modules.getTransceive().apduExchange(requestCommand);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "rsp receiving..." + utility.byteToHexString(responseData));
            response.appendResponse(responseData);
        }

        // If more frames are pending but no data has arrived, the method returns here. It skips
        // the remaining frames, the counter increment and all checks.
        if (response.moreFrames) {
            int moreFlow = flowState + 15;
            flowCounter = moreFlow % 128;
            if (response.data == null) {
                return;
            }
            int dataFlow = flowCounter + 63;
            flowState = dataFlow % 128;
            if (response.data.length == 0) {
                return;
            }
        }
        while (response.moreFrames) {
            byte[] addlRequest = response.nextRequest();
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "requesting additional response..." + utility.byteToHexString(addlRequest));
            byte[] responseData = modules.getTransceive().apduExchange(addlRequest);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "additional resp receiving..." + utility.byteToHexString(responseData));
            response.appendResponse(responseData);
        }

        if (secureMessaging) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "Before Incrementing the Command Counter.." + commandCounter);
            // The increment comes before the response checks below, because verifyResponseMac
            // reads the new counter.
            commandCounter = commandCounter + 1;
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "After Incrementing the Command Counter.." + commandCounter);

            // IVs are derived from the session identifier and the command counter
            byte[] decryptionIV = utility.append(new byte[][]{{(byte) 0xa5, 0x5a}, sessionIv,
                    utility.intToBytes(commandCounter, 2), {0, 0, 0, 0, 0, 0, 0, 0}});
            // Each IV input is the 2-byte prefix, sessionIv, the 2-byte counter and 8 zero bytes.
            // It is encrypted through the EV1 transform.
            Arrays.fill(sessionBuffer, (byte) 0);
            commandIv = super.transformWithIf(decryptionIV, DESFireEV1Impl.CipherMode.ENCRYPT);
            decryptionIV = utility.append(new byte[][]{{0x5a, (byte) 0xa5}, sessionIv,
                    utility.intToBytes(commandCounter, 2), {0, 0, 0, 0, 0, 0, 0, 0}});
            Arrays.fill(sessionBuffer, (byte) 0);
            pendingData = super.transformWithIf(decryptionIV, DESFireEV1Impl.CipherMode.ENCRYPT);
        }

        // Null or empty data has nothing to verify or decrypt. The counter has already advanced.
        if (response.data == null) {
            return;
        }
        if (response.data.length == 0) {
            return;
        }

        switch (response.commType) {
            case Full: {
                if (secureMessaging) {
                    // The MAC is checked on the ciphertext before decrypting.
                    if (!verifyResponseMac(response)) {
                        throw new SecurityException("Invalid MAC");
                    }

                    // Strips trailing zero bytes. Take 5 data bytes, 0x80 and ten zeros: the loop
                    // stops at length 6. An expectedLength of 5 then cuts the 0x80.
                    response.data = decryptData(response.data);
                    int len = response.data.length;
                    if (len != 0) {
                        do {
                            len--;
                        } while (response.data[len - 1] == 0);
                    }
                    response.data = Arrays.copyOfRange(response.data, 0, len);
                    if (response.expectedLength != -1) {
                        response.data = Arrays.copyOfRange(response.data, 0, response.expectedLength);
                    }
                    return;
                }
                response.data = decryptData(response.data);
                byte[] decrypted = response.data;
                // Strips trailing zeros but stops at 2 bytes, so a CRC16 always has room.
                int len = response.data.length;
                if (len != 0) {
                    do {
                        if (len <= 2) {
                            break;
                        }
                        len--;
                    } while (response.data[len - 1] == 0);
                }
                response.data = Arrays.copyOfRange(response.data, 0, len);
                if (authType != IDESFireEV1.AuthType.Native) {
                    // A CRC32 is checked over the data, then the command byte, then the 4 CRC
                    // bytes.
                    byte[] data = CustomModules.getUtility().append(new byte[][]{
                            Arrays.copyOfRange(response.data, 0, response.data.length - 4), {response.command},
                            Arrays.copyOfRange(response.data, response.data.length - 4, response.data.length)});
                    if (CustomModules.getUtility().checkCRC32(data)) {
                        response.data = Arrays.copyOfRange(response.data, 0, len - 4);
                        return;
                    }
                    // Falls back when stripping zeros ate into the data or CRC. It retries on the
                    // unstripped buffer at the expected length. An expected length of 10 reads
                    // bytes 0 to 9 as data and bytes 10 to 13 as CRC.
                    if (response.expectedLength != -1) {
                        int lengthFlow = flowState + 75;
                        flowCounter = lengthFlow % 128;
                        int expected = response.expectedLength;
                        if (expected >= 0 && decrypted.length >= expected + 4) {
                            byte[] expectedData = CustomModules.getUtility().append(new byte[][]{
                                    Arrays.copyOfRange(decrypted, 0, expected), {response.command},
                                    Arrays.copyOfRange(decrypted, expected, expected + 4)});
                            if (CustomModules.getUtility().checkCRC32(expectedData)) {
                                response.data = Arrays.copyOfRange(decrypted, 0, expected);
                                return;
                            }
                        }
                    }
                    throw new SecurityException("Invalid Checksum");
                }
                // Native authentication ends with a 2-byte CRC16 instead.
                if (!utility.checkCRC16(response.data)) {
                    throw new SecurityException("Invalid Checksum");
                }
                response.data = Arrays.copyOfRange(response.data, 0, len - 2);
                return;
            }
            case MACed: {
                // The MAC is checked when the length is expectedLength less 8 or less 4, the
                // command set is not ISO, or the status byte is 0x91. With expectedLength 40, that
                // means 32 or 36 bytes. Any other ISO response is returned unchecked.
                if (response.data.length == response.expectedLength - 8
                        || response.data.length == response.expectedLength - 4
                        || commandSet != IDESFireEV1.CommandSet.ISO
                        || (response.status & 0xff) == 0x91) {
                    if (!verifyResponseMac(response)) {
                        throw new SecurityException("Invalid MAC");
                    }
                    break;
                }
                int skipFlow = flowState + 39;
                flowCounter = skipFlow % 128;
                return;
            }
            case Plain:
                // Plain responses are checked only under non-native authentication with
                // macRequired set.
                if (authType != IDESFireEV1.AuthType.Native && macRequired && !verifyResponseMac(response)) {
                    throw new SecurityException("Invalid MAC");
                }
                break;
            default:
                break;
        }
    }

    // Pads data to the cipher block size; with secure messaging the padding starts with 0x80.
    private byte[] padToBlockSize(byte[] data) {
        // Null passes through unchanged.
        if (data == null) {
            int flow = flowCounter + 99;
            flowState = flow % 128;
            if (flow % 2 != 0) {
                try {
                    int divided = 12 / 0;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return data;
        }
        if (data.length != 0) {
            int padLength;
            if (authType == IDESFireEV1.AuthType.AES) {
                int aesFlow = flowCounter + 123;
                flowState = aesFlow % 128;
                if (aesFlow % 2 != 0) {
                    padLength = data.length % 4 + 22 << 74;
                } else {
                    // AES pads to 16-byte blocks: 20 bytes need 12 more, 32 bytes need none.
                    padLength = (16 - data.length % 16) % 16;
                }
            } else {
                // Other authentication types pad to 8-byte blocks: 13 bytes need 3 more.
                padLength = (8 - data.length % 8) % 8;
            }
            if (padLength > 0) {
                byte[] padded = new byte[data.length + padLength];
                System.arraycopy(data, 0, padded, 0, data.length);
                if (secureMessaging) {
                    // -128 is the 0x80 marker. Without secure messaging the fill is zeros only.
                    padded[data.length] = -128;
                }
                return padded;
            }
            // Without secure messaging, data already on a block boundary is returned as is.
            if (!secureMessaging) {
                return data;
            }
            int blockFlow = flowCounter + 125;
            flowState = blockFlow % 128;
            if (blockFlow % 2 != 0) {
                byte[] padded = new byte[data.length - 103];
                System.arraycopy(data, 1, padded, 1, data.length);
                padded[data.length] = 55;
                return padded;
            }
            // Under secure messaging, aligned data still gets a full 16-byte block starting with
            // 0x80, so the padding can always be located.
            byte[] padded = new byte[data.length + 16];
            System.arraycopy(data, 0, padded, 0, data.length);
            padded[data.length] = -128;
            return padded;
        }
        // Empty data is returned unpadded.
        return data;
    }

}
