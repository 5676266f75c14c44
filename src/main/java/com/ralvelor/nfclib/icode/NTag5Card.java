/*
 * Implements the INTAG5 card interface by building tag commands and sending them through the APDU
 * handler of the shared ICodeSession. Each command method reads the current UID from the session
 * and combines the UID bytes that ICodeUtility.uidForFlags picks with a command code and the
 * caller's arguments. It then returns the response data, or nothing. The constructor must run
 * first. It initialises the session singleton and reads extended system info to compute
 * totalMemory, and that total later decides how the lazily built ICode helper for NDEF and Type 5
 * formatting is set up. The authentication methods exchange AES-ECB blocks with the tag, reversing
 * byte order around each decryption, and check fixed constant bytes and the echoed random
 * challenge.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;

import java.util.Arrays;

/**
 * @see ICode
 */
class NTag5Card implements INTAG5 {

	/**
	 * Built on first use by initCode from writeNDEF, readNDEF, isT5T or formatT5T, and null until
	 * then, so each of those four methods checks it before delegating.
	 */
	private ICode iCode;

	/**
	 * Logger taken from modules in the constructor and used there and by the page-protection
	 * methods; the authentication methods fetch a logger through ICodeSession on every log call
	 * instead.
	 */
	private ILogger logger;

	private byte[] cachedUid = null;
	
	/**
	 * Block count and block size parsed by the constructor from extended system info; both stay 0
	 * when that response does not have the expected shape.
	 */
	private int blockCount = 0;
	private int blockSize = 0;
	/**
	 * Blocks times block size, for example 512 blocks of 4 bytes gives 2048; 0 until parsed.
	 * initCode compares it with 2048 to choose the ICode memory size.
	 */
	private int totalMemory = 0;
	
	@Override
	public CardType getType() {
		// Returns UnknownCard whatever the tag reports; getDeliveryType is where this class names
		// itself "NTAG5".
		return CardType.UnknownCard;
	}
	
	/**
	 * Request flags for the extended system info read in the constructor; 0x02 is the only bit
	 * set.
	 */
	private byte systemInfoFlags = 0x02;
	
	/**
	 * Log tag for most debug messages in this class; the constructor logs under the literal
	 * "NTAG5" instead.
	 */
	private static final String TAG = "ʽ";
	
	/**
	 * Shared ICodeSession singleton fetched in the constructor; every command reads the UID and
	 * APDU handler from it at call time rather than from fields of this object.
	 */
	private ICodeSession session;

	@Override
	public int getTotalMemory() {
		return totalMemory;
	}

	@Override
	public byte[] getUID() {
		// Reads the UID from the session on every call; this method keeps no copy of its own.
		return session.getUid();
	}

	@Override
	public byte[] getManufacturerUID() {
		// Same value as getUID; this class keeps no separate manufacturer UID.
		return session.getUid();
	}

	@Override
	public boolean isNXP() {
		// Tests the UID byte at index 6, the same byte many custom commands below include in their
		// payload; a UID shorter than 7 bytes makes this throw ArrayIndexOutOfBoundsException.
		return getUID()[6] == (byte) 0x04;
	}
	
	/**
	 * This method initialises ICode from T5T layer.
	 */
	private void initCode() {
		// Uses the modules field that the constructor sets before its system info read, so the
		// helper is built from the same modules as the session.
		iCode = new ICode(modules);
		iCode.tagVariant = 4;
		// The constructor's parse decides the branch: 512 blocks of 4 bytes gives totalMemory 2048
		// and memorySize 512, and any other total, including 0 when parsing was skipped, gives
		// 128.
		if (totalMemory == 2048) {
			iCode.memorySize = 512;
		} else {
			iCode.memorySize = 128;
		}
	}
	
	private ICryptoGram aesCrypto;

	@Override
	public byte[] readConfiguration(byte maFlag, byte blockAddress, byte numberOfBlocks)
			 {
		// byte is signed, so counts from 0x80 to 0xFF are negative and are rejected along with 0;
		// the usable range is 1 to 127.
		if (numberOfBlocks <= 0) {
			throw new UsageException(
					"Number of blocks must be greater then zero");
		}

		// Fetched only after validation; the byte at index 6 and the UID portion chosen by
		// uidForFlags both go into the payload.
		byte[] uid = this.session.getUid();

		// The count is sent minus one: numberOfBlocks 1 becomes 0x00 and 4 becomes 0x03.
		byte[] payload = CustomModules.getUtility().append(uid[6],
				new byte[][] { ICodeUtility.uidForFlags(maFlag, uid), { blockAddress },
						{ (byte) (numberOfBlocks - 1) } });

		// Command code 0xC0 with the caller's flags; the response data is returned unchanged, with
		// no length check here.
		ApduCommand command = new ApduCommand(maFlag,
				(byte) 0xC0, payload);
		ApduResponse response = ApduCommand.transceive(this.session
				.getApduHandler(), command);
		return response.getData();

	}

	/**
	 * @see INTAG5#writeConfiguration(byte, byte, byte[])
	 */
	@Override
	public void writeConfiguration(byte maFlag, byte blockAddress, byte[] data)
			 {
		
		int dataLength = data.length;
		// Only a lower bound is checked: fewer than 4 bytes throws UsageException before any tag
		// traffic, and longer arrays are sent whole. A null array throws NullPointerException at
		// data.length.
		if (dataLength < 4) {
			throw new UsageException(
					"Minimum number of data length bytes is 4 byte");
		}
		
		byte[] uid = this.session.getUid();

		byte[] payload = CustomModules.getUtility().append(
				uid[6],
				new byte[][] { ICodeUtility.uidForFlags(maFlag, uid),
						{ blockAddress },
						data });

		// Command code 0xC1; any response data is discarded, so success is signalled only by
		// transceive returning without throwing.
		ApduCommand command = new ApduCommand(maFlag,
				(byte) 0xC1, payload);
		ApduCommand.transceive(this.session.getApduHandler(),
				command);

	}

	/**
	 * @see INTAG5#writeI2C(byte, byte, byte, byte[])
	 */
	@Override
	public void writeI2C(byte maFlag, byte i2cParam, byte dataLength,
			byte[] data)  {
		// Accepts 1 to 63 bytes of data; dataLength is a separate field placed into the payload
		// exactly as the caller passes it.
		if ((data.length <= 0 )||(data.length > 0x3F)) {
			throw new UsageException(
					"Minimum number of data length bytes is 1 byte, maximum is 3Fh(63) bytes");
		}
		byte[] uid = this.session.getUid();
		byte[] payload = CustomModules.getUtility().append(uid[6],
				new byte[][] { ICodeUtility.uidForFlags(maFlag, uid), { i2cParam },
						{ dataLength }, data });

		// Command code 0xD4 with the payload uid[6], addressed UID, i2cParam, dataLength and data.
		ApduCommand command = new ApduCommand(maFlag,
				(byte) 0xD4, payload);
		ApduCommand.transceive(this.session.getApduHandler(),
				command);
	}
	

	
	/**
	 * @see INTAG5#readI2C(byte, byte, byte)
	 */
	@Override
	public byte[] readI2C(byte maFlag, byte i2cParam, byte dataLength)
			 {
		byte[] uid = this.session.getUid();
		// dataLength is sent as given, with no local validation, and tells the tag how much to
		// return.
		byte[] payload = CustomModules.getUtility().append(uid[6],
				new byte[][] { ICodeUtility.uidForFlags(maFlag, uid), { i2cParam },
						{ dataLength } });

		// Command code 0xD5; the returned array is the raw response data.
		ApduCommand command = new ApduCommand(maFlag,
				(byte) 0xD5, payload);

		ApduResponse response =  ApduCommand.transceive(this.session
				.getApduHandler(), command);
		return response.getData();

	}

