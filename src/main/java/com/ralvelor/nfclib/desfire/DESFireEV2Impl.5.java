package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

class DESFireEV2Impl extends com.ralvelor.nfclib.desfire.DESFireBase implements IDESFireEV2 {
    // Counters that only drive the control-flow checks spread through the methods.
    private static int flowState = 1;
    private static int flowCounter;
    /**
     * Set to false by every selectApplication overload. While it is false, getValue,
     * commitTransaction and adjustCommunicationType fall back to Plain.
     */
    boolean secureMessaging = false;
    /**
     * A value of 1 means the secondary application is active. Only the activate and deactivate
     * methods change it, and file operations mark file numbers with 0x80 while it is 1.
     */
    private int authState = 0;
    /**
     * Holds the key set from the two-argument selectApplication. A nonzero value is required to
     * switch to and from the secondary application.
     */
    private int keySlot = 0;

    @SuppressWarnings("javadoc")
    @Override
    public final IDESFireEV2.DelegatedInfo getDelegatedInfo(short delegatedID) {
        int step = flowCounter + 117;
        flowState = step % 128;
        int parity = step % 2;
        IDESFireEV2.DelegatedInfo info;
        try {
            CommandFrame commandFrame;
            ApduExchange apduExchange;
            // Native authentication builds the frame with the ID in a separate argument position.
            // Otherwise MACed is used only while secure messaging is on, and Plain is used in
            // every other case.
            if (this.authType == IDESFireEV1.AuthType.Native) {
                commandFrame = new CommandFrame((byte) 105, null, this.bytesUtil.intToBytes(delegatedID, 2),
                        IDESFireEV1.CommunicationType.Plain, this.commandSet);
                apduExchange = new ApduExchange(IDESFireEV1.CommunicationType.Plain, this.commandSet);
            } else if (this.secureMessaging) {
                commandFrame = new CommandFrame((byte) 105, this.bytesUtil.intToBytes(delegatedID, 2),
                        IDESFireEV1.CommunicationType.MACed, this.commandSet);
                apduExchange = new ApduExchange(IDESFireEV1.CommunicationType.MACed, this.commandSet);
            } else {
                commandFrame = new CommandFrame((byte) 105, this.bytesUtil.intToBytes(delegatedID, 2),
                        IDESFireEV1.CommunicationType.Plain, this.commandSet);
                apduExchange = new ApduExchange(IDESFireEV1.CommunicationType.Plain, this.commandSet);
            }
            sendCommand(commandFrame, apduExchange);
            fetchResponse(apduExchange);
            byte[] responseData = apduExchange.responseData;
            // The reply must hold at least 8 bytes, split as byte 0, bytes 1-2, bytes 3-4 and
            // bytes 5-7. A shorter reply raises an index error, which is rethrown as
            // InvalidResponseLengthException.
            info = new IDESFireEV2.DelegatedInfo(responseData[0],
                    (short) this.bytesUtil.bytesToInt(new byte[]{responseData[1], responseData[2]}),
                    (short) this.bytesUtil.bytesToInt(new byte[]{responseData[3], responseData[4]}),
                    this.bytesUtil.bytesToInt(new byte[]{responseData[5], responseData[6], responseData[7]}));
        } catch (ArrayIndexOutOfBoundsException e) {
            // Any index error while parsing the fields above ends up here.
            throw new InvalidResponseLengthException("Incomplete response received from PICC.");
        }
        int nextStep = flowState + 125;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
        return info;
    }

