package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.desfire.DESFireFile.FileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.FileType;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommunicationType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

/**
 * EV2 layer over DESFireBase. It adds secure-messaging command classes, a file-number mode,
 * Transaction MAC file settings and the optional trailing block in GetFileSettings responses.
 */
class DESFireEV2Impl extends DESFireBase implements IDESFireEV2 {

    // Parity counters: oddCounter always holds an odd value, evenCounter an even one.
    private static int oddCounter = 1;
    private static int evenCounter = 0;
    boolean secureMessaging = false;
    private int fileNoMode = 0;

    /**
     * Result of parseCryptoBlock. payload is null and keyNumber is 0 when the response has no
     * block, or when its length does not match the block's count.
     */
    static final class BytePair {

        public final byte keyNumber;
        public final byte[] payload;

        BytePair(byte keyNumberIn, byte[] payloadIn) {
            keyNumber = keyNumberIn;
            payload = payloadIn;
        }
    }

    @Override
    final void writeFileSettings(byte[] fileNo, DESFireFile.FileSettings fileSettings) {

        // Both counters stay within 0..127, and parity holds because 128 is even.
        oddCounter = (65 + evenCounter) % 128;

        if (!(fileSettings.fileType == DESFireFile.FileType.TransactionMac)) {
            super.writeFileSettings(fileNo, fileSettings);

            evenCounter = (117 + oddCounter) % 128;
            return;
        } else {
            // Transaction MAC files accept only 0x0F as write access. Any other value is rejected
            // before anything is sent.
            if (fileSettings.writeAccess != 0x0F) {
                throw new UsageException("Write access for transaction mac file should be RFU ( i.e 0x0F.");
            }

            // The payload is the file-number bytes followed by the serialized settings.
            byte[] command_array = Arrays.copyOf(fileNo, fileNo.length);
            byte[] payload = byteUtil.append(new byte[][]{command_array,
                    DESFireFile.Ev2TransactionMacFileSettings.toByteArray(fileSettings)});

            // The payload's first 5 bytes are passed as the frame header and everything after them
            // as the enciphered part. The payload must therefore hold at least 5 bytes.
            byte[] command = Arrays.copyOfRange(payload, 5, payload.length);

            byte[] header = Arrays.copyOfRange(payload, 0, 5);
            CommandFrame frame = new CommandFrame((byte) 0xCE, header, command,
                    CommunicationType.Enciphered, commandSet);
            // The reply to 0xCE is read as plain, even though the command data was enciphered.
            ApduExchange exch = new ApduExchange(CommunicationType.Plain, commandSet);
            exchangeFrame(frame, exch);

            exch.finish();
        }

    }

    @Override
    public final void createFile(final int fileNo, final FileSettings fileSettings) {

        // Throws UsageException when no application is selected (selectedAppId 0). A response cut
        // short, which shows up as an array index error, is reported as
        // InvalidResponseLengthException.
        evenCounter = (17 + oddCounter) % 128;
        try {
            if (selectedAppId == 0x00) {
                throw new UsageException("Please Select the Application");
            }

            oddCounter = (89 + evenCounter) % 128;

            int fileNo1 = fileNo;
            if (fileNoMode == 0x01) {
                evenCounter = (53 + oddCounter) % 128;
                // In file-number mode 0x01, bit 7 is set and the result is narrowed to a byte. For
                // example, 5 becomes 0x85, which is held as -123 in the int.
                fileNo1 = (byte) (fileNo1 | 0x80);
            }

            super.createFile(fileNo1, fileSettings);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException("Incomplete response received from PICC.");
        }
    }

    @Override
    public final void createFile(final int fileNo, final byte[] isoFileID, final FileSettings fileSettings) {

        evenCounter = (39 + oddCounter) % 128;
        try {
            if (selectedAppId == 0x00) {
                throw new UsageException("Please Select the Application");
            }
            evenCounter = (17 + oddCounter) % 128;

            int fileNo1 = fileNo;
            if (fileNoMode == 0x01) {
                // Same bit-7 marking as the two-argument overload. The ISO file ID is passed
                // through unchanged.
                fileNo1 = (byte) (fileNo1 | 0x80);
            }

            super.createFile(fileNo1, isoFileID, fileSettings);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException("Incomplete response received from PICC.");
        }
    }

