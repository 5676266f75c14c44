package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

class DESFireEV2Impl extends DESFireBase implements IDESFireEV2 {
	
	// /////////////////////////////////////////////////////////////////////////
	// class fields
	// /////////////////////////////////////////////////////////////////////////

	// Counters shared with the rest of the class for its branch selection.
	private static int branchCounter = 1;
	private static int branchSeed = 53;
	private static int branchState;

	private IDESFireEV2.SubType subType = IDESFireEV2.SubType.UNKNOWN;

	/** Set while an EV2 first authentication is active. */
	boolean secureMessaging = false;

	private byte[] dataBuffer = null;

	/** When 1, key numbers at application level are sent with bit 0x80 set. */
	private int authState = 0;

	/** Transaction identifier returned by the card on EV2 first authentication. */
	private byte[] sessionIv = null;

	private int commandCounter = 0;

	/** EV2 MAC session key. */
	private IKeyData currentKeyData = null;

	private byte[] commandIv = null;

	/** Response IV. */
	private byte[] pendingData = null;

	private int extraCount = 0;

	private boolean statusFlag = false;

	static {
		// (1 + 91) % 128 gives 92.
		branchState = (branchCounter + 91) % 128;
	}
	
	/**
	 * Instantiates a new deSFire ev2 impl.
	 *
	 * @param customModules the custom modules
	 */
	DESFireEV2Impl(CustomModules customModules) {
		super(customModules);
		this.cardType = CardType.DESFireEV2;
	}

	/**
	 * Drops the last byte and the zero bytes before it.
	 *
	 * @param data the data
	 * @return the shortened data, or the input if nothing is left
	 */
	private static byte[] stripTrailingZeros(byte[] data) {
		// Drops the last byte, then keeps dropping while the byte before the end is zero. For
		// example, {1,2,0,0,9} gives {1,2}. An empty array is returned as is.
		int length = data.length;
		if (length != 0) {
			do {
				length--;
			} while (data[length - 1] == 0);
		}
		if (length == 0) {
			return data;
		}
		return Arrays.copyOfRange(data, 0, length);
	}

	/**
	 * Authenticates with the given key.
	 * 
	 * 
	 * @param cardKeyNo
	 *            Key Number
	 * @param newAuthType
	 *            The Authenticate Mode
	 * @param newKeyType
	 *            the type of key
	 * @param keyData
	 *            Key Data
	 */
	@Override
	public void authenticate(int cardKeyNo, IDESFireEV1.AuthType newAuthType, KeyType newKeyType, IKeyData keyData) {
		// At application level with authState 1, the key number gets bit 0x80. The byte cast keeps
		// the low 8 bits, so key 2 becomes 0x82, held as the int -126.
		if (protocolMode != 0 && authState == 1) {
			cardKeyNo = (byte) (cardKeyNo | 0x80);
		}
		super.authenticate(cardKeyNo, newAuthType, newKeyType, keyData);
	}
	
	@Override
	final void doAuthenticate(int authMode, KeyType keyType, IKeyData keyData, IDESFireEV1.AuthType authType) {
		super.doAuthenticate(authMode, keyType, keyData, authType);
	}

	/**
	 * Authenticates with the given key; keys 1 to 4 at PICC level leave no
	 * session behind.
	 * 
	 * 
	 * @param refId
	 *            Key number
	 * @param newKeyType
	 *            the type of key
	 * @param keyData
	 *            the key data
	 * @param newAuthType
	 *            The Authenticate Mode
	 */
	@Override
	final void authenticateSession(int refId, KeyType newKeyType, IKeyData keyData, IDESFireEV1.AuthType newAuthType) {

		// Computed before authenticating, from the key number as passed and the level at entry.
		boolean resetAfter = protocolMode == 0 && (refId == 1 || refId == 2 || refId == 3 || refId == 4);

		// The same 0x80 marking as in authenticate is applied here.
		super.authenticateSession(protocolMode != 0 && authState == 1 ? (int) (byte) (refId | 0x80) : refId,
				newKeyType, keyData, newAuthType);

		if (resetAfter)
			resetState();		
	}


	/**
	 * Checks if is key no allowed.
	 *
	 * @param keyNo the key no
	 * @return true, if is key no allowed
	 */
	boolean isKeyNoAllowed(int keyNo) {
		// True only at PICC level with an active session and key 1 to 4.
		return (protocolMode == 0) && (sessionActive)
				&& (keyNo == 1 || keyNo == 2
				|| keyNo == 3 || keyNo == 4);
	}

