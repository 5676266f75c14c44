package com.ralvelor.nfclib.desfire;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * Implements MIFARE DESFire EV2 operations.
 */
class DESFireEV2Impl extends DESFireBase implements IDESFireEV2 {

	private static int controlFlowCounterA = 1;
	private static int controlFlowCounterB;

	// ---- EV2 session state ----
	boolean secureMessaging = false;
	private int authState = 0;
	private byte[] sessionIv = null;
	private int commandCounter = 0;
	private byte[] commandIv = null;
	private byte[] pendingData = null;

	private boolean ev2Mode = false;

	@Override
	public byte getKeyVersionFromKeySet(byte keyNumber, byte keySet) {
		// Only the low 7 bits of the key set are sent.
		byte ccKeyNumberParam = (byte) (keySet & (byte) 0x7F);
		byte[] logicCommand;
		// At PICC level both parameters are ignored and a single 0 byte is sent.
		if (applicationSelected == 0) {
			logicCommand = new byte[]{0};
		} else {
			if ((keyNumber) < 0 || keyNumber > 14) {
				throw new UsageException("Key number [keyNumber] should to be in between 0 and 14.");
			}
			// Bit 0x80 is added only when authState is 1; bit 0x40 is always added.
			if (authState == 1) {
				keyNumber |= 0x80;
			}
			keyNumber |= 0x40;
			logicCommand = new byte[]{ keyNumber, ccKeyNumberParam};
		}

		// This logs keyNumber after its flag bits were set.
		reader.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2","getKeyVersionFromKeySet parameters: keyNumber: "+keyNumber);
		try {
			CommandFrame cf = new CommandFrame((byte) 0x64, logicCommand,
					IDESFireEV1.CommunicationType.Plain, getCommandSet());
			ApduExchange apdu = new ApduExchange(IDESFireEV1.CommunicationType.MACed, getCommandSet());

			exchange(cf, apdu);
			apdu.finish();

			byte[] response = apdu.response;
			reader.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2","getKeyVersionFromKeySet RESULT:" + utility.byteToHexString(response));
			// An empty response throws ArrayIndexOutOfBoundsException, reported below as an
			// incomplete response.
			return response[0];
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}

	@Override
	public byte[] getAllKeySetVersion() {
		if (applicationSelected == 0) {
				throw new UsageException("Paramete error: This API cannot be used for PICC level");
		}
		try {
			CommandFrame cf = new CommandFrame((byte) 0x64, new byte[]{(byte)0x40, (byte)0x80},
					IDESFireEV1.CommunicationType.Plain, getCommandSet());
			ApduExchange apdu = new ApduExchange(IDESFireEV1.CommunicationType.MACed, getCommandSet());

			exchange(cf, apdu);
			apdu.finish();

			byte[] response = apdu.response;
			reader.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2","getAllKeySetVersion RESULT:" + utility.byteToHexString(response));
			return response;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}

	@Override
	public void changeMISMARTKey(int mismartKeyNumber, KeyType keyType, byte[] currentKey, byte[] newKey, byte keyVersion) {

		// Only key numbers 16 to 18 are accepted.
		boolean isValidMismartKeyNumber = 16 == mismartKeyNumber ||
				17 == mismartKeyNumber ||
				18 == mismartKeyNumber;

		if (! isValidMismartKeyNumber) {
			throw new UsageException("Provided key number is not a MISMART key.");
		}
		changePICCKeys(mismartKeyNumber, keyType, currentKey, newKey, keyVersion);
	}

	@Override
	public void changeVCKey(int vcKeyNumber, byte[] currentKey, byte[] newKey, byte keyVersion) {

		// Only key numbers 32 to 35 are accepted, always as AES128.
		boolean isValidVCKeyNumber = 32 == vcKeyNumber ||
				33 == vcKeyNumber ||
				34 == vcKeyNumber ||
				35 == vcKeyNumber;
		if (! isValidVCKeyNumber) {
			throw new UsageException("Provided key number is not a VC key.");
		}
		changePICCKeys(vcKeyNumber, KeyType.AES128, currentKey, newKey, keyVersion);
	}


	// this is a special case as its using ISO 7816 protocol of select
	@Override
	public byte[] selectVirtualCard(byte[] vcSelectName, IKeyData vcSelectEncKey, IKeyData vcSelectMacKey){

		// Uses ISO SELECT and ISO commands directly, so only ISO command mode is allowed.
		if (getCommandSet() != IDESFireEV1.CommandSet.ISO) {
			throw new UsageException("Only supported in ISO command mode");
		}

		if (vcSelectName == null || vcSelectName.length==0) {
			throw new UsageException("Invalid Params:[DF Name]");
		}
		if (vcSelectEncKey == null) {
			throw new UsageException("Invalid Params:[vcSelectEncKey]");
		}
		if (vcSelectMacKey == null) {
			throw new UsageException("Invalid Params:[vcSelectMacKey]");
		}
		reader.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2","selectVirtualCard parameters:  DF Name: "+utility.byteToHexString(vcSelectName));
		// ISO SELECT by DF name
		byte[] selectCommand = new byte[] {0x00};
		selectCommand = CustomModules.getUtility().append(selectCommand, (byte) 0xA4);
		selectCommand = CustomModules.getUtility().append(selectCommand, (byte) 0x04);
		selectCommand = CustomModules.getUtility().append(selectCommand, (byte) 0x00);
		selectCommand = CustomModules.getUtility().append(selectCommand, (byte) vcSelectName.length);
		selectCommand =	CustomModules.getUtility().append(new byte[][]{selectCommand,vcSelectName });
		selectCommand = CustomModules.getUtility().append(selectCommand, (byte) 0x00);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2","C-APDU:" + utility.byteToHexString(selectCommand));
		byte[] resultApdu = reader.getTransceive().apduExchange(selectCommand);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2","R-APDU:" + utility.byteToHexString(resultApdu));
		checkStatus(resultApdu);

		// A status-only reply carries no data, so an empty array is returned.
		if (resultApdu.length == 2) {
			return new byte[0];
		}
		byte[] withOutStatus = Arrays.copyOfRange(resultApdu, 0, resultApdu.length - 2);
		if(withOutStatus.length==36)
		{
			if(withOutStatus[0] == (byte) 0x6f)
			{
				// Only a 36-byte reply laid out as 6F 22 85 20, a 16-byte random and 16 enciphered
				// bytes, takes the proximity-check path; any other reply is returned without its
				// status word.
				if(((withOutStatus[1] == (byte) 0x22)) && (withOutStatus[2] == (byte) 0x85) && (withOutStatus[3] == (byte) 0x20))
				{
					byte[] randomA = Arrays.copyOfRange(withOutStatus, 4, 20);
					byte[] encrpytedB = Arrays.copyOfRange(withOutStatus, 20, withOutStatus.length);
					// Deciphers with an all-zero IV, then XORs with the card random and strips
					// trailing zero bytes to recover rndB.
					byte[] decrpytedB = crypto.decrypt(vcSelectEncKey,new byte[16],encrpytedB);
					byte[] rndB=trimTrailingZeros(CustomModules.getUtility().xor(decrpytedB, randomA));

					byte[] dataMac = CustomModules.getUtility().append(new byte[][]{randomA, rndB});
					dataMac = cmacProvider.getCMAC(vcSelectMacKey, dataMac);
					// keep the odd-indexed bytes of the CMAC
					for(int i =1;i<16;i+=2)
					{
						// Moves the odd-indexed CMAC bytes 1, 3, …, 15 into positions 0..7;
						// writing to i/2 never overwrites an odd byte not yet read.
						dataMac[i/2]=dataMac[i];
					}
					dataMac = Arrays.copyOfRange(dataMac, 0, 8);
					// ISO command 00 82 00 00 with Lc 8 and the 8 MAC bytes is 13 bytes.
					byte[] cmdBuf=new byte[13];
					cmdBuf[0] = 0x00;
					cmdBuf[1] = (byte) 0x82;
					cmdBuf[2] = 0x00;
					cmdBuf[3] = 0x00;
					cmdBuf[4] = (byte) dataMac.length;
					System.arraycopy(dataMac, 0, cmdBuf, 5, dataMac.length);
					reader.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2",""+utility.byteToHexString(cmdBuf));
					resultApdu = reader.getTransceive().apduExchange(cmdBuf);
					reader.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2",""+utility.byteToHexString(resultApdu));
					checkStatus(resultApdu);

					return rndB;
				}
			}
		}
		return withOutStatus;
	}

	@Override
	public void changeKey(int keyNumber, KeyType keyType, byte[] keyValue, byte[] oldKeyValue, byte keyVer) {
		try {
			// ev2Mode is read by buildSecureCommand, buildKeyHeader and transceiveChained, so it
			// must be set before the frame is built.
			this.ev2Mode = false;
			buildChangeKeyFrame(0, keyNumber, keyValue, oldKeyValue, keyVer, keyType, (byte) 0xC4).finish();
			reader.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "changeKey RESULT:SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
		reader.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "ChangeKey RESULT: SUCCESS");
	}

	/**
	 * When secure messaging is active, enciphers the key data of a change key
	 * command and appends its MAC; otherwise the base implementation is used.
	 *
	 * @return apdu followed by the enciphered data and its MAC
	 */
	@Override
	final byte[] buildSecureCommand(int size, byte byteCommand, byte[] apdu, byte[] paramdata, byte frame, byte[] xorIV,
			boolean encLength, byte secureMessageType) {

		if (!secureMessaging) {
			return super.buildSecureCommand(size, byteCommand, apdu, paramdata, frame, xorIV, encLength,
					secureMessageType);
		}
		byte[] apduCmd = new byte[0];
		byte[] iv;
		if (byteCommand == commandByte && 0 == size) {
			// This branch enciphers the padded data without a CRC.
			iv = encryptData(padData(encLength ? utility.append(paramdata, frame) : paramdata));
			if (ev2Mode)
				apduCmd = utility.append(new byte[][] { { (byte) 0xC6 },
					utility.intToBytes(commandCounter, 2), sessionIv, apdu, iv });
			else
				apduCmd = utility.append(new byte[][] { { (byte) 0xC4 }, utility.intToBytes(commandCounter, 2),
					sessionIv, apdu, iv });
		} else {
			// The CRC is taken over paramdata before the XOR below changes it; swapping these
			// steps changes the CRC sent.
			int crcData = utility.crc32(paramdata);
			if (xorIV.length != 8) {
				// XORs paramdata in place, so the caller's array is changed. An 8-byte xorIV
				// repeats every 8 bytes, and 24 bytes of data repeat it every 16; any other length
				// must be at least as long as paramdata.
				if (paramdata.length == 24) {
					for (int i = 0; i < paramdata.length; i++) {
						paramdata[i] = (byte) (paramdata[i] ^ xorIV[i % 16]);
					}
				} else
					for (int i = 0; i < paramdata.length; i++) {

						paramdata[i] = (byte) (paramdata[i] ^ xorIV[i]);
					}
			} else {
				for (int i = 0; i < paramdata.length; i++) {
					paramdata[i] = (byte) (paramdata[i] ^ xorIV[i % 8]);
				}
			}
			byte[] newParams = encLength == true ? utility.append(paramdata, frame) : paramdata;
			byte[] crc = new byte[] {
					(byte) (crcData), (byte) (crcData >> 8), (byte) (crcData >> 16), (byte) (crcData >>> 24) };
			iv = encryptData(padData(utility.append(newParams, crc)));
			if (ev2Mode)
				apduCmd = utility.append(new byte[][] { { (byte) 0xC6 },
						utility.intToBytes(commandCounter, 2), sessionIv, apdu, iv });
			else
				apduCmd = utility.append(new byte[][] { { (byte) 0xC4 }, utility.intToBytes(commandCounter, 2),
					sessionIv, apdu, iv });

		}
		// The MAC covers the opcode, counter, session IV, header and ciphertext, but only header,
		// ciphertext and MAC are returned.
		byte[] mac = this.computeMacTruncated(apduCmd);
		apduCmd = utility.append(new byte[][] { apdu, utility.concat(iv, mac) });

		return apduCmd;
	}

	@Override
	final byte[] buildKeyHeader(byte keyNumber, byte opcode, KeyType keyType) {
		if (!ev2Mode) return super.buildKeyHeader(keyNumber, opcode, keyType);
		switch (keyType) {
			case AES128:
			case DES:
				// Masking with 0xFF leaves the opcode unchanged; only AES256 and TKTDES add a
				// key-type mask, and only at PICC level.
				if (0 == applicationSelected) opcode = (byte) (0xFF & opcode);
				break;
			case AES256:
				if (0 == applicationSelected) opcode |= aes256KeyTypeMask;
				break;
			case TKTDES:
				if (0 == applicationSelected) {
					opcode |= tktdesKeyTypeMask;
				}
				break;
			default:
				break;
		}
		return new byte[]{keyNumber, opcode};
	}

	@Override
	final ApduExchange transceiveChained(byte[] command) {
		CommandFrame cf = new CommandFrame((this.ev2Mode) ? (byte) 0xC6 : (byte) 0xC4, command, IDESFireEV1.CommunicationType.Plain, getCommandSet());
		ApduExchange apdu = new ApduExchange(IDESFireEV1.CommunicationType.Plain, getCommandSet());
		// Sends every command frame first, then fetches further reply frames until the card has
		// none left.
		while (!cf.lastFrame) {
			apdu.feed(reader.getTransceive().apduExchange(cf.buildFrame(maxFrame)));
		}
		while (apdu.moreFrames) {
			apdu.feed(reader.getTransceive().apduExchange(apdu.nextFrame()));
		}
		apdu.finish();
		// The counter advances only after a reply under secure messaging, and both session blocks
		// are derived again from the new value.
		if (secureMessaging) {
			if (apdu.response == null) return apdu;
			commandCounter++;
			// Advance the command counter and derive both session blocks from it
			byte[] materialIn = utility.append(new byte[][] { { (byte) 0xA5, (byte) 0x5A }, sessionIv,
					utility.intToBytes(commandCounter, 2), { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } });
			// Scratch is zeroed before each sealBlock call.
			Arrays.fill(scratch, (byte) 0);
			commandIv = super.sealBlock(materialIn, DESFireBase.CryptoConstants.EMPTY_IV);

			materialIn = utility.append(new byte[][] { { (byte) 0x5A, (byte) 0xA5 }, sessionIv,
					utility.intToBytes(commandCounter, 2), { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } });
			Arrays.fill(scratch, (byte) 0);
			pendingData = super.sealBlock(materialIn, DESFireBase.CryptoConstants.EMPTY_IV);
		}
		return apdu;
	}

	// EV2 change key command.
	@Override
	public void ev2ChangeKey(int keySetNumber, int keyNumber, KeyType keyType, byte[] newKey, byte[] oldKey, byte cardKeyVersion) {
		try {
			// Set before building so the C6 opcode and EV2 key header are used.
			this.ev2Mode = true;
			buildChangeKeyFrame(keySetNumber, keyNumber, newKey, oldKey, cardKeyVersion, keyType, (byte) 0xC6).finish();
			reader.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "ev2 changeKey RESULT:SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}
}