    @Override
    final CommunicationType getCommunicationType(byte command) {

        final CommunicationType type;
        oddCounter = (65 + evenCounter) % 128;

        // Without secure messaging, every command keeps the base classification.
        if (!secureMessaging) {
            return super.getCommunicationType(command);
        }

        if ((command == (byte) 0xC0)
                || (command == (byte) 0xC1)
                || (command == (byte) 0xDA)
                || (command == (byte) 0xDF)
                || (command == (byte) 0xF5)
                || (command == (byte) 0xFC)
                || (command == (byte) 0x45)) {
            return CommunicationType.MACed;

        }

        // Only 0x51 and 0xCE are enciphered here. The other listed commands are MACed, and
        // anything unlisted falls back to the base class.
        if ((command == (byte) 0x51) || (command == (byte) 0xCE)) {
            type = CommunicationType.Enciphered;

            evenCounter = (29 + oddCounter) % 128;

            return type;
        }

        if ((command == (byte) 0x64) || (command == (byte) 0x6A)
                || ((command == (byte) 0xCA)
                || (command == (byte) 0xCB)
                || (command == (byte) 0xCC)) || (command == (byte) 0xCD)) {
            return CommunicationType.MACed;
        }

        return super.getCommunicationType(command);
    }

    @Override
    public final FileSettings getFileSettings(int fileNo) {

        try {
            // The file number is only marked when an application is selected. At the PICC level it
            // is sent unchanged, whatever the mode.
            if (selectedAppId != 0x00) {
                oddCounter = (37 + evenCounter) % 128;
                if (fileNoMode == 0x01) {
                    evenCounter = (1 + oddCounter) % 128;
                    fileNo = (byte) (fileNo | 0x80);
                }
            }

            final byte[] fileNoBytes = new byte[]{(byte) fileNo};
            // The communication type is computed again for the exchange. Both calls pass 0xF5, so
            // they agree.
            CommandFrame commandFrame = new CommandFrame((byte) 0xF5, fileNoBytes, getCommunicationType((byte) 0xF5),
                    commandSet);
            ApduExchange exchangeStrategy = new ApduExchange(getCommunicationType((byte) 0xF5), commandSet);
            exchangeFrame(commandFrame, exchangeStrategy);
            byte[] response = exchangeStrategy.response;
            exchangeStrategy.finish();

            // Response layout: byte 0 is the file type and byte 1 the communication settings,
            // whose bit 7 flags a trailing block. Byte 2 holds read-write access in the high
            // nibble and change access in the low one. Byte 3 holds read access in the high nibble
            // and write access in the low one. For example, 0xE3 in byte 3 gives read 0xE and
            // write 0x3.
            FileType fileType = DESFireFile.FileType.get(response[0]);

            switch (fileType) {
                case Standard:
                case Backup:
                    // With bit 7 set, the block count sits at byte 7 and its entries start at byte
                    // 8, after the 3-byte file size at bytes 4..6.
                    if ((response[1] & 0x80) == 0x80) {
                        BytePair cryptoBlock = parseCryptoBlock(response, 8);
                        // Bit 7 is cleared in place so fromByte sees only the communication mode.
                        // This changes the caller's response array.
                        response[1] = (byte) (response[1] & 0x7F);
                        final CommunicationType communicationType = CommunicationType.fromByte(response[1]);
                        final byte readAccess = (byte) ((response[3] >> 4) & 0x0F);
                        final byte writeAccess = (byte) (response[3] & 0x0F);
                        final byte readWriteAccess = (byte) ((response[2] >> 4) & 0x0F);
                        final byte changeAccess = (byte) (response[2] & 0x0F);
                        final int fileSize = byteUtil.bytesToInt(Arrays.copyOfRange(response, 4, 7));
                        final byte keyNumber = cryptoBlock.keyNumber;
                        final byte[] isoFileID = cryptoBlock.payload;

                        if (fileType == DESFireFile.FileType.Standard) {
                            return new DESFireFile.StdDataFileSettings(communicationType, readAccess, writeAccess,
                                    readWriteAccess, changeAccess, fileSize, keyNumber, isoFileID);
                        }

                        return new DESFireFile.BackupDataFileSettings(communicationType, readAccess, writeAccess,
                                readWriteAccess, changeAccess, fileSize, keyNumber, isoFileID);
                    } else {
                        final CommunicationType communicationType = CommunicationType.fromByte(response[1]);
                        final byte readAccess = (byte) ((response[3] >> 4) & 0x0F);
                        final byte writeAccess = (byte) (response[3] & 0x0F);
                        final byte readWriteAccess = (byte) ((response[2] >> 4) & 0x0F);
                        final byte changeAccess = (byte) (response[2] & 0x0F);
                        final int fileSize = byteUtil.bytesToInt(Arrays.copyOfRange(response, 4, 7));

                        if (fileType == DESFireFile.FileType.Standard) {

                            return new DESFireFile.StdDataFileSettings(communicationType, readAccess, writeAccess,
                                    readWriteAccess, changeAccess, fileSize);
                        }

                        return new DESFireFile.BackupDataFileSettings(communicationType, readAccess, writeAccess,
                                readWriteAccess, changeAccess, fileSize);
                    }
                case Value:
                    // Value files carry three 4-byte fields at bytes 4..15 and flags at byte 16.
                    // The block count is at byte 17, with entries from byte 18.
                    if ((response[1] & 0x80) == 0x80) {
                        BytePair cryptoBlock = parseCryptoBlock(response, 18);
                        response[1] = (byte) (response[1] & 0x7F);
                        final CommunicationType communicationType = CommunicationType.fromByte(response[1]);
                        final byte readAccess = (byte) ((response[3] >> 4) & 0x0F);
                        final byte writeAccess = (byte) (response[3] & 0x0F);
                        final byte readWriteAccess = (byte) ((response[2] >> 4) & 0x0F);
                        final byte changeAccess = (byte) (response[2] & 0x0F);
                        final int lowerLimit = byteUtil.bytesToInt(Arrays.copyOfRange(response, 4, 8));
                        final int upperLimit = byteUtil.bytesToInt(Arrays.copyOfRange(response, 8, 12));
                        final int limitValue = byteUtil.bytesToInt(Arrays.copyOfRange(response, 12, 16));
                        // Bit 0 of byte 16 is limited credit and bit 1 is free get.
                        final boolean limitedCredit = (response[16] & 0x01) == 0x01;
                        final boolean freeGet = (((response[16] & 0x02) == 0x02) ? 'Z' : 'K') == 'Z';
                        final byte keyNumber = cryptoBlock.keyNumber;
                        final byte[] isoFileID = cryptoBlock.payload;

                        return new DESFireFile.ValueFileSettings(communicationType, readAccess, writeAccess,
                                readWriteAccess, changeAccess, lowerLimit, upperLimit, limitValue, limitedCredit, freeGet,
                                keyNumber, isoFileID);
                    } else {

                        final CommunicationType communicationType = CommunicationType.fromByte(response[1]);
                        final byte readAccess = (byte) ((response[3] >> 4) & 0x0F);
                        final byte writeAccess = (byte) (response[3] & 0x0F);
                        final byte readWriteAccess = (byte) ((response[2] >> 4) & 0x0F);
                        final byte changeAccess = (byte) (response[2] & 0x0F);
                        final int lowerLimit = byteUtil.bytesToInt(Arrays.copyOfRange(response, 4, 8));
                        final int upperLimit = byteUtil.bytesToInt(Arrays.copyOfRange(response, 8, 12));
                        final int limitValue = byteUtil.bytesToInt(Arrays.copyOfRange(response, 12, 16));
                        final boolean limitedCredit = (response[16] & 0x01) == 0x01;
                        // (78 + 17) == 95 is always true, so freeGet is set exactly when bit 1 of
                        // byte 16 is set.
                        final boolean freeGet = ((response[16] & 0x02) == 0x02) ? ((78 + 17) == 95) : false;

                        return new DESFireFile.ValueFileSettings(communicationType, readAccess, writeAccess,
                                readWriteAccess, changeAccess, lowerLimit, upperLimit, limitValue, limitedCredit, freeGet);
                    }
                case Cyclic:
                    // Record files carry three 3-byte fields at bytes 4..12. The block count is at
                    // byte 13, with entries from byte 14.
                    if ((response[1] & 0x80) == 0x80) {
                        BytePair cryptoBlock = parseCryptoBlock(response, 14);

                        response[1] = (byte) (response[1] & 0x7F);

                        final CommunicationType communicationType = CommunicationType.fromByte(response[1]);
                        final byte readAccess = (byte) ((response[3] >> 4) & 0x0F);
                        final byte writeAccess = (byte) (response[3] & 0x0F);
                        final byte readWriteAccess = (byte) ((response[2] >> 4) & 0x0F);
                        final byte changeAccess = (byte) (response[2] & 0x0F);
                        final int recordSize = byteUtil.bytesToInt(Arrays.copyOfRange(response, 4, 7));
                        final int maxNoOfRecords = byteUtil.bytesToInt(Arrays.copyOfRange(response, 7, 10));
                        final int currNoOfRecords = byteUtil.bytesToInt(Arrays.copyOfRange(response, 10, 13));
                        final byte keyNumber = cryptoBlock.keyNumber;
                        final byte[] isoFileID = cryptoBlock.payload;

                        return new DESFireFile.CyclicRecordFileSettings(communicationType, readAccess, writeAccess,
                                readWriteAccess, changeAccess, recordSize, maxNoOfRecords, currNoOfRecords, keyNumber,
                                isoFileID);
                    } else {

                        final CommunicationType communicationType = CommunicationType.fromByte(response[1]);
                        final byte readAccess = (byte) ((response[3] >> 4) & 0x0F);
                        final byte writeAccess = (byte) (response[3] & 0x0F);
                        final byte readWriteAccess = (byte) ((response[2] >> 4) & 0x0F);
                        final byte changeAccess = (byte) (response[2] & 0x0F);
                        final int recordSize = byteUtil.bytesToInt(Arrays.copyOfRange(response, 4, 7));
                        final int maxNoOfRecords = byteUtil.bytesToInt(Arrays.copyOfRange(response, 7, 10));
                        final int currNoOfRecords = byteUtil.bytesToInt(Arrays.copyOfRange(response, 10, 13));
                        return new DESFireFile.CyclicRecordFileSettings(communicationType, readAccess, writeAccess,
                                readWriteAccess, changeAccess, recordSize, maxNoOfRecords, currNoOfRecords);
                    }
                case Linear:
                    if ((response[1] & 0x80) == 0x80) {
                        BytePair cryptoBlock = parseCryptoBlock(response, 14);

                        response[1] = (byte) (response[1] & 0x7F);
                        final CommunicationType communicationType = CommunicationType.fromByte(response[1]);
                        final byte readAccess = (byte) ((response[3] >> 4) & 0x0F);
                        final byte writeAccess = (byte) (response[3] & 0x0F);
                        final byte readWriteAccess = (byte) ((response[2] >> 4) & 0x0F);
                        final byte changeAccess = (byte) (response[2] & 0x0F);
                        final int recordSize = byteUtil.bytesToInt(Arrays.copyOfRange(response, 4, 7));
                        final int maxNoOfRecords = byteUtil.bytesToInt(Arrays.copyOfRange(response, 7, 10));
                        final int currNoOfRecords = byteUtil.bytesToInt(Arrays.copyOfRange(response, 10, 13));
                        final byte keyNumber = cryptoBlock.keyNumber;
                        final byte[] isoFileID = cryptoBlock.payload;

                        return new DESFireFile.LinearRecordFileSettings(communicationType, readAccess, writeAccess,
                                readWriteAccess, changeAccess, recordSize, maxNoOfRecords, currNoOfRecords, keyNumber,
                                isoFileID);
                    } else {

                        final CommunicationType communicationType = CommunicationType.fromByte(response[1]);
                        final byte readAccess = (byte) ((response[3] >> 4) & 0x0F);
                        final byte writeAccess = (byte) (response[3] & 0x0F);
                        final byte readWriteAccess = (byte) ((response[2] >> 4) & 0x0F);
                        final byte changeAccess = (byte) (response[2] & 0x0F);
                        final int recordSize = byteUtil.bytesToInt(Arrays.copyOfRange(response, 4, 7));
                        final int maxNoOfRecords = byteUtil.bytesToInt(Arrays.copyOfRange(response, 7, 10));
                        final int currNoOfRecords = byteUtil.bytesToInt(Arrays.copyOfRange(response, 10, 13));
                        return new DESFireFile.LinearRecordFileSettings(communicationType, readAccess, writeAccess,
                                readWriteAccess, changeAccess, recordSize, maxNoOfRecords, currNoOfRecords);
                    }
                case TransactionMac:
                    final CommunicationType communicationType = CommunicationType.fromByte(response[1]);
                    final byte readAccess = (byte) ((response[3] >> 4) & 0x0F);
                    final byte writeAccess = (byte) (response[3] & 0x0F);
                    final byte readWriteAccess = (byte) ((response[2] >> 4) & 0x0F);
                    final byte changeAccess = (byte) (response[2] & 0x0F);
                    // Transaction MAC settings have no trailing block. Key option and key settings
                    // are read raw from bytes 4 and 5.
                    final byte keyOption = response[4];
                    final byte keySettings = response[5];

                    return new DESFireFile.Ev2TransactionMacFileSettings(communicationType, readAccess, writeAccess,
                            readWriteAccess, changeAccess, keyOption, keySettings);
                // Any other file type is rejected.
                default:
                    throw new UsageException("Invalid file type");

            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException("Incomplete response received from PICC.");
        }

    }

    /**
     * Reads the count byte at start - 1 and then count two-byte entries. The block is accepted
     * only when the response ends exactly after the entries. For example, start 8 with count 2
     * needs length 12, copies bytes 8..11 and sets keyNumber to 2.
     */
    private static BytePair parseCryptoBlock(byte[] response, int start) {
        byte keyNumber = 0;
        byte[] isoFileID = null;
        // This check guards the read of response[start - 1]. A count of 0 leaves the defaults.
        boolean validResponse = response.length >= start;

        if (validResponse && response[start - 1] != 0x00) {

            final byte entryCount = response[start - 1];
            // The count is a signed byte, so 0x80 and above shift to a negative size and the
            // length test fails.
            if (response.length == (start + (entryCount << 1))) {
                isoFileID = Arrays.copyOfRange(response, start, start + (entryCount << 1));
                keyNumber = entryCount;

            }
        }
        return new BytePair(keyNumber, isoFileID);
    }

    @Override
    final CommunicationType getCommunicationType(final FileSettings fileSettings, final byte command) {
        final CommunicationType type;

        evenCounter = (27 + oddCounter) % 128;
        // The commands 0x8B, 0x8D, 0xAB and 0xAD take the base type of 0x3B, 0x3D, 0xBB and 0xBD
        // respectively.
        switch (command) {
            case (byte) 0x8B:
                type = super.getCommunicationType(fileSettings, (byte) 0x3B);
                break;
            case (byte) 0x8D:
                type = super.getCommunicationType(fileSettings, (byte) 0x3D);
                break;
            case (byte) 0xAB:
                type = super.getCommunicationType(fileSettings, (byte) 0xBB);
                break;
            case (byte) 0xAD:
                type = super.getCommunicationType(fileSettings, (byte) 0xBD);
                break;
            // For 0xBA, 0xC8 and 0xDB, access flags 0x0E mean plain transfer. Otherwise the file's
            // own communication type applies. Both useAltPath branches give the same result.
            case (byte) 0xBA:
            case (byte) 0xC8:
            case (byte) 0xDB:
                if (this.useAltPath) {
                    oddCounter = (5 + evenCounter) % 128;
                    if (fileSettings.accessFlags == 0x0E) {
                        evenCounter = (101 + oddCounter) % 128;
                        type = CommunicationType.Plain;
                        break;
                    }
                } else if (fileSettings.accessFlags == 0x0E) {
                    type = CommunicationType.Plain;
                    break;
                }
                type = fileSettings.communicationType;
                break;
            default:

                type = super.getCommunicationType(fileSettings, command);
                break;

        }

        return type;
    }

}