	/**
	 * Package-private, so instances are created inside this package. The session, logger, cipher
	 * and modules are all set before the system info read, because getSystemInfoExtended reads the
	 * session and a later initCode reads modules.
	 */
	NTag5Card(CustomModules modules) {
		// initialize must come before getInstance so that the singleton is built from these
		// modules.
		ICodeSession.initialize(modules);
		session = ICodeSession.getInstance();
		this.logger = modules.getLogger();
		// ECB cipher obtained once and reused by readBuffer and both authentication methods,
		// always with a null IV argument.
		aesCrypto = modules.getCrypto().getAESCrypto(
				ICrypto.CryptAlgoMode.ECB);
		this.modules = modules;

		try {

			this.logger.log(ILogger.LogLevel.DEBUG, "NTAG5",
					"Reading Extended system info...");
			byte[] systemInfo = null;
			// 0x14 is sent as the info-request byte with systemInfoFlags; the parse below only
			// proceeds if the response echoes 0x14 in byte 0.
			systemInfo = getSystemInfoExtended(systemInfoFlags,
					new byte[] { 0x14 });
			this.logger.log(ILogger.LogLevel.DEBUG, "NTAG5",
					"Reading Extended system info:"
							+ CustomModules.getUtility().byteToHexString(
									systemInfo));

			// Any other response shape leaves totalMemory, blockCount and blockSize at 0, which
			// later makes initCode choose memorySize 128.
			if ((systemInfo != null) && (systemInfo.length == 12)
					&& (systemInfo[0] == 0x14)) {


				// Bytes 9 and 10 hold the block count minus one: if bytesToInt reads them as 511,
				// numberOfBlocks is 512.
				byte[] blockCountBytes = Arrays.copyOfRange(systemInfo, 9,
						11);


				int numberOfBlocks = CustomModules.getUtility().bytesToInt(
						blockCountBytes) + 1;

				// Byte 11 holds the block size minus one; it is wrapped in a one-byte array for
				// bytesToInt, so a value of 3 gives sizeOfBlock 4.
				systemInfo = new byte[] { systemInfo[11] };
				int sizeOfBlock = CustomModules.getUtility()
						.bytesToInt(systemInfo) + 1;


				// 512 blocks times 4 gives 2048, the one total that initCode maps to memorySize
				// 512.
				totalMemory = numberOfBlocks * sizeOfBlock;
				blockCount = numberOfBlocks;
				blockSize = sizeOfBlock;
			}
		} catch (Exception e) {

			// Any exception from the read or the parse is logged and rethrown as
			// NxpNfcLibException carrying only its message, so construction fails as a whole.
			this.logger.log(ILogger.LogLevel.DEBUG, "NTAG5",
					e.getMessage());
			throw new NxpNfcLibException(e.getMessage());
		}

	}

	/**
	 * @see INTAG5#getSystemInfoExtended(byte, byte[])
	 */
	@Override
	public byte[] getSystemInfoExtended(byte maFlag, byte[] infoRequest) {

		byte[] uid = this.session.getUid();
		// infoRequest comes first and there is no uid[6] byte, unlike the custom commands; command
		// code 0x3B.
		byte[] payload = CustomModules.getUtility().append(new byte[][] { infoRequest,
				ICodeUtility.uidForFlags(maFlag, uid) });
		ApduCommand command = new ApduCommand(maFlag,
				(byte) 0x3B, payload);
		ApduResponse response = ApduCommand.transceive(this.session
				.getApduHandler(), command);
		return response.getData();
	}

	/**
	 * @see INTAG5#getExtendedMultipleBlockSecurityStatus(byte, byte[], byte[])
	 */
	@Override
	public byte[] getExtendedMultipleBlockSecurityStatus(byte maFlag,
			byte[] firstBlockNumber, byte[] numberOfBlocks) throws PICCException,
			InvalidResponseLengthException, UsageException {

		byte[] uid = this.session.getUid();
		
		// Both fields must be exactly 2 bytes, and nothing has been sent yet when this throws; a
		// null array throws NullPointerException instead of UsageException.
		if((firstBlockNumber.length != 2) || (numberOfBlocks.length != 2))
			throw new UsageException("Invalid param length"
					+ "[firstBlockNumber or numberOfBlocks]");

		byte[] payload = CustomModules.getUtility().append(new byte[][] { ICodeUtility.uidForFlags(maFlag, uid),
				firstBlockNumber, numberOfBlocks });
		
		// Command code 0x3C; the two-byte values go out in the byte order the caller supplies.
		ApduCommand command = new ApduCommand(maFlag,
				(byte) 0x3C, payload);
		
		ApduResponse response = ApduCommand.transceive(
				this.session.getApduHandler(), command);
		return response.getData();
	}

	/**
	 * @see INTAG5#fastReadMultiBlockExtended(byte, byte[], byte[])
	 */
	@Override
	public byte[] fastReadMultiBlockExtended(byte maFlag, byte[] firstBlockNumber,
			byte[] numberOfBlocks) {
		byte[] uid = this.session.getUid();

		// Null or non-2-byte arguments throw UsageException before any tag traffic.
		if ((firstBlockNumber == null) || (firstBlockNumber.length != 2)) {
			throw new UsageException(
					"Invalid Params:[firstBlockNumber]");
		}
		
		if ((numberOfBlocks == null) || (numberOfBlocks.length != 2)) {
			throw new UsageException(
					"Invalid Params:[numberOfBlocks]");
		}
		// numberOfBlocks is passed unchanged, not reduced by one as in the one-byte-count
		// commands; command code 0x3D.
		byte[] payload = CustomModules.getUtility().append(new byte[][] {
				ICodeUtility.uidForFlags(maFlag, uid), 
					firstBlockNumber, numberOfBlocks });

		ApduCommand command = new ApduCommand(maFlag,
				(byte) 0x3D, payload);
		ApduResponse response = ApduCommand.transceive(this.session
				.getApduHandler(), command);
		return response.getData();
	}