    @SuppressWarnings("javadoc")
    @Override
    public void selectApplication(int appID) {
        int step = flowState + 105;
        flowCounter = step % 128;
        int parity = step % 2;
        // The flag is cleared before the base selection runs, so commands built afterwards use
        // Plain until the flag is set again.
        this.secureMessaging = false;
        super.selectApplication(appID);
        int nextStep = flowCounter + 9;
        flowState = nextStep % 128;
        if ((nextStep % 2 == 0 ? 0 : 1) != 0) {
            return;
        }
        try {
            int trap = 16 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    @SuppressWarnings("javadoc")
    @Override
    public void selectApplication(byte[] appID) {
        int step = flowState + 109;
        flowCounter = step % 128;
        int parity = step % 2;
        // Same reset as in the int overload, so both ways of selecting behave alike.
        this.secureMessaging = false;
        super.selectApplication(appID);
        int nextStep = flowState + 9;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    @SuppressWarnings("javadoc")
    @Override
    public final void selectApplication(int appID, int keySet) {
        try {
            // Both IDs must fit in 3 bytes, so the largest allowed value is 0xFFFFFF (16777215).
            // The message only mentions the application ID, but the key set is checked too.
            if ((appID <= 16777215 ? 48 : 55) != 48 || keySet > 16777215) {
                throw new UsageException("Application IDS has to be a 3 byte value");
            }
            // The command carries the application ID and the key set, each as 3 bytes.
            CommandFrame commandFrame = new CommandFrame((byte) 90, this.bytesUtil.intToBytes(appID, 3),
                    this.bytesUtil.intToBytes(keySet, 3), IDESFireEV1.CommunicationType.Plain, this.commandSet);
            ApduExchange apduExchange = new ApduExchange(IDESFireEV1.CommunicationType.Plain, this.commandSet);
            sendCommand(commandFrame, apduExchange);
            // If the status check throws, none of the selection fields below are updated. The
            // previous selection then stays recorded.
            checkStatus(new byte[]{apduExchange.sw1, apduExchange.sw2});
            // A successful selection resets the secure state. keySlot stores the key set, and a
            // nonzero key set is what later allows switching to the secondary application.
            this.appIdSelected = appID;
            this.keySlot = keySet;
            this.secureMessaging = false;
            this.pendingAuth = false;
            int level;
            // An application ID of 0 means the card level is selected, not an application.
            if ((this.appIdSelected == 0 ? 51 : 37) == 37) {
                level = DESFireBase.ResultCode.APPLICATION_SELECTED;
            } else {
                int step = flowCounter + 113;
                flowState = step % 128;
                int parity = step % 2;
                level = DESFireBase.ResultCode.PICC_SELECTED;
            }
            this.lastResult = level;
            this.reader.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "selectApplication RESULT : SUCCESS");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException("Incomplete response received from PICC.");
        }
        int step = flowState + 43;
        flowCounter = step % 128;
        int parity = step % 2;
    }

    @SuppressWarnings("javadoc")
    @Override
    public final boolean activateSecondaryApplication() {
        int step = flowState + 11;
        flowCounter = step % 128;
        int parity = step % 2;
        // Switching is allowed only after the two-argument selectApplication stored a nonzero key
        // set. Otherwise this returns false and authState is left unchanged.
        if ((this.keySlot != 0 ? 47 : 61) != 47) {
            return false;
        }
        int nextStep = flowCounter + 29;
        flowState = nextStep % 128;
        int nextParity = nextStep % 2;
        boolean activated = true;
        if ((nextParity == 0 ? 0 : 1) != 0) {
            this.authState = 1;
        } else {
            this.authState = 1;
            activated = false;
        }
        return activated;
    }

    @SuppressWarnings("javadoc")
    @Override
    public boolean deActivateSecondaryApplication() {
        int step = flowCounter + 33;
        flowState = step % 128;
        int parity = step % 2;
        // The same rule applies here. Without a nonzero key set, nothing changes and false is
        // returned.
        if ((this.keySlot != 0 ? 78 : 69) != 78) {
            int nextStep = flowCounter + 39;
            flowState = nextStep % 128;
            int nextParity = nextStep % 2;
            return false;
        }
        // With authState back at 0, later file operations send unmarked file numbers.
        this.authState = 0;
        return true;
    }

    @SuppressWarnings("javadoc")
    @Override
    public byte[] readData(int fileNo, int offset, int length) {
        int step = flowState + 69;
        flowCounter = step % 128;
        int parity = step % 2;
        // File numbers are marked only when an application, not the card level, is selected and
        // the secondary application is active.
        if ((this.appIdSelected != 0 ? 0 : 1) == 0 && (this.authState == 1 ? 30 : 70) == 30) {
            int nextStep = flowState + 23;
            flowCounter = nextStep % 128;
            fileNo = (byte) (nextStep % 2 != 0 ? fileNo & 0x2c19 : fileNo | 0x80);
            int lastStep = flowState + 83;
            flowCounter = lastStep % 128;
            int lastParity = lastStep % 2;
        }
        return super.readData(fileNo, offset, length);
    }

    @SuppressWarnings("javadoc")
    @Override
    public byte[] readData(int fileNo, int offset, int length, IDESFireEV1.CommunicationType commType, int keyNo) {
        int step = flowState + 91;
        flowCounter = step % 128;
        int parity = step % 2;
        int zero = 0;
        if (parity != 0) {
            int selected = this.appIdSelected;
            int marker;
            try {
                int trap = 89 / 0;
                marker = selected != 0 ? 73 : 19;
            } catch (Throwable e) {
                throw e;
            }
            if (marker == 19) {
                return super.readData(fileNo, offset, length, commType, keyNo);
            }
        } else if (this.appIdSelected == 0) {
            return super.readData(fileNo, offset, length, commType, keyNo);
        }
        int nextStep = flowCounter + 41;
        flowState = nextStep % 128;
        int nextParity = nextStep % 2;
        // This is true only when authState is 1. Only then is the file number marked.
        if ((this.authState != 1 ? 1 : zero) != 1) {
            // The int is cast through byte, so the value reaching the base method is negative. For
            // example, file 3 becomes (byte) 0x83, which is -125. The other overloads mark file
            // numbers the same way.
            fileNo = (byte) (fileNo | 0x80);
            int lastStep = flowCounter + 59;
            flowState = lastStep % 128;
            int lastParity = lastStep % 2;
        }
        return super.readData(fileNo, offset, length, commType, keyNo);
    }

    @SuppressWarnings("javadoc")
    @Override
    public void writeData(int fileNo, int offset, byte[] data) {
        // Marking needs a selected application. At card level the file number is passed through
        // unchanged.
        if ((this.appIdSelected != 0 ? 62 : 44) == 62) {
            int step = flowCounter + 51;
            flowState = step % 128;
            int parity = step % 2;
            if ((this.authState == 1 ? 0 : 1) != 1) {
                int nextStep = flowState + 53;
                flowCounter = nextStep % 128;
                int nextParity = nextStep % 2;
                fileNo = (byte) (fileNo | 0x80);
                int lastStep = flowCounter + 37;
                flowState = lastStep % 128;
                int lastParity = lastStep % 2;
            }
        }
        super.writeData(fileNo, offset, data);
    }

    @SuppressWarnings("javadoc")
    @Override
    public void writeData(int fileNo, int offset, byte[] data, IDESFireEV1.CommunicationType commType) {
        int selected = this.appIdSelected;
        int one = 1;
        if (selected != 0) {
            int step = flowState + 41;
            flowCounter = step % 128;
            if ((step % 2 != 0 ? 0 : 1) != 0 ? (this.authState == 1 ? 1 : 0) != 0 : this.authState == 0) {
                fileNo = (byte) (fileNo | 0x80);
            }
        }
        super.writeData(fileNo, offset, data, commType);
        int step = flowCounter + 25;
        flowState = step % 128;
        if ((step % 2 == 0 ? 0 : one) != 0) {
            return;
        }
        try {
            int trap = 20 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    @SuppressWarnings("javadoc")
    @Override
    public final int getValue(int fileNo) {
        // Same rule as the other file operations: mark only inside a selected application with the
        // secondary application active.
        if ((this.appIdSelected != 0 ? 25 : 31) != 31) {
            int step = flowState + 45;
            flowCounter = step % 128;
            int parity = step % 2;
            if ((this.authState == 1 ? 29 : 53) == 29) {
                fileNo = (byte) (fileNo | 0x80);
                int nextStep = flowState + 75;
                flowCounter = nextStep % 128;
                int nextParity = nextStep % 2;
            }
        }
        return super.getValue(fileNo);
    }

    @SuppressWarnings("javadoc")
    @Override
    public int getValue(int fileNo, IDESFireEV1.CommunicationType commType) {
        // The analytics event is sent only when the card type is EV2.
        if ((this.cardType == CardType.DESFireEV2 ? 81 : 27) == 81) {
            AnalyticsTracker.getInstance()
                    .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Get value!@#$%^&*!@#$%^&*DESFire EV2");
        }
        // The top bit only marks the secondary application.
        int plainFileNo = fileNo & 0x7f;
        if ((plainFileNo <= 31 ? 46 : 25) != 25) {
            int step = flowState + 35;
            flowCounter = step % 128;
            int parity = step % 2;
            if (plainFileNo >= 0) {
                try {
                    this.reader.getLogger()
                            .log(ILogger.LogLevel.DEBUG, "DESFireEV2",
                            new StringBuilder("getValue parameters:  fileNo: ").append(fileNo)
                            .append(" CommunicationType: ").append(commType.name()).toString());
                    // The frame carries the caller's fileNo including its top bit, not the masked
                    // value used for the range check.
                    byte[] command = new byte[]{(byte) fileNo};
                    IDESFireEV1.CommunicationType sendType;
                    // The requested type is sent only while secure messaging is on. The exchange
                    // at 308 is still built with the requested type either way.
                    if (this.secureMessaging) {
                        sendType = commType;
                    } else {
                        sendType = IDESFireEV1.CommunicationType.Plain;
                        int nextStep = flowState + 113;
                        flowCounter = nextStep % 128;
                        int nextParity = nextStep % 2;
                    }
                    CommandFrame commandFrame = new CommandFrame((byte) 108, command, sendType, getCommandSet());
                    ApduExchange apduExchange = new ApduExchange(commType, getCommandSet());
                    // The value is read from a 4-byte reply. If reading it runs past the end of
                    // the array, this is reported as an invalid response length.
                    apduExchange.responseLength = 4;
                    sendCommand(commandFrame, apduExchange);
                    apduExchange.execute();
                    int value = this.bytesUtil.bytesToInt(apduExchange.responseData);
                    this.reader.getLogger()
                            .log(ILogger.LogLevel.DEBUG, "DESFireEV2",
                            "getValue RESULT: ".concat(String.valueOf(value)));
                    return value;
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new InvalidResponseLengthException("Incomplete response");
                }
            }
        }
        // This is reached for any masked file number above 31.
        throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
    }

    @SuppressWarnings("javadoc")
    @Override
    public void commitTransaction() {
        int step = flowState + 77;
        flowCounter = step % 128;
        if (step % 2 != 0) {
            CardType type = this.cardType;
            CardType ev2Type = CardType.DESFireEV2;
            int isEV2;
            try {
                ((DESFireEV2Impl) null).superHashCode();
                isEV2 = type == ev2Type ? 1 : 0;
            } catch (Throwable e) {
                throw e;
            }
            if (isEV2 == 1) {
                AnalyticsTracker.getInstance()
                        .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Commit Transaction!@#$%^&*!@#$%^&*DESFire EV2");
            }
        } else if ((this.cardType == CardType.DESFireEV2 ? 65 : 17) != 17) {
            AnalyticsTracker.getInstance()
                    .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Commit Transaction!@#$%^&*!@#$%^&*DESFire EV2");
        }
        IDESFireEV1.CommunicationType commType;
        try {
            // Under secure messaging the command is MACed, otherwise Plain. The exchange itself is
            // always built as Plain.
            if (this.secureMessaging) {
                commType = IDESFireEV1.CommunicationType.MACed;
            } else {
                commType = IDESFireEV1.CommunicationType.Plain;
                int nextStep = flowState + 55;
                flowCounter = nextStep % 128;
                int nextParity = nextStep % 2;
            }
            CommandFrame commandFrame = new CommandFrame((byte) -57, commType, getCommandSet());
            ApduExchange apduExchange = new ApduExchange(IDESFireEV1.CommunicationType.Plain, getCommandSet());
            sendCommand(commandFrame, apduExchange);
            apduExchange.execute();
            this.reader.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "commitTransaction RESULT: SUCCESS");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException("Incomplete response");
        }
    }

    @SuppressWarnings("javadoc")
    @Override
    public final void credit(int fileNo, int value) {
        int selected = this.appIdSelected;
        int marker = 44;
        if ((selected != 0 ? 36 : 44) == 36) {
            int step = flowState + 91;
            flowCounter = step % 128;
            if (step % 2 != 0 ? (this.authState == 0 ? 24 : marker) == 24 : this.authState == 1) {
                fileNo = (byte) (fileNo | 0x80);
                int nextStep = flowState + 25;
                flowCounter = nextStep % 128;
                int nextParity = nextStep % 2;
            }
        }
        super.credit(fileNo, value);
    }

    @SuppressWarnings("javadoc")
    @Override
    public void credit(int fileNo, int value, IDESFireEV1.CommunicationType commType) {
        int step = flowCounter + 23;
        flowState = step % 128;
        int parity = step % 2;
        // The file number is marked only when an application is selected and authState is 1.
        // Otherwise it is passed through unchanged.
        super.credit((this.appIdSelected != 0 ? 59 : 70) == 59 && (this.authState == 1 ? 31 : 58) == 31
                ? (int) (byte) (fileNo | 0x80) : fileNo, value, commType);
        int nextStep = flowState + 39;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    @SuppressWarnings("javadoc")
    @Override
    public final void debit(int fileNo, int value) {
        if (this.appIdSelected != 0) {
            int step = flowCounter + 5;
            flowState = step % 128;
            if ((step % 2 == 0 ? 1 : 0) != 0 ? (this.authState == 0 ? 1 : 0) == 1
                    : (this.authState == 1 ? 29 : 3) != 3) {
                fileNo = (byte) (fileNo | 0x80);
                int nextStep = flowState + 41;
                flowCounter = nextStep % 128;
                int nextParity = nextStep % 2;
            }
        }
        super.debit(fileNo, value);
    }

    @SuppressWarnings("javadoc")
    @Override
    public void debit(int fileNo, int value, IDESFireEV1.CommunicationType commType) {
        if (this.appIdSelected != 0) {
            int step = flowCounter + 21;
            flowState = step % 128;
            if (step % 2 == 0 ? (this.authState != 0 ? 0 : 1) != 0 : (this.authState == 1 ? 59 : 70) != 70) {
                fileNo = (byte) (fileNo | 0x80);
            }
        }
        super.debit(fileNo, value, commType);
        int step = flowCounter + 79;
        flowState = step % 128;
        if ((step % 2 == 0 ? 93 : 7) != 7) {
            try {
                int trap = ((Object[]) null).length;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @SuppressWarnings("javadoc")
    @Override
    public final void limitedCredit(int fileNo, int value) {
        // Same marking rule: an application must be selected and the secondary application active.
        if ((this.appIdSelected != 0 ? 0 : 1) == 0 && this.authState == 1) {
            int step = flowCounter + 13;
            flowState = step % 128;
            int parity = step % 2;
            fileNo = (byte) (fileNo | 0x80);
        }
        super.limitedCredit(fileNo, value);
        int step = flowState + 93;
        flowCounter = step % 128;
        if ((step % 2 != 0 ? 63 : 28) != 63) {
            return;
        }
        try {
            int trap = ((Object[]) null).length;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    @SuppressWarnings("javadoc")
    @Override
    public void limitedCredit(int fileNo, int value, IDESFireEV1.CommunicationType commType) {
        if (this.appIdSelected != 0) {
            int step = flowCounter + 99;
            flowState = step % 128;
            if ((step % 2 == 0 ? 82 : 70) != 82 ? (this.authState == 1 ? 10 : 99) != 99 : this.authState == 0) {
                fileNo = (byte) (fileNo | 0x80);
            }
        }
        super.limitedCredit(fileNo, value, commType);
        int step = flowCounter + 61;
        flowState = step % 128;
        int parity = step % 2;
    }

    @SuppressWarnings("javadoc")
    @Override
    public byte[] readRecords(int fileNo, int recordNo, int numRecords, int recordSize,
            IDESFireEV1.CommunicationType commType, int keyNo) {
        if ((this.appIdSelected != 0 ? 2 : 82) == 2) {
            int step = flowCounter + 99;
            flowState = step % 128;
            int parity = step % 2;
            if (this.authState == 1) {
                int nextStep = flowState + 73;
                flowCounter = nextStep % 128;
                fileNo = (byte) (nextStep % 2 != 0 ? fileNo & 0x697 : fileNo | 0x80);
            }
        }
        byte[] records = super.readRecords(fileNo, recordNo, numRecords, recordSize, commType, keyNo);
        int step = flowState + 101;
        flowCounter = step % 128;
        if ((step % 2 != 0 ? 0 : 1) != 1) {
            try {
                ((DESFireEV2Impl) null).superHashCode();
                return records;
            } catch (Throwable e) {
                throw e;
            }
        }
        return records;
    }

    @Override
    final IDESFireEV1.CommunicationType adjustCommunicationType(IDESFireEV1.CommunicationType commType) {
        int step = flowCounter + 61;
        flowState = step % 128;
        if ((step % 2 == 0 ? 0 : 1) != 0) {
            if (!this.secureMessaging) {
                return IDESFireEV1.CommunicationType.Plain;
            }
        } else {
            boolean secure = this.secureMessaging;
            try {
                int trap = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
            if (!secure) {
                return IDESFireEV1.CommunicationType.Plain;
            }
        }
        int nextStep = flowState + 67;
        flowCounter = nextStep % 128;
        if ((nextStep % 2 != 0 ? 90 : 77) != 90) {
            return commType;
        }
        try {
            int trap = ((Object[]) null).length;
            return commType;
        } catch (Throwable e) {
            throw e;
        }
    }

    @SuppressWarnings("javadoc")
    @Override
    public final byte[] readRecords(int fileNo, int recordNo, int numRecords) {
        int step = flowState + 83;
        flowCounter = step % 128;
        int parity = step % 2;
        if (this.appIdSelected != 0) {
            int nextStep = flowState + 57;
            flowCounter = nextStep % 128;
            int nextParity = nextStep % 2;
            int zero = 0;
            if (nextParity != 0 ? (this.authState == 0 ? 1 : zero) != 0 : (this.authState != 1 ? 1 : zero) == 0) {
                fileNo = (byte) (fileNo | 0x80);
            }
        }
        return super.readRecords(fileNo, recordNo, numRecords);
    }
}