	/**
	 * Authenticate EV2 in the given mode Steps.
	 *
	 * @param isNonFirst the is non first
	 * @param refKeyNo the ref key no
	 * @param sessionAuthKey the session auth key
	 * @param pCDCap2Inp the p cd cap2 inp
	 */
	private void authenticateEV2(boolean isNonFirst, int refKeyNo, IKeyData sessionAuthKey, byte[] pCDCap2Inp) {
		try {
			if (isNonFirst && !secureMessaging)
				throw new UsageException("EV2 non first authentication requires active EV2 first authentication");

			byte[] pCDCap2;
			if (null == pCDCap2Inp)
				pCDCap2 = new byte[] {};
			else
				pCDCap2 = pCDCap2Inp;
			
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "authenticateEV2 PARAMETERS: isNonFirst:" + isNonFirst + "cardKeyNo:" + refKeyNo + "lenCap:" + (byte)pCDCap2.length + "pCDcap2:" + utility.byteToHexString(pCDCap2));

			// True only for PICC keys 1 to 4 at PICC level; that authentication still runs but
			// ends in resetState instead of a session.
			boolean nonNativeISO = isKeyNoAllowed(refKeyNo);

			// Except for that case, non-first authentication needs an active EV2 first
			// authentication.
			if (!nonNativeISO && isNonFirst) {
				if (!secureMessaging)
					throw new UsageException("Authenticate EV2 First Must be Done Except For Originality Check");
			}

			sessionKey = sessionAuthKey;

			if (protocolMode != 0 && !nonNativeISO && (authState == 1))
				refKeyNo = (byte) (refKeyNo | 0x80);

			byte[] respRndBEnc;
			// Cleared before any exchange, so a failure part way through leaves no EV2 session
			// marked active.
			secureMessaging = false;
			byte[] cmd;
			if (!isNonFirst) {
				// Native frame: 0x71, key number, PCDcap2 length as one byte, then the PCDcap2
				// bytes.
				cmd = utility.append((byte) 0x71, new byte[][] { { (byte) refKeyNo, (byte) pCDCap2.length }, pCDCap2 });
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "First Command-->" + utility.byteToHexString(cmd));
				if (getCommandSet() == IDESFireEV1.CommandSet.ISO) {
					byte[] cmd1Response = modules.getTransceive().apduExchange(
							wrapCommand((byte) 0x71, CustomModules.getUtility().append(new byte[][] { { (byte) refKeyNo, (byte) pCDCap2.length }, pCDCap2 })));
					checkIsoResponse(cmd1Response);
					// ISO replies end with a 2-byte status word; native replies start with one
					// status byte.
					respRndBEnc = Arrays.copyOfRange(cmd1Response, 0, cmd1Response.length - 2);
				} else {
					byte[] cmd1Response = modules.getTransceive().apduExchange(cmd);
					checkNativeResponse(cmd1Response);
					respRndBEnc = Arrays.copyOfRange(cmd1Response, 1, cmd1Response.length);
				}
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "First Command Response-->" + utility.byteToHexString(respRndBEnc));
			} else {
				cmd = new byte[] { (byte) refKeyNo };
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "NON First Command-->" + utility.byteToHexString(cmd));
				if (getCommandSet() == IDESFireEV1.CommandSet.ISO) {
					byte[] cmd1Response = modules.getTransceive().apduExchange(wrapCommand((byte) 0x77, cmd));
					checkIsoResponse(cmd1Response);
					respRndBEnc = Arrays.copyOfRange(cmd1Response, 0, cmd1Response.length - 2);
				} else {
					byte[] cmd1Response = modules.getTransceive().apduExchange(utility.append((byte) 0x77, new byte[] { (byte) refKeyNo }));
					checkNativeResponse(cmd1Response);
					respRndBEnc = Arrays.copyOfRange(cmd1Response, 1, cmd1Response.length);
				}
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "NON First Response-->" + utility.byteToHexString(respRndBEnc));
			}

			// Scratch is zeroed before each crypto step below.
			scratch = new byte[16];
			Arrays.fill(scratch, (byte) 0);
			
			byte[] challengeRndA = random.generateRandom(16);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "rndA " + challengeRndA.length + "   " + utility.byteToHexString(challengeRndA));

			byte[] rndB = super.transformBlock(respRndBEnc, CipherMode.DECRYPT);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "rndB " + rndB.length + "   " + utility.byteToHexString(rndB));

			// Example: RndB 01 02 .. 10 becomes 02 .. 10 01.
			byte[] rndB1 = utility.rotateOneByteLeft(rndB);
			byte[] rndARndB1 = utility.concat(challengeRndA, rndB1);
			Arrays.fill(scratch, (byte) 0);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "rndARndB1 " + rndARndB1.length + "   " + utility.byteToHexString(rndARndB1));

			byte[] encRndARndB1 = super.transformBlock(rndARndB1, CipherMode.ENCRYPT);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "encRndARndB1 " + encRndARndB1.length + "   " + utility.byteToHexString(encRndARndB1));

			byte[] respRndA1Enc;

			//Second Step
			switch (commandSet) {
				case NATIVE: {
					modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "authenticateEV2First - Step 2");
					byte[] cmd2Response = modules.getTransceive()
							.apduExchange(utility.append((byte) 0xAF, encRndARndB1));
					checkNativeResponse(cmd2Response);
					respRndA1Enc = Arrays.copyOfRange(cmd2Response, 1, cmd2Response.length);
					break;
				}
				case ISO: {
					modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "authenticateEV2First - Step 2");
					byte[] cmd2 = utility.append(new byte[][] {
							{ (byte) 0x90, (byte) 0xAF, (byte) 0, (byte) 0, (byte) (challengeRndA.length << 1) },
							encRndARndB1, { (byte) 0x00 } });
					byte[] cmd2Response = modules.getTransceive().apduExchange(cmd2);
					checkIsoResponse(cmd2Response);
					respRndA1Enc = Arrays.copyOfRange(cmd2Response, 0, cmd2Response.length - 2);
					break;
				}
				default:
					throw new UsageException("Invalid command set");
			}

			modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "resp " + respRndA1Enc.length + "   " + utility.byteToHexString(respRndA1Enc));

			Arrays.fill(scratch, (byte) 0);
			byte[] respRndA1 = super.transformBlock(respRndA1Enc, CipherMode.DECRYPT);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "plainresp "+ respRndA1.length + "   " + utility.byteToHexString(respRndA1));

			// The first authentication answers with TI (4 bytes) before RndA'
			byte[] rndA1;
			if (!isNonFirst) {
				// RndA' sits at bytes 4 to 19, after the 4-byte TI; any bytes after it are not
				// used here.
				rndA1 = Arrays.copyOfRange(respRndA1, 4, 20);
			} else {
				rndA1 = respRndA1;
			}

			//Third Step
			byte[] rndA = utility.rotateOneByteLeft(challengeRndA);

			modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "rndA2=" + utility.byteToHexString(rndA));
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "rndA1=" +utility.byteToHexString(rndA1));

			// A mismatch means the card did not prove it holds the key, so state is reset before
			// throwing.
			if (!(Arrays.equals(rndA, rndA1))) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "Error:  authenticateEV2First step 3");
				resetState();
				throw new SecurityException("Mismatch in random number exchanged ");
			}

			if (!isNonFirst) {
				// The TI and a command counter of 0 start a new session only on first
				// authentication.
				sessionIv = Arrays.copyOfRange(respRndA1, 0, 4);
				commandCounter = 0x0000;
			}
			Arrays.fill(scratch, (byte) 0);

			// Session vector for the encryption key, 32 bytes: label A5 5A, then 00 01 00 80,
			// RndA[0..1], RndA[2..7] XOR RndB[0..5], RndB[6..15], RndA[8..15] (6+2+6+10+8).
			byte[] encKeyMaterialFin=utility.append(new byte[][] {
						{ (byte) 0xA5, (byte) 0x5A, (byte) 0x00, (byte) 0x01, (byte) 0x00 , (byte) 0x80 },
						Arrays.copyOfRange(challengeRndA, 0, 2), utility.xor(Arrays.copyOfRange(challengeRndA, 2, 8), Arrays.copyOfRange(rndB, 0, 6)),
						Arrays.copyOfRange(rndB, 6, 16),
						Arrays.copyOfRange(challengeRndA, 8, 16) });

			// The MAC vector matches the encryption vector except that its label is 5A A5.
			byte[] macKeyMaterialFin=utility.append(new byte[][] {
						{ (byte) 0x5A, (byte) 0xA5, (byte) 0x00, (byte) 0x01, (byte) 0x00 , (byte) 0x80 },
						Arrays.copyOfRange(challengeRndA, 0, 2), utility.xor(Arrays.copyOfRange(challengeRndA, 2, 8), Arrays.copyOfRange(rndB, 0, 6)),
						Arrays.copyOfRange(rndB, 6, 16),
						Arrays.copyOfRange(challengeRndA, 8, 16) });

			Arrays.fill(scratch, (byte) 0);
			// Both CMACs must use the authentication key still held in sessionKey, so they run
			// before sessionKey is replaced below.
			byte[] encSessionKey = crypto.getCMAC(sessionKey, encKeyMaterialFin);
			Arrays.fill(scratch, (byte) 0);
			byte[] macSessionKey = crypto.getCMAC(sessionKey, macKeyMaterialFin);

			currentKeyData = crypto.getKeyInfo(macSessionKey);
			sessionKey = crypto.getKeyInfo(encSessionKey);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "Ev2 Encryption Session key derived");
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "Ev2 Mac Session key derived");
			byte[] iVData;
			// Only the first authentication sets TI, counter and IVs; a non-first one keeps the
			// ones already in place.
			if (!isNonFirst) {
				// The IV input is 16 bytes: a 2-byte label, the 4-byte TI, a 2-byte command
				// counter (0 here), then 8 zero bytes. It is encrypted under the new encryption
				// session key with no IV.
				iVData = utility.append(new byte[][] { { (byte) 0xA5, (byte) 0x5A }, sessionIv, utility.intToBytes(commandCounter, 2), { 0, 0, 0, 0, 0, 0, 0, 0 } });
				Arrays.fill(scratch, (byte) 0);
				commandIv = crypto.encrypt(sessionKey, null, iVData);

				modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "Command IV " + utility.byteToHexString(commandIv));

				iVData = utility.append(new byte[][] { { (byte) 0x5A, (byte) 0xA5 }, sessionIv, utility.intToBytes(commandCounter, 2), { 0, 0, 0, 0, 0, 0, 0, 0 } });
				Arrays.fill(scratch, (byte) 0);
				pendingData= crypto.encrypt(sessionKey, null, iVData);

				modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "Response IV " + utility.byteToHexString(pendingData));
			}
			Arrays.fill(scratch, (byte) 0);

			// Only a native key authentication sets authenticated, secureMessaging and the key
			// number, and increments the license counter.
			if (!nonNativeISO) {
				authenticated = true;
				secureMessaging = true;
				authKeyNo = refKeyNo;
				authType = IDESFireEV1.AuthType.AES;
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "authenticateEV2 RESULT: SUCCESS");
				LicenseManager.incrementCounter();
				return;
			}
			resetState();
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "authenticateEV2 RESULT: SUCCESS");
		}catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}

	/**
	 * Method to wrap command for ISO7816-Commands.
	 *
	 * @param cmd the cmd
	 * @param params the parameters to be wrapped
	 *
	 * @return the wrapped command
	 */
	private byte[] wrapCommand(byte cmd, byte[] params) {
		// ISO 7816 wrapping: 90 cmd 00 00 Lc data 00. Lc is one byte, so only the low 8 bits of
		// the data length are sent. For example, 0x77 with {0x81} gives 90 77 00 00 01 81 00.
		byte[] temp_1 = Arrays.copyOf(new byte[] { (byte) 0x90, cmd, (byte)0x00, (byte)0x00 }, 4);
		byte[] temp_2 = utility.append(temp_1, (byte) params.length);
		byte[] temp_3 = utility.append(new byte[][] { temp_2, params });
		byte[] temp_4 = utility.append(new byte[][] { temp_3, { (byte)0x00 } });
		return temp_4;
	}

	@Override
	public EV1KeySettings getKeySettings() {
		EV1KeySettings keySettings = null;
		try {
			CommandFrame frame = new CommandFrame((byte) 0x45, getCommunicationType((byte) 0x45), getCommandSet());
			ApduExchange exchange = new ApduExchange(getCommunicationType((byte) 0x45), getCommandSet());
			transceiveFrame(frame, exchange);
			validateExchange(exchange);

			final byte[] response = exchange.response;
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "getKeySettings " + "RESULT:" + utility.byteToHexString(response));

			// At PICC level only the first response byte is read, as EV1 PICC key settings.
			// Otherwise the whole response is parsed as EV2 application key settings.
			if (protocolMode == 0) {
				// even though it's EV2, keySettings will be of EV1 type for
				// master key
				keySettings = new EV1PICCKeySettings(response[0]);
			} else {
				keySettings = EV2ApplicationKeySettings.fromBytes(response);
			}
		} catch(ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response");
		}
		return keySettings;
	}

	/**
	 * To Get the Key version for the specified key Number
	 *
	 * @param keyNo
	 *            Key Number
	 * @return The Key version for the specified key no
	 */
	@Override
	public final byte getKeyVersionFor(int keyNo) {
		// The key number gets the same 0x80 marking as in authenticate.
		if (protocolMode != 0 && authState == 1) {
			keyNo = (byte) (keyNo | 0x80);
		}
		return super.getKeyVersionFor(keyNo);

	}

}