	/**
	 * @see INTAG5#readMultiBlocksExtended(byte, byte[], byte[])
	 */
	@Override
	public byte[] readMultiBlocksExtended(byte maFlag, byte[] firstBlockNumber,
			byte[] numberOfBlocks) {
		byte[] uid = this.session.getUid();

		if ((firstBlockNumber == null) || (firstBlockNumber.length != 2)) {
			throw new UsageException(
					"Invalid Params:[firstBlockNumber]");
		}
		if ((numberOfBlocks == null) || (numberOfBlocks.length != 2)) {

			throw new UsageException(
					"Invalid Params:[numberOfBlocks]");
		}
		// Same layout as the fast variant, with the caller's two bytes sent as given; command code
		// 0x33.
		byte[] payload = CustomModules.getUtility().append(new byte[][] {
				ICodeUtility.uidForFlags(maFlag, uid), 
				firstBlockNumber, numberOfBlocks });

		ApduCommand command = new ApduCommand(maFlag,
				(byte) 0x33, payload);
		ApduResponse response = ApduCommand.transceive(this.session
				.getApduHandler(), command);
		return response.getData();
	}

	/**
	 * @see INTAG5#lockBlockExtended(byte, byte[])
	 */
	@Override
	public void lockBlockExtended(byte maFlag, byte[] blockNumber)  {

		byte[] uid = this.session.getUid();

		if ((blockNumber == null) || (blockNumber.length != 2)) {

			throw new UsageException(
					"Invalid Params:[Block Number]]");
		}
		// Payload is the addressed UID and the two-byte block number; command code 0x32 and no
		// response data is returned.
		byte[] payload = CustomModules.getUtility().append(new byte[][] {
				ICodeUtility.uidForFlags(maFlag, uid), blockNumber });

		ApduCommand command = new ApduCommand(maFlag,
				(byte) 0x32, payload);
		ApduCommand.transceive(this.session.getApduHandler(), command);
	}

	/**
	 * @see INTAG5#writeSingleBlockExtended(byte, byte[], byte[])
	 */
	@Override
	public void writeSingleBlockExtended(byte maFlag, byte[] blockNumber,
			byte[] data)  {
		byte[] uid = this.session.getUid();

		if ((blockNumber == null) || (blockNumber.length != 2)) {

			throw new UsageException(
					"Invalid Params:[Block Number]]");
		}
		// Only emptiness is checked; the data length is not compared with blockSize.
		if ((data == null) || (data.length == 0)) {

			throw new UsageException(
					"Invalid Params:[numberOfBlocks]");
		}

		byte[] payload = CustomModules.getUtility().append(new byte[][] {
				ICodeUtility.uidForFlags(maFlag, uid), 
				blockNumber, data });

		// Command code 0x31; the response data is discarded.
		ApduCommand command = new ApduCommand(maFlag,
				(byte) 0x31, payload);
		ApduCommand.transceive(this.session.getApduHandler(),
				command);
	}

	/**
	 * @see INTAG5#readSingleBlockExtended(byte, byte[])
	 */
	@Override
	public byte[] readSingleBlockExtended(byte maFlag, byte[] blockNumber)
			 {

		byte[] uid = this.session.getUid();
		if ((blockNumber == null) || (blockNumber.length != 2)) {

			throw new UsageException(
					"Invalid Params:[Block Number]");
		}
		byte[] payload = CustomModules.getUtility().append(new byte[][] {
				ICodeUtility.uidForFlags(maFlag, uid), blockNumber });

		// Command code 0x30; the response data is returned as received.
		ApduCommand command = new ApduCommand(maFlag,
				(byte) 0x30, payload);
		ApduResponse response = ApduCommand.transceive(this.session
				.getApduHandler(), command);
		return response.getData();
	}

	/**
	 * @see INTAG5#pickRamdomId(byte)
	 */
	@Override
	public void pickRamdomId(byte maFlag) {

		byte[] uid = this.session.getUid();
		// Payload is uid[6] followed by the addressed UID and nothing else; command code 0xC2.
		byte[] payload = CustomModules.getUtility().append(new byte[][] { new byte[] { uid[6] },
				ICodeUtility.uidForFlags(maFlag, uid) });
		ApduCommand command = new ApduCommand(maFlag,
				(byte) 0xC2, payload);
		ApduCommand.transceive(this.session.getApduHandler(), command);

	}

