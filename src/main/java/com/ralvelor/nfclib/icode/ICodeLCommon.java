/*
 * Builds password, EAS and inventory-read commands and passes each one to the inherited
 * sendCommand as a command code, a protocol parameter and a payload. The password methods share
 * one layout: a one-byte identifier (0x10, 0x08 or 0x04) followed by the password bytes, under
 * code 0xB3 for set and 0xB4 for write, while 0xB5 (lock) sends only the identifier. The inventory
 * reads assemble an optional AFI byte, a mask length and the mask, followed by the first block and
 * the block count. Most methods log through the inherited modules logger before sending.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

abstract class ICodeLCommon extends ICodeBase implements ICodeExtension {
	public ICodeLCommon(CustomModules modules) {
		super( modules);
	}

	/**
	 * Payload is identifier 0x10 followed by the xorPassword bytes, so a four-byte password gives
	 * a five-byte payload; a null xorPassword throws NullPointerException at the length read.
	 */
	public void setPasswordEASAFI(
			final byte[] xorPassword) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"setPasswordEasAfi");
		final byte passOpCode = (byte) 0x10;
		final byte setPasswordCmdCode = (byte) 0xB3;
		final byte defaultProtocolParam = 0x20;
		byte tempPayload[] = new byte[xorPassword.length + 1];
		tempPayload[0] = passOpCode;
		System.arraycopy(xorPassword, 0, tempPayload, 1, xorPassword.length);
		sendCommand(setPasswordCmdCode, defaultProtocolParam, tempPayload);
	}

	/**
	 * Same frame as setPasswordEASAFI, but with identifier 0x08 in the first payload byte.
	 */
	public void setPasswordDestroy(
			final byte[] xorPassword) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"setPasswordDestroy");
		final byte passOpCode = 0x08;
		final byte setPasswordCmdCode = (byte) 0xB3;
		final byte defaultProtocolParam = 0x20;
		byte tempPayload[] = new byte[xorPassword.length + 1];
		tempPayload[0] = passOpCode;
		System.arraycopy(xorPassword, 0, tempPayload, 1, xorPassword.length);
		sendCommand(setPasswordCmdCode, defaultProtocolParam, tempPayload);
	}

	/**
	 * Same frame as setPasswordEASAFI, but with identifier 0x04 in the first payload byte.
	 */
	public void setPasswordPrivacy(
			final byte[] xorPassword) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"setPasswordPrivacy");
		final byte passOpCode = 0x04;
		final byte setPasswordCmdCode = (byte) 0xB3;
		final byte defaultProtocolParam = 0x20;
		byte tempPayload[] = new byte[xorPassword.length + 1];
		tempPayload[0] = passOpCode;
		System.arraycopy(xorPassword, 0, tempPayload, 1, xorPassword.length);
		sendCommand(setPasswordCmdCode, defaultProtocolParam, tempPayload);
	}

	/**
	 * Same layout as the set variants, but under command code 0xB4; the password bytes follow
	 * identifier 0x10 unchanged.
	 */
	public void writePasswordEASAFI(final byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"writePasswordEasAfi");
		final byte passOpCode = 0x10;
		final byte writePasswordCmdCode = (byte) 0xB4;
		final byte defaultProtocolParam = 0x20;
		byte tempPayload[] = new byte[password.length + 1];
		tempPayload[0] = passOpCode;
		System.arraycopy(password, 0, tempPayload, 1, password.length);
		sendCommand(writePasswordCmdCode, defaultProtocolParam, tempPayload);
	}

	/**
	 * Write frame under 0xB4 with identifier 0x08.
	 */
	public void writePasswordDestroy(
			final byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"writePasswordDestroy");
		final byte passOpCode = 0x08;
		final byte writePasswordCmdCode = (byte) 0xB4;
		final byte defaultProtocolParam = 0x20;
		byte tempPayload[] = new byte[password.length + 1];
		tempPayload[0] = passOpCode;
		System.arraycopy(password, 0, tempPayload, 1, password.length);
		sendCommand(writePasswordCmdCode, defaultProtocolParam, tempPayload);
	}

	/**
	 * Write frame under 0xB4 with identifier 0x04.
	 */
	public void writePasswordPrivacy(final byte[] password) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"writePasswordPrivacy");
		final byte passOpCode = 0x04;
		final byte writePasswordCmdCode = (byte) 0xB4;
		final byte defaultProtocolParam = 0x20;
		byte tempPayload[] = new byte[password.length + 1];
		tempPayload[0] = passOpCode;
		System.arraycopy(password, 0, tempPayload, 1, password.length);
		sendCommand(writePasswordCmdCode, defaultProtocolParam, tempPayload);
	}

	/**
	 * Lock sends a one-byte payload holding only identifier 0x10, with no password bytes.
	 */
	public void lockPasswordEASAFI() {
		final byte passOperationCode = 0x10;
		final byte lockPasswordCmdCode = (byte) 0xB5;
		final byte protocolParam = 0x20;
		final byte payload[] = new byte[1];
		payload[0] = passOperationCode;
		sendCommand(lockPasswordCmdCode, protocolParam, payload);
	}

	/**
	 * Lock frame under 0xB5 with identifier 0x08.
	 */
	public void lockPasswordDestroy() {
		final byte passOperationCode = 0x08;
		final byte lockPasswordCmdCode = (byte) 0xB5;
		final byte protocolParam = 0x20;
		final byte payload[] = new byte[1];
		payload[0] = passOperationCode;
		sendCommand(lockPasswordCmdCode, protocolParam, payload);
	}

	/**
	 * Lock frame under 0xB5 with identifier 0x04.
	 */
	public void lockPasswordPrivacy() {
		final byte passOperationCode = 0x04;
		final byte lockPasswordCmdCode = (byte) 0xB5;
		final byte protocolParam = 0x20;
		final byte payload[] = new byte[1];
		payload[0] = passOperationCode;
		sendCommand(lockPasswordCmdCode, protocolParam, payload);
	}

	/**
	 * easData is sent as the whole payload under 0xA7, and whatever sendCommand returns is passed
	 * back.
	 */
	public byte[] writeEASId(final byte[] easData) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"writeEasId easId: " + CustomModules.getUtility().dumpBytes(easData));
		final byte cmdId = (byte) 0xA7;
		final byte protocolParam = 0x20;
		return sendCommand(cmdId, protocolParam, easData);
	}

	public byte[] inventoryPageRead(final byte flags, final byte afi,
			final byte firstBlockNo, final byte noOfBlocks, final byte maskLength,
			final byte[] maskValue) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"inventoryPageRead flags: " + flags + "afi: " + afi + "firstBlockNo: " + firstBlockNo + "noOfBlocks: " + noOfBlocks + "masklength: " + maskLength + "maskValue: " + CustomModules.getUtility().dumpBytes(maskValue));
		final byte commandCode = (byte) 0xB0;
		// Bit 0x04 is always set in the request flags, whatever the caller passed.
		byte reqFlags = (byte) (flags | 0x04);
		byte tempPayload[] = null;

		// AFI byte precedes the mask when the AFI flag is set
		boolean afiFlag = (flags & 0x10) != 0 ? true : false;

		// A null maskValue counts as length zero, so the buffer still has room for the mask length
		// byte.
		final int maskValueLength = (maskValue == null) ? 0 : maskValue.length;
		if (afiFlag) {
			// With the AFI flag the buffer holds AFI, mask length and mask; without it, only mask
			// length and mask.
			tempPayload = new byte[2 + maskValueLength];
			tempPayload[0] = afi;
		} else {
			tempPayload = new byte[1 + maskValueLength];
		}

		int i = 0;
		if (afiFlag) {
			i = 1;
		}

		// Only a positive maskLength writes the length byte and copies the mask; otherwise that
		// slot stays 0.
		if (maskLength > 0) {
			tempPayload[i] = maskLength;
			System.arraycopy(maskValue, 0, tempPayload, i + 1,
					maskValueLength);
		}

		// Example: flags 0x10, afi 0x05, maskLength 8 and mask {0xAB} give tempPayload 05 08 AB,
		// which is then passed to append with firstBlockNo and noOfBlocks.
		byte payload[] = CustomModules.getUtility().append(new byte[][] { tempPayload, new byte[] {
				firstBlockNo, noOfBlocks } });

		return sendCommand(commandCode, reqFlags, payload);
	}

	/**
	 * Builds the same payload as inventoryPageRead and forces the same 0x04 flag bit; only the
	 * command code differs, 0xB1 instead of 0xB0.
	 */
	public byte[] fastInventoryPageRead(final byte flags, final byte afi,
			final byte firstBlockNo, final byte noOfBlocks, final byte maskLength,
			final byte[] maskValue) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon",
				"fastinventoryPageRead flags: " + flags + "afi: " + afi + "firstBlockNo: " + firstBlockNo + "noOfBlocks: " + noOfBlocks + "masklength: " + maskLength + "maskValue: " + CustomModules.getUtility().dumpBytes(maskValue));
		final byte commandCode = (byte) 0xB1;
		byte reqFlags = (byte) (flags | 0x04);
		byte tempPayload[] = null;

		// AFI byte precedes the mask when the AFI flag is set
		boolean afiFlag = (flags & 0x10) != 0 ? true : false;

		final int maskValueLength = (maskValue == null) ? 0 : maskValue.length;
		if (afiFlag) {
			tempPayload = new byte[2 + maskValueLength];
			tempPayload[0] = afi;
		} else {
			tempPayload = new byte[1 + maskValueLength];
		}

		int i = 0;
		if (afiFlag) {
			i = 1;
		}

		if (maskLength > 0) {
			tempPayload[i] = maskLength;
			System.arraycopy(maskValue, 0, tempPayload, i + 1,
					maskValueLength);
		}

		byte payload[] = CustomModules.getUtility().append(new byte[][] { tempPayload, new byte[] {
				firstBlockNo, noOfBlocks } });

		return sendCommand(commandCode, reqFlags, payload);
	}

	public byte[] easAlarm(final byte flags, final byte easIdMaskLength,
			final byte[] maskValue) {

		// protocolParameter starts at 0, so the OR below amounts to assigning 0x20 | flags.
		byte commandCode = (byte) 0xA5, protocolParameter = 0, payload[];
		final byte outputFormat = 0x20;
		final int maskValueFlag = flags & 0x40;
		// Without bit 0x40, the payload stays empty and both mask arguments are ignored.
		payload = new byte[0];
		// Example: flags 0x40 gives protocol parameter 0x60.
		protocolParameter |= (byte) (outputFormat | flags);
		if (maskValueFlag != 0) {
			// With bit 0x40 set, the payload is the EAS ID mask length followed by the mask bytes.
			payload = CustomModules.getUtility().append(easIdMaskLength, maskValue);
		}
		return sendCommand(commandCode, protocolParameter, payload);
	}
}