	/**
	 * @see INTAG5#readBuffer(byte, IKeyData)
	 */
	@Override
	public byte[] readBuffer(byte maFlag, IKeyData keyData)
			 {
		byte[] uid = this.session.getUid();
		byte[] payload = CustomModules.getUtility().append(new byte[][] { new byte[] { uid[6] },
				ICodeUtility.uidForFlags(maFlag, uid) });
		// Command code 0x3A; the first response byte is treated as a flag and removed before
		// decryption.
		ApduCommand command = new ApduCommand(maFlag, (byte) 0x3A,
				payload);
		ApduResponse response = ApduCommand.transceive(this.session
				.getApduHandler(), command);
		byte[] responseData = response.getData();

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
				"Read Buffer Response: :" + responseData + "Data : "
						+ CustomModules.getUtility().dumpBytes(responseData));
		// An empty response makes copyOfRange throw IllegalArgumentException because the start
		// index 1 exceeds the length 0.
		byte[] withoutFlag = Arrays.copyOfRange(responseData, 1, responseData.length);
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
				"removed flag: :" + withoutFlag + "Data : "
						+ CustomModules.getUtility().dumpBytes(withoutFlag));
		// The tag's bytes are reversed before decryption, and the plain result is returned as it
		// comes out of decrypt, without a second reversal.
		byte[] reversed = CustomModules.getUtility().reverseBytes(withoutFlag);

		byte[] decrypted = aesCrypto.decrypt(keyData, null, reversed);
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
				" Final Decryted data : " + decrypted + " data: "
						+ CustomModules.getUtility().dumpBytes(decrypted));
		return decrypted;

	}

	/**
	 * @see INTAG5#authenticateTAM(byte, IKeyData, byte)
	 */
	@Override
	public void authenticateTAM(byte maFlag, IKeyData keyData, byte etamKeyNo) {
		// Ten fresh random bytes form the challenge; the same array is compared with the tag's
		// answer after decryption.
		byte[] randomNumber = ICodeSession.getInstance().getModules().getCrypto()
				.generateRandom(10);
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"Mutual Authentication :" + maFlag
								+ "SecureRandomNumber: " + randomNumber + "Data: "
								+ CustomModules.getUtility().dumpBytes(randomNumber));

		// The 13-byte message holds 0x00 0x00 in bytes 0 and 1, the key number in byte 2 and the
		// random challenge in bytes 3 to 12. authenticateMAM puts 0x02 in byte 1 instead.
		byte[] message = new byte[13];

		message[0] = 0x00;
		message[1] = 0x00;

		message[2] = etamKeyNo;

		System.arraycopy(randomNumber, 0, message, 3, randomNumber.length);
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"Mutual Authentication: " + maFlag + "Params: " + message
								+ "Data :" + CustomModules.getUtility().dumpBytes(message));
		byte[] uid = this.session.getUid();
		byte[] payload = CustomModules.getUtility().append(new byte[][] {
				ICodeUtility.uidForFlags(maFlag, uid), message });
		// Command code 0x35; unlike the custom commands, no uid[6] byte precedes the UID.
		ApduCommand command = new ApduCommand(maFlag,
				(byte) 0x35, payload);
		ApduResponse response = ApduCommand.transceive(this.session
				.getApduHandler(), command);
		byte[] responseData = response.getData();
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + " response: " + responseData + " data: "
								+ CustomModules.getUtility().dumpBytes(responseData));
		
		// 17 bytes are required: one flag byte and one 16-byte AES block. A null response or any
		// other length throws InvalidResponseLengthException before decryption.
		if ((responseData != null) && (responseData.length == 17)) {
		} else {
			throw new InvalidResponseLengthException(
					"TAM: Invalid response length error");
			}
		
		byte[] withoutFlag = Arrays.copyOfRange(responseData, 1, responseData.length);

		// After the flag is dropped, the 16 cipher bytes are reversed and then decrypted with the
		// caller's key.
		byte[] reversed = CustomModules.getUtility().reverseBytes(withoutFlag);

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + " reverse: " + reversed + " data: "
								+ CustomModules.getUtility().dumpBytes(reversed));

		byte[] decrypted = aesCrypto.decrypt(keyData, null, reversed);

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth :" + maFlag + " Decrypt: " + decrypted + " data: "
								+ CustomModules.getUtility().dumpBytes(decrypted));

		// Bytes 0-1 of the plain block are checked against BYTES_96_C5 and bytes 6-15 against the
		// random number. Bytes 2-5 are not used by this method.
		byte[] cTam = Arrays.copyOfRange(decrypted, 0, 2);

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth :" + maFlag + " extractCTAM: " + cTam + " data: "
								+ CustomModules.getUtility().dumpBytes(cTam));

		byte[] iChallenge = Arrays.copyOfRange(decrypted, 6, decrypted.length);

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth :" + maFlag + " extractIChallenge: " + iChallenge
								+ " data: "
								+ CustomModules.getUtility().dumpBytes(iChallenge));

		// The challenge sits reversed in the plain block, so reversing bytes 6 to 15 must give
		// back randomNumber exactly.
		byte[] reversedIChallenge = CustomModules.getUtility().reverseBytes(iChallenge);

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth :" + maFlag + " extractIChallenge: " + reversedIChallenge
								+ " data: "
								+ CustomModules.getUtility().dumpBytes(reversedIChallenge));

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth :" + maFlag + " constantCTAM: "
								+ ICodeConstants.BYTES_96_C5 + " data: "
								+ CustomModules.getUtility().dumpBytes(
										ICodeConstants.BYTES_96_C5));

		// Both checks must pass, and a mismatch in either throws SecurityException. Success only
		// logs and changes no state in this object.
		if (!Arrays.equals(cTam, ICodeConstants.BYTES_96_C5)
				|| !Arrays.equals(reversedIChallenge, randomNumber)) {

			ICodeSession.getInstance().getModules().getLogger()
					.log(ILogger.LogLevel.DEBUG, TAG,
							"Authentication TAM :Failed");

			throw new com.ralvelor.nfclib.exceptions.SecurityException(
					"TAM: Authentication failed");
		} else {


			ICodeSession.getInstance().getModules().getLogger()
					.log(ILogger.LogLevel.DEBUG, TAG,
							"Authentication TAM:SUCCESS");

		}
	}

	/**
	 * @see INTAG5#authenticateMAM(byte, IKeyData, byte)
	 */
	@Override
	public void authenticateMAM(byte maFlag, IKeyData keyData, byte emamKeyNo) {
		// Same 10-byte random challenge as TAM; it is checked after MAM1 and reused to build the
		// MAM2 message.
		byte[] randomNumber = ICodeSession.getInstance().getModules().getCrypto()
				.generateRandom(10);
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"Mutual Authentication :" + maFlag
								+ "SecureRandomNumber: " + randomNumber + "Data: "
								+ CustomModules.getUtility().dumpBytes(randomNumber));

		// Same 13-byte layout as TAM, with 0x02 in byte 1.
		byte[] message = new byte[13];

		message[0] = 0x00;
		message[1] = 0x02;

		message[2] = emamKeyNo;

		System.arraycopy(randomNumber, 0, message, 3, randomNumber.length);
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"Mutual Authentication: " + maFlag + "Params: " + message
								+ "Data :" + CustomModules.getUtility().dumpBytes(message));

		// The MAM1 frame is built by ApduCommands.buildCommand from the session, flags and
		// message, not by a direct ApduCommand with a command code.
		ApduCommand mam1Command = ApduCommands.buildCommand(this.session, maFlag, message);
		ApduResponse mam1Response = ApduCommand.transceive(this.session
				.getApduHandler(), mam1Command);
		byte[] responseData = mam1Response.getData();
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"Mutual Authentication :" + maFlag + "Response: " + responseData
								+ "Data: "
								+ CustomModules.getUtility().dumpBytes(responseData));

		// 23 bytes are required: one flag byte plus 22 data bytes. A null response or any other
		// length throws InvalidResponseLengthException.
		if ((responseData != null) && (responseData.length == 23)) {
		} else {
			throw new InvalidResponseLengthException(
					"MAM1: Invalid response length error");
			}

		byte[] withoutFlag = Arrays.copyOfRange(responseData, 1, responseData.length);
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + " New Response: " + withoutFlag + " data: "
								+ CustomModules.getUtility().dumpBytes(withoutFlag));

		// After the flag is removed, all 22 bytes are reversed. The first 16 of the reversed array
		// form the cipher block and the last 6 are the second part of the tag challenge.
		byte[] reversedResponse = CustomModules.getUtility().reverseBytes(withoutFlag);
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + " responseAfterReverse : " + reversedResponse
								+ " data: "
								+ CustomModules.getUtility().dumpBytes(reversedResponse));

		// Indices 16 to 21 of the reversed response, 6 bytes.
		byte[] tChallengeSecondPart = Arrays.copyOfRange(reversedResponse, 16, reversedResponse.length);

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + " extracted TChallege Second Part : "
								+ tChallengeSecondPart + " data: "
								+ CustomModules.getUtility().dumpBytes(tChallengeSecondPart));

		byte[] cipherText = Arrays.copyOfRange(reversedResponse, 0, 16);
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + " plainTextAfterReverse : " + cipherText
								+ " data: "
								+ CustomModules.getUtility().dumpBytes(cipherText));

		byte[] decrypted = aesCrypto.decrypt(keyData, null, cipherText);
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + " Decrypted data : " + decrypted + " data: "
								+ CustomModules.getUtility().dumpBytes(decrypted));

		// The decrypted 16-byte block is read in three parts. Bytes 0-1 are compared with
		// BYTES_DA_83, bytes 2-5 are the first part of the tag challenge, and bytes 6-15 are our
		// 10 random bytes in reversed order.
		byte[] cMam = Arrays.copyOfRange(decrypted, 0, 2);

		byte[] iChallenge = Arrays.copyOfRange(decrypted, 6, decrypted.length);

		byte[] reversedIChallenge = CustomModules.getUtility().reverseBytes(iChallenge);

		// MAM2 is only attempted after this check; a failure throws SecurityException and nothing
		// further is sent to the tag.
		if (!Arrays.equals(cMam, ICodeConstants.BYTES_DA_83)
				|| !Arrays.equals(reversedIChallenge, randomNumber)) {
			ICodeSession.getInstance().getModules().getLogger()
					.log(ILogger.LogLevel.DEBUG, TAG,
							"Authentication MAM1 Failed");

			throw new com.ralvelor.nfclib.exceptions.SecurityException(
					"MAM1: Authentication failed");
		} else {

			ICodeSession.getInstance().getModules().getLogger()
					.log(ILogger.LogLevel.DEBUG, TAG,
							"auth:" + maFlag + " CMAM : "
									+ ICodeConstants.BYTES_DA_83 + " data: "
									+ CustomModules.getUtility().dumpBytes(
											ICodeConstants.BYTES_DA_83));
			ICodeSession.getInstance().getModules().getLogger()
					.log(ILogger.LogLevel.DEBUG, TAG,
							"auth:" + maFlag + " ReverseExtractIchallenge : "
									+ reversedIChallenge + " data: "
									+ CustomModules.getUtility()
											.dumpBytes(reversedIChallenge));
			
			ICodeSession.getInstance().getModules().getLogger()
					.log(ILogger.LogLevel.DEBUG, TAG,
							"Authentication MAM:SUCCESS");
		}

		// Bytes 2 to 5 of the plain block, the first 4 bytes of the tag challenge.
		byte[] tChallengeFirstPart = Arrays.copyOfRange(decrypted, 2, 6);
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + " extractTChallengeFirstPart : "
								+ tChallengeFirstPart + " data: "
								+ CustomModules.getUtility().dumpBytes(tChallengeFirstPart));

		// Two fixed bytes that start the 16-byte MAM2 block.
		byte[] purpose = new byte[] { (byte) 0xDA, (byte) 0x80 };

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + "constantPurpose : " + purpose + " data: "
								+ CustomModules.getUtility().dumpBytes(purpose));


		byte[] reversedRandom = CustomModules.getUtility().reverseBytes(randomNumber);

		// These are the last 4 bytes of the reversed random. With random r0 to r9, reversedRandom
		// is r9 to r0, so indices 6 to 9 hold r3 r2 r1 r0.
		byte[] mamIChallenge = Arrays.copyOfRange(reversedRandom, 6, reversedRandom.length);

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + "mamIchallenge : " + mamIChallenge + " data: "
								+ CustomModules.getUtility().dumpBytes(mamIChallenge));

		// 6 + 4 = 10 bytes, with the second part placed before the first.
		byte[] completeTChallenge = CustomModules.getUtility().concat(tChallengeSecondPart, tChallengeFirstPart);

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + "completeTchallenge : " + completeTChallenge
								+ " data: "
								+ CustomModules.getUtility().dumpBytes(completeTChallenge));

		byte[] completeChallenge = CustomModules.getUtility().concat(mamIChallenge, completeTChallenge);

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + "completeChallenge : " + completeChallenge
								+ " data: "
								+ CustomModules.getUtility().dumpBytes(completeChallenge));

		// The lengths add up to one AES block: 2 purpose + 4 mamIChallenge + 10 tag challenge = 16
		// bytes.
		byte[] mam2Message = CustomModules.getUtility().concat(purpose, completeChallenge);

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + "mamTwoMessage : " + mam2Message + " data: "
								+ CustomModules.getUtility().dumpBytes(mam2Message));

		// The 16-byte block goes through aesCrypto.decrypt with the same key as MAM1, and the
		// result is reversed before sending.
		byte[] decryptedMam2 = aesCrypto.decrypt(keyData, null, mam2Message);

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + "  decryptMam2 : " + decryptedMam2 + " data: "
								+ CustomModules.getUtility().dumpBytes(decryptedMam2));

		byte[] reversedMam2 = CustomModules.getUtility().reverseBytes(decryptedMam2);

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + "  reversedMam2 : " + reversedMam2 + " data: "
								+ CustomModules.getUtility().dumpBytes(reversedMam2));

		// 18 bytes: 0x00 0x06 followed by the 16 reversed bytes. arraycopy throws
		// IndexOutOfBoundsException if reversedMam2 is longer than 16 bytes.
		byte[] mam2Payload = new byte[18];

		mam2Payload[0] = 0x00;
		mam2Payload[1] = 0x06;

		System.arraycopy(reversedMam2, 0, mam2Payload, 2, reversedMam2.length);

		ApduCommand mam2Command = ApduCommands.buildCommand(this.session, maFlag, mam2Payload);

		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + "tamRespafterDecryption : " + mam2Command
								+ " data: "
								+ CustomModules.getUtility().dumpBytes(mam2Command.toBytes()));

		ApduResponse mam2Response = ApduCommand.transceive(this.session.getApduHandler(),
				mam2Command);
		byte[] mam2Data = mam2Response.getData();
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"auth:" + maFlag + "responseMAM2 : " + mam2Data + " data: "
								+ CustomModules.getUtility().dumpBytes(mam2Data));

		// MAM2 succeeds only on a one-byte response equal to BYTES_A7. Any other length raises
		// InvalidResponseLengthException, and a wrong value raises SecurityException.
		if ((mam2Data != null) && (mam2Data.length == 1)) {
	
			if (!Arrays.equals(mam2Data, ICodeConstants.BYTES_A7)) {

				ICodeSession.getInstance().getModules().getLogger()
						.log(ILogger.LogLevel.DEBUG, TAG,
								"Authentication MAM2 :Failed");

				throw new com.ralvelor.nfclib.exceptions.SecurityException(
						" MAM2: Authentication failed");
			} else {

				ICodeSession.getInstance().getModules().getLogger()
						.log(ILogger.LogLevel.DEBUG, TAG,
								"Authenticate MAM2: passed");
			}
		} else {

			throw new InvalidResponseLengthException(
					"MAM2: Invalid response length error ");
		}
	}

	/**
	 * @see INTAG5#writeNDEF(INdefMessage)
	 */
	@Override
	public void writeNDEF(INdefMessage message) {
		// Creating the helper lazily lets the totalMemory parsed by the constructor decide its
		// memorySize.
		if(null == iCode) {
			initCode();
		}
		iCode.writeNDEF(message);
	}

	/**
	 * @see INTAG5#readNDEF()
	 */
	@Override
	public INdefMessage readNDEF() {
		// Same lazy creation as writeNDEF, so whichever NDEF or T5T method runs first builds the
		// helper.
		if(null == iCode) {
			initCode();
		}
		return iCode.readNDEF();
	}

	@Override
	public String getDeliveryType() {
		// Fixed string, independent of anything the tag reported.
		return "NTAG5";
	}

	@Override
	public IReader getReader() {
		// The reader comes from the session's APDU handler, the same path every command is sent
		// through.
		return this.session.getApduHandler().getReader();
	}

	/**
	 * @see INTAG5#challenge(byte, byte)
	 */
	@Override
	public void challenge(byte maflag, byte keyNo) {
		// Builds the same random challenge and 13-byte message as authenticateTAM, but sends it
		// with uid[6] under command code 0x39.
		byte[] randomNumber = ICodeSession.getInstance().getModules().getCrypto()
				.generateRandom(10);
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						" randno: " + randomNumber + " data: "
								+ CustomModules.getUtility().dumpBytes(randomNumber));
		byte[] message = new byte[13];

		message[0] = 0x00;
		message[1] = 0x00;
	
		message[2] = keyNo;
	
		System.arraycopy(randomNumber, 0, message, 3, randomNumber.length);
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						"Message :" + message + "Data : "
								+ CustomModules.getUtility().dumpBytes(message));
		byte[] uid = this.session.getUid();
		byte[] payload = CustomModules.getUtility().append(uid[6],
				new byte[][] { ICodeUtility.uidForFlags(maflag, uid), message });
		ApduCommand command = new ApduCommand(maflag,
				(byte) 0x39, payload);
		ApduResponse response = ApduCommand.transceive(this.session
				.getApduHandler(), command);
		// The response is only logged; nothing is checked, stored or returned.
		byte[] responseData = response.getData();
		ICodeSession.getInstance().getModules().getLogger()
				.log(ILogger.LogLevel.DEBUG, TAG,
						" response: " + responseData + " data: "
								+ CustomModules.getUtility().dumpBytes(responseData));

	}

	/**
	 * Set by the constructor and read by initCode.
	 */
	private CustomModules modules;

	@Override
	public boolean isT5T() {
		if(null == iCode) {
			initCode();
		}
		return iCode.isT5T();
	}

	@Override
	public void formatT5T() {
		// Same lazy creation of the helper before formatting.
		if(null == iCode) {
			initCode();
		}
		iCode.formatT5T();
	}

	@Override
	public byte[] readSingleBlock(byte flags, byte blockNumber)
			 {
		byte[] uid = session.getUid();
		// Payload is the addressed UID plus the one-byte block number; command code 0x20.
		byte[] payload = CustomModules.getUtility().append(ICodeUtility.uidForFlags(flags, uid),
				blockNumber);
		ApduCommand command = new ApduCommand(flags,
				(byte) 0x20, payload);
		return (ApduCommand.transceive(
				session.getApduHandler(), command).getData());
	}

	@Override
	public void writeSingleBlock(byte flags, byte blockNumber, byte[] data)
			 {
		byte[] uid = session.getUid();

		// Exactly 4 bytes per block; writeMultipleBlock relies on this by cutting its data into
		// 4-byte pieces.
		if ((data == null) || (data.length != 4)) {
			throw new UsageException(
					"Invalid Params:[Data To Write]");
		}

		uid = ICodeUtility.uidForFlags(flags, uid);
		byte[] payload = CustomModules.getUtility().append(new byte[][] { uid,
				new byte[] { blockNumber }, data });

		ApduCommand command = new ApduCommand(flags,
				(byte) 0x21, payload);
		ApduCommand.transceive(
				session.getApduHandler(), command);
	}

	@Override
	public void writeMultipleBlock(byte flags, byte firstBlockNumber,
			byte[] data) {
		// Integer division drops any tail: 10 bytes give 2 blocks and the last 2 bytes are never
		// sent, while fewer than 4 bytes writes nothing.
		int numberOfBlocks = data.length / 4;
		// The start number is converted to an int so it can be incremented across iterations and
		// turned back into one byte for each write.
		int blockNumber = CustomModules.getUtility().bytesToInt(new byte[] { firstBlockNumber });
		int offset = 0;
		byte[] block;

		for (int i = 0; i < numberOfBlocks; i++) {
			offset = i * 4;
			block = Arrays.copyOfRange(data, offset, offset + 4);
			// Each block is its own 0x21 command, so if one fails, the exception leaves the
			// earlier blocks already written.
			this.writeSingleBlock(flags, CustomModules.getUtility().intToBytes(blockNumber, 1)[0],
					block);
			++blockNumber;
		}

	}

	@Override
	public void lockBlock(byte flags, byte blockNumber) {
		// Command code 0x22 with the addressed UID and the block number.
		byte[] addressedUid = ICodeUtility.uidForFlags(flags, session.getUid());
		byte[] payload = CustomModules.getUtility().append(new byte[][] { addressedUid,
				{ blockNumber } });
		ApduCommand command = new ApduCommand(flags,
				(byte) 0x22, payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public byte[] readMultipleBlocks(byte flags, byte firstBlockNumber,
			byte blockCount) {

		byte[] addressedUid = ICodeUtility.uidForFlags(flags, session.getUid());
		// blockCount is sent minus one with no range check here, so 1 sends 0x00 and 0 wraps to
		// 0xFF.
		byte[] payload = CustomModules.getUtility().append(new byte[][] { addressedUid,
				{ firstBlockNumber }, { (byte) (blockCount - 1) } });

		ApduCommand command = new ApduCommand(flags,
				(byte) 0x23, payload);
		ApduResponse response = ApduCommand.transceive(
				session.getApduHandler(), command);
		return response.getData();
	}

	@Override
	public void writeAFI(byte flags, byte afi) {
		byte[] addressedUid = ICodeUtility.uidForFlags(flags, session.getUid());
		// Command code 0x27 writes the AFI byte; lockAFI uses 0x28.
		byte[] payload = CustomModules.getUtility().append(new byte[][] { addressedUid, { afi } });
		ApduCommand command = new ApduCommand(flags, (byte) 0x27,
				payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public void lockAFI(byte flags) {
		byte[] addressedUid = ICodeUtility.uidForFlags(flags, session.getUid());
		// Payload is only the addressed UID.
		ApduCommand command = new ApduCommand(flags, (byte) 0x28, addressedUid);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public void writeDSFID(byte flags, byte dsfId) {
		byte[] addressedUid = ICodeUtility.uidForFlags(flags, session.getUid());
		// 0x29 writes the DSFID byte; lockDSFID uses 0x2A.
		byte[] payload = CustomModules.getUtility().append(new byte[][] { addressedUid, { dsfId } });
		ApduCommand command = new ApduCommand(flags, (byte) 0x29,
				payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public void lockDSFID(byte flags) {
		byte[] addressedUid = ICodeUtility.uidForFlags(flags, session.getUid());
		ApduCommand command = new ApduCommand(flags, (byte) 0x2A, addressedUid);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public byte[] getSystemInfo(byte flags) {
		byte[] addressedUid = ICodeUtility.uidForFlags(flags, session.getUid());
		// Command 0x2B; the response is returned raw, while the constructor parses only the
		// extended variant.
		ApduCommand command = new ApduCommand(flags,
				(byte) 0x2B, addressedUid);
		ApduResponse response = ApduCommand.transceive(session.getApduHandler(), command);

		return response.getData();
	}

	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags,
			byte firstBlockNumber, byte blockCount)
			throws PICCException, InvalidResponseLengthException {

		byte[] uid = session.getUid();
		// blockCount is sent minus one, as in readMultipleBlocks.
		byte[] payload = CustomModules.getUtility()
				.append(new byte[][] {
						ICodeUtility.uidForFlags(flags, uid),
						new byte[] { firstBlockNumber, (byte) (blockCount - 1) } });

		ApduCommand command = new ApduCommand(flags,
				(byte) 0x2C, payload);
		ApduResponse response = ApduCommand.transceive(session.getApduHandler(), command);
		return response.getData();
	}

	@Override
	public byte[] readSignature(byte flags) {

		byte[] uid = session.getUid();
		// Command code 0xBD with uid[6] and the addressed UID; the response bytes are returned as
		// received.
		byte[] payload = CustomModules.getUtility().append(new byte[][] { new byte[] { uid[6] },
				ICodeUtility.uidForFlags(flags, uid) });

		ApduCommand command = new ApduCommand(flags, (byte) 0xBD,
				payload);
		ApduResponse response = ApduCommand.transceive(session.getApduHandler(), command);
		return response.getData();
	}

	@Override
	public byte[] fastReadMultiBlocks(byte flags, byte firstBlockNumber, byte blockCount) {

		byte[] uid = session.getUid();
		// Same 1-to-127 range as readConfiguration because byte is signed; the count is sent minus
		// one under 0x2D.
		if (blockCount <= 0) {
			throw new UsageException(
					"Number of blocks must be greater then zero");
		}

		byte[] payload = CustomModules.getUtility().append(new byte[][] { ICodeUtility.uidForFlags(flags, uid),
				new byte[] { firstBlockNumber, (byte) (blockCount - 1) } });

		ApduCommand command = new ApduCommand(flags,
				(byte) 0x2D, payload);
		ApduResponse response = ApduCommand.transceive(session.getApduHandler(), command);
		return response.getData();
	}

	@Override
	public byte[] readSRAM(byte flags, byte firstBlockNumber, byte blockCount) {
		// Accepts 1 to 64 blocks; the count goes out minus one, so 64 is sent as 0x3F.
		if (blockCount > 64) {
			throw new UsageException(
					"Invalid Params:[Number of Blocks cannot be greater than 64]");
		} else if (blockCount <= 0) {
			throw new UsageException(
					"Number of blocks must be greater then zero");
		}
		byte[] uid = session.getUid();

		byte[] payload = CustomModules.getUtility().append(new byte[][] { new byte[] { uid[6] },
				ICodeUtility.uidForFlags(flags, uid), new byte[] { firstBlockNumber },
				new byte[] { (byte) (blockCount - 1) } });

		ApduCommand command = new ApduCommand(flags, (byte) 0xD2, payload);

		ApduResponse response = ApduCommand.transceive(
				session.getApduHandler(), command);
		return response.getData();
	}

	@Override
	public byte[] writeSRAM(byte flags, byte firstBlockNumber, byte blockCount, byte[] data) {
		if (blockCount > 64) {
			throw new UsageException(
					"Invalid Params:[Number of Blocks cannot be greater than 64]");
		} else if (blockCount <= 0) {
			throw new UsageException(
					"Number of blocks must be greater then zero");
		}
		if ((data == null) || (data.length == 0)) {
			throw new UsageException(
					"Invalid Params:[dataToWrite");
		}
		// dataBlocks counts whole 4-byte blocks. The next check rejects data that holds fewer than
		// blockCount blocks: blockCount 3 with 8 bytes gives dataBlocks 2, and 2 >= 2 throws,
		// while 12 bytes passes.
		int dataBlocks = data.length / 4;
		if ((blockCount - 1) >= dataBlocks) {
			throw new UsageException(
					"Invalid Params:[numberOfBlocks]");
		}

		// Up to 259 bytes still gives 64 blocks and passes. The whole data array is sent, even
		// beyond blockCount blocks.
		if (dataBlocks > 64) {
			throw new UsageException(
					"Invalid Params:[Invalid Data Length]");
		}
		byte[] uid = session.getUid();

		byte[] payload = CustomModules.getUtility().append(new byte[][] { new byte[] { uid[6] },
				ICodeUtility.uidForFlags(flags, uid), new byte[] { firstBlockNumber },
				new byte[] { (byte) (blockCount - 1) }, data });

		// Command code 0xD3; unlike most writes here, this returns the response data.
		ApduCommand command = new ApduCommand(flags, (byte) 0xD3,
				payload);

		ApduResponse response = ApduCommand.transceive(
				session.getApduHandler(), command);
		return response.getData();
	}

	@Override
	public void protectPage(byte flags, byte pointer, byte protectionStatus) {

		byte[] uid = session.getUid();
		// pointer and protectionStatus are sent as two raw bytes after the UID fields; command
		// code 0xB6.
		byte[] payload = CustomModules.getUtility().append(new byte[][] { new byte[] { uid[6] },
				ICodeUtility.uidForFlags(flags, uid), new byte[] { pointer, protectionStatus } });

		ApduCommand command = new ApduCommand(flags, (byte) 0xB6, payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public void lockPageProtectionCondition(byte flags, byte pointer) {

		logger.log(ILogger.LogLevel.DEBUG, TAG,
				"lockPageProtectionCondition :");

		byte[] uid = session.getUid();
		byte[] payload = CustomModules.getUtility().append(
				uid[6],
				new byte[][] { ICodeUtility.uidForFlags(flags, uid),
						new byte[] { pointer } });

		// Command code 0xB7 with the pointer byte after the UID fields; no response data is
		// returned.
		ApduCommand command = new ApduCommand(flags,
				(byte) 0xB7, payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public byte[] getLockPageProtectionPage(byte flags, byte pointer) {

		// Returns an empty array without sending any command.
		return new byte[0];
	}

	@Override
	public byte[] getMultipleBlockProtectionStatus(byte flags, byte pointer, byte size) {

		logger.log(ILogger.LogLevel.DEBUG, TAG,
				"getMultipleBlockProtectionStatus :");
		byte[] uid = session.getUid();
		// pointer and size go out unchanged, with no minus-one adjustment; command code 0xB8.
		byte[] payload = CustomModules.getUtility().append(new byte[][] { new byte[] { uid[6] },
				ICodeUtility.uidForFlags(flags, uid),
				new byte[] { pointer, size } });

		ApduCommand command = new ApduCommand(flags,
				(byte) 0xB8, payload);
		ApduResponse response = ApduCommand.transceive(session.getApduHandler(), command);
		return response.getData();

	}

	@Override
	public void setEAS(byte flags) {
		byte[] uid = session.getUid();
		// Set, reset and lock EAS share this payload of uid[6] and the addressed UID and differ
		// only in command codes 0xA2, 0xA3 and 0xA4.
		byte[] payload = CustomModules.getUtility().append(uid[6], ICodeUtility.uidForFlags(flags, uid));
		ApduCommand command = new ApduCommand(flags, (byte) 0xA2, payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public void resetEAS(byte flags) {
		byte[] uid = session.getUid();
		byte[] payload = CustomModules.getUtility().append(uid[6], ICodeUtility.uidForFlags(flags, uid));
		ApduCommand command = new ApduCommand(flags, (byte) 0xA3, payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public void lockEAS(byte flags) {
		byte[] uid = session.getUid();
		byte[] payload = CustomModules.getUtility().append(uid[6], ICodeUtility.uidForFlags(flags, uid));
		ApduCommand command = new ApduCommand(flags, (byte) 0xA4, payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public byte[] setEASAlarm(byte flags, byte easIdMaskLength, byte[] easIdMask) {
		byte[] uid = session.getUid();
		byte[] basePayload = CustomModules.getUtility().append(uid[6], ICodeUtility.uidForFlags(flags, uid));
		// the EAS ID mask is only sent when bit 0x40 is set and bit 0x04 is not
		byte[] payload = ((flags & 0x04) != 0x04 && (flags & 0x40) == 0x40)
				? CustomModules.getUtility().append(new byte[][] { basePayload, { easIdMaskLength }, easIdMask })
				: basePayload;
		// Command code 0xA5; the response data is returned to the caller.
		ApduCommand command = new ApduCommand(flags, (byte) 0xA5, payload);
		ApduResponse response = ApduCommand.transceive(session.getApduHandler(), command);
		return response.getData();
	}

	@Override
	public void setPasswordProtectEASAFI(byte flags) {
		byte[] uid = session.getUid();
		// Command code 0xA6, with no arguments beyond the UID fields.
		byte[] payload = CustomModules.getUtility().append(uid[6], ICodeUtility.uidForFlags(flags, uid));
		ApduCommand command = new ApduCommand(flags, (byte) 0xA6, payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public void writeEASId(byte flags, byte[] easId) {
		byte[] uid = session.getUid();
		// easId is appended without a length check; command code 0xA7.
		byte[] payload = CustomModules.getUtility().append(uid[6],
				new byte[][] { ICodeUtility.uidForFlags(flags, uid), easId });
		ApduCommand command = new ApduCommand(flags, (byte) 0xA7, payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public byte[] getNXPSystemInfo(byte flags) {
		byte[] uid = session.getUid();
		byte[] payload = CustomModules.getUtility().append(new byte[][] { { uid[6] },
				ICodeUtility.uidForFlags(flags, uid) });
		// Command code 0xAB; the response is returned without parsing.
		ApduCommand command = new ApduCommand(flags, (byte) 0xAB, payload);
		ApduResponse response = ApduCommand.transceive(session.getApduHandler(), command);
		return response.getData();
	}

	@Override
	public byte[] getRandomNumber(byte flags) {
		byte[] uid = session.getUid();
		byte[] payload = CustomModules.getUtility().append(new byte[][] { { uid[6] },
				ICodeUtility.uidForFlags(flags, uid) });
		// Command code 0xB2; setPassword, destroy and enablePrivacy use this result to mask their
		// passwords.
		ApduCommand command = new ApduCommand(flags, (byte) 0xB2, payload);
		ApduResponse response = ApduCommand.transceive(session.getApduHandler(), command);
		return response.getData();
	}

	@Override
	public byte[] getRandomNumberWithUidZero(byte flags) {
		// Fixed UID with 0x04 at index 6, so uid[6] and the addressed UID field do not depend on
		// the session.
		byte[] uid = { 0, 0, 0, 0, 0, 0, 0x04, (byte) 0xE0 };
		byte[] payload = CustomModules.getUtility().append(new byte[][] { { uid[6] },
				ICodeUtility.uidForFlags(flags, uid) });
		ApduCommand command = new ApduCommand(flags, (byte) 0xB2, payload);
		ApduResponse response = ApduCommand.transceive(session.getApduHandler(), command);
		return response.getData();
	}

	@Override
	public void setPassword(byte flags, byte passwordId, byte[] password) throws UsageException,
			PICCException, InvalidResponseLengthException {
		// The random number is fetched before the length check, so a wrong-length password still
		// causes one tag round trip.
		byte[] randomNumber = getRandomNumber(flags);
		if (password.length != 4) {
			throw new UsageException("Invalid parameter length: [password]");
		}
		byte[] uid = session.getUid();
		// the password is XORed with the tag's random number repeated twice
		byte[] maskedPassword = CustomModules.getUtility()
				.xor(password, CustomModules.getUtility().append(new byte[][] { randomNumber, randomNumber }));
		// maskedPassword follows passwordId. For example, a two-byte random AB CD gives the mask
		// AB CD AB CD, and password 11 22 33 44 is sent as BA EF 98 89; command code 0xB3.
		byte[] payload = CustomModules.getUtility().append(new byte[][] { { uid[6] },
				ICodeUtility.uidForFlags(flags, uid), { passwordId }, maskedPassword });
		ApduCommand command = new ApduCommand(flags, (byte) 0xB3, payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public void writePassword(byte flags, byte passwordId, byte[] password) throws UsageException,
			PICCException, InvalidResponseLengthException {
		if (password.length != 4) {
			throw new UsageException("Invalid parameter length: [password]");
		}
		byte[] uid = session.getUid();
		// Unlike setPassword, the password is sent as given with no random-number mask; command
		// code 0xB4.
		byte[] payload = CustomModules.getUtility().append(new byte[][] { { uid[6] },
				ICodeUtility.uidForFlags(flags, uid), { passwordId }, password });
		ApduCommand command = new ApduCommand(flags, (byte) 0xB4, payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public void lockPassword(byte flags, byte passwordId) {
		byte[] uid = session.getUid();
		byte[] payload = CustomModules.getUtility().append(new byte[][] { { uid[6] },
				ICodeUtility.uidForFlags(flags, uid), { passwordId } });
		// Command code 0xB5 locks the password identified by passwordId.
		ApduCommand command = new ApduCommand(flags, (byte) 0xB5, payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public void destroy(byte flags, byte[] password) throws UsageException, PICCException,
			InvalidResponseLengthException {
		byte[] randomNumber = getRandomNumber(flags);
		if (password.length != 4) {
			throw new UsageException("Invalid parameter length: [password]");
		}
		byte[] uid = session.getUid();
		byte[] maskedPassword = CustomModules.getUtility()
				.xor(password, CustomModules.getUtility().append(new byte[][] { randomNumber, randomNumber }));
		// Same masking as setPassword, but the payload has no passwordId; command code 0xB9.
		byte[] payload = CustomModules.getUtility().append(new byte[][] { { uid[6] },
				ICodeUtility.uidForFlags(flags, uid), maskedPassword });
		ApduCommand command = new ApduCommand(flags, (byte) 0xB9, payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public void enablePrivacy(byte flags, byte[] password) throws UsageException, PICCException,
			InvalidResponseLengthException {
		byte[] randomNumber = getRandomNumber(flags);
		if (password.length != 4) {
			throw new UsageException("Invalid parameter length: [password]");
		}
		byte[] uid = session.getUid();
		byte[] maskedPassword = CustomModules.getUtility()
				.xor(password, CustomModules.getUtility().append(new byte[][] { randomNumber, randomNumber }));
		// Same masking and layout as destroy, under command code 0xBA.
		byte[] payload = CustomModules.getUtility().append(new byte[][] { { uid[6] },
				ICodeUtility.uidForFlags(flags, uid), maskedPassword });
		ApduCommand command = new ApduCommand(flags, (byte) 0xBA, payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

	@Override
	public void enable64BitPasswordProtection(byte flags) {
		byte[] uid = session.getUid();
		byte[] payload = CustomModules.getUtility().append(new byte[][] { { uid[6] },
				ICodeUtility.uidForFlags(flags, uid) });
		// Command code 0xBB with only uid[6] and the addressed UID.
		ApduCommand command = new ApduCommand(flags, (byte) 0xBB, payload);
		ApduCommand.transceive(session.getApduHandler(), command);
	}

}
