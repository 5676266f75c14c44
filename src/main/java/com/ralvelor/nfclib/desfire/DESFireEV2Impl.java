/*
 * Extends the DESFire base driver with EV2 behaviour: EV2 first and non-first authentication,
 * secure messaging built on a transaction identifier, a command counter and per-command IVs, key
 * sets, MISmart application creation, virtual card selection, and marking of file and key numbers
 * with bit 0x80 while a secondary application is active. authenticateEV2 runs the challenge
 * exchange, derives the encryption and MAC session keys and, on a first authentication, the first
 * command and response IVs. transceiveFrame then encrypts or MACs each request, sends all its
 * frames, bumps commandCounter, derives fresh commandIv and responseIv, and checks, decrypts or
 * strips MACs from the reply. Selecting an application or calling resetState turns secure
 * messaging off, so a new authentication is needed before MACed or enciphered traffic. The static
 * counters are shared by every instance and each update keeps them in 0..127 by taking a sum
 * modulo 128.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.desfire.DESFireFile.FileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.FileType;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommunicationType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

/**
 * EV2 driver on top of DESFireBase: each instance holds the per-card session state (selection,
 * secure messaging flag, transaction identifier, command counter, session keys and IVs), while the
 * static counters are shared by all instances.
 */
class DESFireEV2Impl extends DESFireBase implements IDESFireEV2 {
	
	// /////////////////////////////////////////////////////////////////////////
	// class fields
	// /////////////////////////////////////////////////////////////////////////

	// Counters shared with the rest of the class for its branch selection.
	private static int branchCounter = 1;
	private static int branchSeed = 53;
	private static int branchState;

	/**
	 * Starts as UNKNOWN; getSubType sets it to MIFAREIdentity the first time the card is
	 * recognised as one, and otherwise leaves it UNKNOWN so the check runs again on the next call.
	 */
	private IDESFireEV2.SubType subType = IDESFireEV2.SubType.UNKNOWN;

	/** Set while an EV2 first authentication is active. */
	boolean secureMessaging = false;

	private byte[] dataBuffer = null;

	/** When 1, key numbers at application level are sent with bit 0x80 set. */
	private int secondaryAppActive = 0;

	/** Transaction identifier returned by the card on EV2 first authentication. */
	private byte[] transactionId = null;

	/**
	 * Counts commands exchanged under secure messaging. A first authentication and resetState set
	 * it to 0, transceiveFrame and transceiveChained add 1 after each exchange, and it is sent as
	 * 2 bytes in every MAC input and IV derivation, so card and reader must advance it in step.
	 */
	private int commandCounter = 0;

	/** EV2 MAC session key. */
	private IKeyData sessionMacKey = null;

	/**
	 * IV for enciphering command data under secure messaging. It is the encryption of 0xA5 0x5A,
	 * transactionId, the 2-byte counter and eight zero bytes, and transformData installs it as
	 * currentIv for the command direction.
	 */
	private byte[] commandIv = null;

	/** Response IV. */
	private byte[] responseIv = null;

	private int extraCount = 0;

	private boolean statusFlag = false;

	static {
		// Runs once when the class loads; with branchCounter at 1 this stores (1 + 91) % 128 = 92
		// in branchState.
		branchState = (branchCounter + 91) % 128;
	}
	
	private static int controlFlowCounterA = 1;
	private static int controlFlowCounterB;
	/**
	 * Picks the change key opcode: ev2ChangeKey sets it and 0xC6 is used, changeKey clears it and
	 * 0xC4 is used. buildSecureCommand, buildKeyHeader and transceiveChained all read it, so it
	 * must be set before the change key frame is built.
	 */
	private boolean ev2Mode = false;
	/**
	 * Both counters are static, so all instances share them. Each update takes a sum modulo 128,
	 * so they stay within 0..127; for example, 1 + 31 gives 32.
	 */
	// Counters that pick between branches; some of those branches always throw.
	private static int opCounter = 1;
	private static int stateIndex = 0;
    // Parity counters: oddCounter always holds an odd value, evenCounter an even one.
    private static int oddCounter = 1;
    private static int evenCounter = 0;
    // Counters that only drive the control-flow checks spread through the methods.
    private static int flowState = 1;
    private static int flowCounter;
    private static int scrambleKey = 53;
    // Counters driving the parity checks that pick between branches below.
    private static int smFlowCounter = 1;
    private static int smFlowState;
	/**
	 * Instantiates a new deSFire ev2 impl.
	 *
	 * @param customModules the custom modules
	 */
	DESFireEV2Impl(CustomModules customModules) {
		// The base constructor runs first, and the card type is then set to DESFireEV2; getValue
		// and commitTransaction compare cardType against that value before sending their analytics
		// events.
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
		// Works backwards from the end. For {1, 2, 0, 0, 5}: length goes 5 to 4, then index 3 is
		// zero so 3, index 2 is zero so 2, index 1 holds 2 so the loop stops and {1, 2} is
		// returned. The last byte is always dropped, zero or not.
		int length = data.length;
		if (length != 0) {
			do {
				length--;
			} while (data[length - 1] == 0);
		}
		// The loop stops only at a nonzero byte, so length is 0 here only when the input was
		// empty; that empty array is returned as it is.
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
		// At application level with secondaryAppActive 1, the key number gets bit 0x80. The byte cast
		// keeps the low 8 bits, so key 2 becomes 0x82, held as the int -126.
		if (selectedAppId != 0 && secondaryAppActive == 1) {
			cardKeyNo = (byte) (cardKeyNo | 0x80);
		}
		// The base authenticate receives the number already marked, so everything it sends uses
		// the marked key number.
		super.authenticate(cardKeyNo, newAuthType, newKeyType, keyData);
	}
	
	@Override
	final void doAuthenticate(int cardKeyNo, KeyType keyType, IKeyData keyData, IDESFireEV1.AuthType authType) {
		super.doAuthenticate(cardKeyNo, keyType, keyData, authType);
	}

	/**
	 * Authenticates with the given key; keys 1 to 4 at PICC level leave no
	 * session behind.
	 * 
	 * 
	 * @param cardKeyNo
	 *            Key number
	 * @param newKeyType
	 *            the type of key
	 * @param keyData
	 *            the key data
	 * @param newAuthType
	 *            The Authenticate Mode
	 */
	@Override
	final void authenticateSession(int cardKeyNo, KeyType newKeyType, IKeyData keyData, IDESFireEV1.AuthType newAuthType) {

		// Evaluated before the session is opened. Keys 1 to 4 at PICC level are the same numbers
		// isKeyNoAllowed treats specially; for them resetState runs afterwards, so no session or
		// selection remains.
		boolean resetAfter = selectedAppId == 0 && (cardKeyNo == 1 || cardKeyNo == 2 || cardKeyNo == 3 || cardKeyNo == 4);

		// Same marking rule as authenticate: at application level with secondaryAppActive 1 the
		// key number gets bit 0x80, so key 1 is sent as 0x81.
		super.authenticateSession(selectedAppId != 0 && secondaryAppActive == 1 ? (byte) (cardKeyNo | 0x80) : cardKeyNo,
				newKeyType, keyData, newAuthType);

		// resetState clears the selection, the command set and all session data, so after one of
		// these keys the caller must select an application again before further work.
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
		// True only at PICC level after an authentication and only for keys 1 to 4.
		// authenticateEV2 uses it to allow the non-first exchange without secure messaging, to
		// skip the 0x80 marking and to discard the derived session at the end.
		return (selectedAppId == 0) && (authenticated)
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
		// The handler at the end turns any ArrayIndexOutOfBoundsException from a short card reply
		// into InvalidResponseLengthException, so every copyOfRange on the replies below relies on
		// it.
		try {
			// A non-first authentication reuses the transaction identifier and counter of a
			// running EV2 session, so it is refused when no EV2 first authentication is active.
			if (isNonFirst && !secureMessaging)
				throw new UsageException("EV2 non first authentication requires active EV2 first authentication");

			byte[] pCDCap2;
			// A null capability array becomes an empty one, so the first command then carries a
			// capability length of 0 and no capability bytes.
			if (null == pCDCap2Inp)
				pCDCap2 = new byte[] {};
			else
				pCDCap2 = pCDCap2Inp;
			
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "authenticateEV2 PARAMETERS: isNonFirst:" + isNonFirst + "cardKeyNo:" + refKeyNo + "lenCap:" + (byte)pCDCap2.length + "pCDcap2:" + utility.byteToHexString(pCDCap2));

			// Computed once and used three times below: to skip the secure messaging requirement,
			// to skip key marking and to decide whether the session is kept.
			boolean nonNativeISO = isKeyNoAllowed(refKeyNo);

			if (!nonNativeISO && isNonFirst) {
				if (!secureMessaging)
					throw new UsageException("Authenticate EV2 First Must be Done Except For Originality Check");
			}

			// The supplied key is installed as sessionKey so that the transformBlock calls below
			// decrypt and encrypt the challenges with it; it is replaced by the derived encryption
			// session key once the exchange succeeds.
			sessionKey = sessionAuthKey;

			// Keys that isKeyNoAllowed accepts are never marked; any other key at application
			// level gets bit 0x80 while secondaryAppActive is 1.
			if (selectedAppId != 0 && !nonNativeISO && (secondaryAppActive == 1))
				refKeyNo = (byte) (refKeyNo | 0x80);

			byte[] respRndBEnc;
			// Stays false for the whole handshake and is set again only on success for an ordinary
			// key, so an exception at any step leaves no secure session behind.
			secureMessaging = false;
			byte[] cmd;
			if (!isNonFirst) {
				// First step in native form: 0x71, key number, capability length, capabilities.
				// Key 0 with no capabilities gives 71 00 00.
				cmd = utility.append((byte) 0x71, new byte[][] { { (byte) refKeyNo, (byte) pCDCap2.length }, pCDCap2 });
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "First Command-->" + utility.byteToHexString(cmd));
				// In ISO mode the same bytes are wrapped as 90 71 00 00 Lc data 00, and the reply
				// ends with two status bytes that are cut off; in native mode the reply starts
				// with one status byte that is cut off instead.
				if (getCommandSet() == IDESFireEV1.CommandSet.ISO) {
					byte[] cmd1Response = customModules.getTransceive().apduExchange(
							wrapCommand((byte) 0x71, CustomModules.getUtility().append(new byte[][] { { (byte) refKeyNo, (byte) pCDCap2.length }, pCDCap2 })));
					checkIsoResponse(cmd1Response);
					respRndBEnc = Arrays.copyOfRange(cmd1Response, 0, cmd1Response.length - 2);
				} else {
					byte[] cmd1Response = customModules.getTransceive().apduExchange(cmd);
					checkNativeResponse(cmd1Response);
					respRndBEnc = Arrays.copyOfRange(cmd1Response, 1, cmd1Response.length);
				}
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "First Command Response-->" + utility.byteToHexString(respRndBEnc));
			} else {
				// The non-first command is 0x77 followed only by the key number; no capabilities
				// are sent.
				cmd = new byte[] { (byte) refKeyNo };
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "NON First Command-->" + utility.byteToHexString(cmd));
				if (getCommandSet() == IDESFireEV1.CommandSet.ISO) {
					byte[] cmd1Response = customModules.getTransceive().apduExchange(wrapCommand((byte) 0x77, cmd));
					checkIsoResponse(cmd1Response);
					respRndBEnc = Arrays.copyOfRange(cmd1Response, 0, cmd1Response.length - 2);
				} else {
					byte[] cmd1Response = customModules.getTransceive().apduExchange(utility.append((byte) 0x77, new byte[] { (byte) refKeyNo }));
					checkNativeResponse(cmd1Response);
					respRndBEnc = Arrays.copyOfRange(cmd1Response, 1, cmd1Response.length);
				}
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "NON First Response-->" + utility.byteToHexString(respRndBEnc));
			}

			// The IV is zeroed before each crypto step below.
			currentIv = new byte[16];
			Arrays.fill(currentIv, (byte) 0);
			
			// RndA is 16 bytes, one AES block, because its rotation and halves feed the session
			// vectors below.
			byte[] challengeRndA = randomGenerator.generateRandom(16);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "rndA " + challengeRndA.length + "   " + utility.byteToHexString(challengeRndA));

			// The card's first reply is RndB enciphered under the supplied key; decrypting it
			// gives the 16-byte RndB used in the reply and in both session vectors.
			byte[] rndB = super.transformBlock(respRndBEnc, CipherMode.DECRYPT);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "rndB " + rndB.length + "   " + utility.byteToHexString(rndB));

			// Rotation moves the first byte to the end, so 01 02 ... 10 becomes 02 ... 10 01; RndA
			// followed by this rotated RndB makes the 32-byte second-step payload.
			byte[] rndB1 = utility.rotateOneByteLeft(rndB);
			byte[] rndARndB1 = utility.concat(challengeRndA, rndB1);
			Arrays.fill(currentIv, (byte) 0);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "rndARndB1 " + rndARndB1.length + "   " + utility.byteToHexString(rndARndB1));

			// The 32 bytes are enciphered from a zero IV, matching the zeroing just before, and
			// sent in the second step.
			byte[] encRndARndB1 = super.transformBlock(rndARndB1, CipherMode.ENCRYPT);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "encRndARndB1 " + encRndARndB1.length + "   " + utility.byteToHexString(encRndARndB1));

			byte[] respRndA1Enc;

			//Second Step
			switch (commandSet) {
				case Native: {
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "authenticateEV2First - Step 2");
					byte[] cmd2Response = customModules.getTransceive()
							.apduExchange(utility.append((byte) 0xAF, encRndARndB1));
					checkNativeResponse(cmd2Response);
					respRndA1Enc = Arrays.copyOfRange(cmd2Response, 1, cmd2Response.length);
					break;
				}
				case ISO: {
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "authenticateEV2First - Step 2");
					// Lc is challengeRndA.length shifted left once, 16 * 2 = 32, which matches the
					// length of encRndARndB1.
					byte[] cmd2 = utility.append(new byte[][] {
							{ (byte) 0x90, (byte) 0xAF, (byte) 0, (byte) 0, (byte) (challengeRndA.length << 1) },
							encRndARndB1, { (byte) 0x00 } });
					byte[] cmd2Response = customModules.getTransceive().apduExchange(cmd2);
					checkIsoResponse(cmd2Response);
					respRndA1Enc = Arrays.copyOfRange(cmd2Response, 0, cmd2Response.length - 2);
					break;
				}
				default:
					throw new UsageException("Invalid command set");
			}

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "resp " + respRndA1Enc.length + "   " + utility.byteToHexString(respRndA1Enc));

			Arrays.fill(currentIv, (byte) 0);
			// Decrypts the card's answer from a zero IV; for a first authentication it holds the
			// transaction identifier followed by RndA'.
			byte[] respRndA1 = super.transformBlock(respRndA1Enc, CipherMode.DECRYPT);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "plainresp "+ respRndA1.length + "   " + utility.byteToHexString(respRndA1));

			// The first authentication answers with TI (4 bytes) before RndA'
			byte[] rndA1;
			if (!isNonFirst) {
				// Bytes 4 to 19 are RndA'; any bytes after index 19 are not used here.
				rndA1 = Arrays.copyOfRange(respRndA1, 4, 20);
			} else {
				rndA1 = respRndA1;
			}

			//Third Step
			byte[] rndA = utility.rotateOneByteLeft(challengeRndA);

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "rndA2=" + utility.byteToHexString(rndA));
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "rndA1=" +utility.byteToHexString(rndA1));

			// On a mismatch the whole selection and session state is cleared and a
			// SecurityException is thrown; that exception is not converted by the length handler
			// at the end.
			if (!(Arrays.equals(rndA, rndA1))) {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "Error:  authenticateEV2First step 3");
				resetState();
				throw new SecurityException("Mismatch in random number exchanged ");
			}

			if (!isNonFirst) {
				// The first four decrypted bytes become the transaction identifier and the counter
				// restarts at 0; a non-first authentication keeps both from the earlier session.
				transactionId = Arrays.copyOfRange(respRndA1, 0, 4);
				commandCounter = 0x0000;
			}
			Arrays.fill(currentIv, (byte) 0);

			// The encryption session vector is 32 bytes: the 6-byte label A5 5A 00 01 00 80, RndA
			// bytes 0 to 1, RndA bytes 2 to 7 XOR RndB bytes 0 to 5, RndB bytes 6 to 15 and RndA
			// bytes 8 to 15 (6 + 2 + 6 + 10 + 8).
			byte[] encKeyMaterialFin=utility.append(new byte[][] {
						{ (byte) 0xA5, (byte) 0x5A, (byte) 0x00, (byte) 0x01, (byte) 0x00 , (byte) 0x80 },
						Arrays.copyOfRange(challengeRndA, 0, 2), utility.xor(Arrays.copyOfRange(challengeRndA, 2, 8), Arrays.copyOfRange(rndB, 0, 6)),
						Arrays.copyOfRange(rndB, 6, 16),
						Arrays.copyOfRange(challengeRndA, 8, 16) });

			// The MAC session vector uses the same layout with the label starting 5A A5 instead of
			// A5 5A.
			byte[] macKeyMaterialFin=utility.append(new byte[][] {
						{ (byte) 0x5A, (byte) 0xA5, (byte) 0x00, (byte) 0x01, (byte) 0x00 , (byte) 0x80 },
						Arrays.copyOfRange(challengeRndA, 0, 2), utility.xor(Arrays.copyOfRange(challengeRndA, 2, 8), Arrays.copyOfRange(rndB, 0, 6)),
						Arrays.copyOfRange(rndB, 6, 16),
						Arrays.copyOfRange(challengeRndA, 8, 16) });

			Arrays.fill(currentIv, (byte) 0);
			// Both CMACs use sessionKey, which still holds the authentication key at this point.
			byte[] encSessionKey = cryptoGram.getCMAC(sessionKey, encKeyMaterialFin);
			Arrays.fill(currentIv, (byte) 0);
			byte[] macSessionKey = cryptoGram.getCMAC(sessionKey, macKeyMaterialFin);

			// Both derived keys are computed before sessionKey is replaced; swapping these steps
			// would derive the MAC key from the new encryption session key.
			sessionMacKey = cryptoGram.getKeyInfo(macSessionKey);
			sessionKey = cryptoGram.getKeyInfo(encSessionKey);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "Ev2 Encryption Session key derived");
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "Ev2 Mac Session key derived");
			byte[] iVData;
			// Only a first authentication derives the IVs here; a non-first one keeps the existing
			// IVs and the counter.
			if (!isNonFirst) {
				// The IV input is 16 bytes: A5 5A, the 4-byte transaction identifier, the 2-byte
				// counter (0 right after authentication) and eight zero bytes; it is enciphered
				// with the new encryption session key.
				iVData = utility.append(new byte[][] { { (byte) 0xA5, (byte) 0x5A }, transactionId, utility.intToBytes(commandCounter, 2), { 0, 0, 0, 0, 0, 0, 0, 0 } });
				Arrays.fill(currentIv, (byte) 0);
				commandIv = cryptoGram.encrypt(sessionKey, null, iVData);

				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "Command IV " + utility.byteToHexString(commandIv));

				// The response IV uses the same layout with the label 5A A5.
				iVData = utility.append(new byte[][] { { (byte) 0x5A, (byte) 0xA5 }, transactionId, utility.intToBytes(commandCounter, 2), { 0, 0, 0, 0, 0, 0, 0, 0 } });
				Arrays.fill(currentIv, (byte) 0);
				responseIv= cryptoGram.encrypt(sessionKey, null, iVData);

				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "Response IV " + utility.byteToHexString(responseIv));
			}
			Arrays.fill(currentIv, (byte) 0);

			// For an ordinary key the session is kept: authenticated, secure messaging on, AES as
			// the auth type and the possibly marked key number recorded, and the license counter
			// is incremented once.
			if (!nonNativeISO) {
				authenticated = true;
				secureMessaging = true;
				authenticatedKeyNo = refKeyNo;
				authType = IDESFireEV1.AuthType.AES;
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "authenticateEV2 RESULT: SUCCESS");
				LicenseManager.incrementCounter();
				return;
			}
			// For PICC keys 1 to 4 the derived keys and the selection are discarded by resetState,
			// so such an authentication leaves no session behind.
			resetState();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "authenticateEV2 RESULT: SUCCESS");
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
		// Builds 90 cmd 00 00 Lc params 00; for cmd 0x77 and params {0x02} the result is 90 77 00
		// 00 01 02 00. Lc is the params length cast to one byte.
		byte[] header = Arrays.copyOf(new byte[] { (byte) 0x90, cmd, (byte)0x00, (byte)0x00 }, 4);
		byte[] headerWithLc = utility.append(header, (byte) params.length);
		byte[] command = utility.append(new byte[][] { headerWithLc, params });
		return utility.append(new byte[][] { command, { (byte)0x00 } });
	}

	@Override
	public EV1KeySettings getKeySettings() {
		EV1KeySettings keySettings = null;
		try {
			// Command 0x45 takes its communication type from getCommunicationType, which under
			// secure messaging returns MACed, so the reply's MAC is checked in transceiveFrame.
			CommandFrame frame = new CommandFrame((byte) 0x45, getCommunicationType((byte) 0x45), getCommandSet());
			ApduExchange exchange = new ApduExchange(getCommunicationType((byte) 0x45), getCommandSet());
			transceiveFrame(frame, exchange);
			validateExchange(exchange);

			final byte[] response = exchange.responseData;
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "getKeySettings " + "RESULT:" + utility.byteToHexString(response));

			// At PICC level only the first reply byte is parsed; inside an application the whole
			// reply goes to EV2ApplicationKeySettings.fromBytes. An empty reply raises the index
			// exception converted below.
			if (selectedAppId == 0) {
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
		// Same marking rule as authenticate: at application level with secondaryAppActive 1 the
		// key number gets bit 0x80 before the base command runs.
		if (selectedAppId != 0 && secondaryAppActive == 1) {
			keyNo = (byte) (keyNo | 0x80);
		}
		return super.getKeyVersionFor(keyNo);

	}



	@Override
	public byte getKeyVersionFromKeySet(byte keyNumber, byte keySet) {
		// Bit 7 of the key set byte is cleared, so 0x85 becomes 0x05.
		byte keySetParam = (byte) (keySet & 0x7F);
		byte[] commandData;
		if (selectedAppId == 0) {
			// At PICC level the command carries a single zero byte; keyNumber and keySet are not
			// sent.
			commandData = new byte[]{0};
		} else {
			// The range check runs before the marking bits are added, so the bits added below
			// cannot make the check fail.
			if ((keyNumber) < 0 || keyNumber > 14) {
				throw new UsageException("Key number [keyNumber] should to be in between 0 and 14.");
			}
			// Bit 0x80 is added only when secondaryAppActive is 1; bit 0x40 is always added.
			if (secondaryAppActive == 1) {
				keyNumber |= 0x80;
			}
			keyNumber |= 0x40;
			commandData = new byte[]{ keyNumber, keySetParam};
		}

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2","getKeyVersionFromKeySet parameters: keyNumber: "+keyNumber);
		try {
			// Command 0x64 is sent plain, but the reply is handled as MACed, so transceiveFrame's
			// MACed branch checks and strips the card's MAC when its conditions apply.
			CommandFrame cf = new CommandFrame((byte) 0x64, commandData,
					IDESFireEV1.CommunicationType.Plain, getCommandSet());
			ApduExchange apdu = new ApduExchange(IDESFireEV1.CommunicationType.MACed, getCommandSet());

			transceiveFrame(cf, apdu);
			apdu.verifyResponse();

			byte[] response = apdu.responseData;
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2","getKeyVersionFromKeySet RESULT:" + utility.byteToHexString(response));
			// Only the first reply byte is returned; an empty reply raises the index exception
			// converted below.
			return response[0];
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}

	@Override
	public byte[] getAllKeySetVersion() {
		// Only usable inside an application; at PICC level it throws before anything is sent.
		if (selectedAppId == 0) {
				throw new UsageException("Paramete error: This API cannot be used for PICC level");
		}
		try {
			// Same 0x64 command as getKeySetVersion, with key 0 carrying bit 0x40 and bit 0x80 set
			// on the key set byte to ask for all key set versions at once.
			CommandFrame cf = new CommandFrame((byte) 0x64, new byte[]{(byte)0x40, (byte)0x80},
					IDESFireEV1.CommunicationType.Plain, getCommandSet());
			ApduExchange apdu = new ApduExchange(IDESFireEV1.CommunicationType.MACed, getCommandSet());

			transceiveFrame(cf, apdu);
			apdu.verifyResponse();

			byte[] response = apdu.responseData;
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2","getAllKeySetVersion RESULT:" + utility.byteToHexString(response));
			return response;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}

	@Override
	public void changeMISMARTKey(int mismartKeyNumber, KeyType keyType, byte[] currentKey, byte[] newKey, byte keyVersion) {

		// Only key numbers 16, 17 and 18 are accepted; the change itself goes through
		// changePICCKeys.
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

		// Only key numbers 32 to 35 are accepted, and these keys are always changed as AES128.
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

		// The selection uses an ISO/IEC 7816-4 SELECT APDU, so it is refused in native command
		// mode.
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
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2","selectVirtualCard parameters:  DF Name: "+utility.byteToHexString(vcSelectName));
		// ISO SELECT by DF name
		byte[] selectCommand = new byte[] {0x00};
		selectCommand = CustomModules.getUtility().append(selectCommand, (byte) 0xA4);
		selectCommand = CustomModules.getUtility().append(selectCommand, (byte) 0x04);
		selectCommand = CustomModules.getUtility().append(selectCommand, (byte) 0x00);
		// The DF name length is sent as a one-byte Lc; a 7-byte name gives 00 A4 04 00 07 followed
		// by the name and a trailing 00.
		selectCommand = CustomModules.getUtility().append(selectCommand, (byte) vcSelectName.length);
		selectCommand =	CustomModules.getUtility().append(new byte[][]{selectCommand,vcSelectName });
		selectCommand = CustomModules.getUtility().append(selectCommand, (byte) 0x00);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2","C-APDU:" + utility.byteToHexString(selectCommand));
		byte[] resultApdu = customModules.getTransceive().apduExchange(selectCommand);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2","R-APDU:" + utility.byteToHexString(resultApdu));
		// checkStatus examines the status word before any payload is used.
		checkStatus(resultApdu);

		// A reply with nothing but the status word yields an empty array.
		if (resultApdu.length == 2) {
			return new byte[0];
		}
		byte[] withOutStatus = Arrays.copyOfRange(resultApdu, 0, resultApdu.length - 2);
		// A 36-byte payload starting 6F 22 85 20 carries a 16-byte random value followed by a
		// 16-byte enciphered block (4 + 16 + 16); any other payload is returned as it is below.
		if(withOutStatus.length==36)
		{
			if(withOutStatus[0] == (byte) 0x6f)
			{
				if(((withOutStatus[1] == (byte) 0x22)) && (withOutStatus[2] == (byte) 0x85) && (withOutStatus[3] == (byte) 0x20))
				{
					byte[] randomA = Arrays.copyOfRange(withOutStatus, 4, 20);
					byte[] encryptedB = Arrays.copyOfRange(withOutStatus, 20, withOutStatus.length);
					// The block is deciphered with the encryption key from a zero IV, XORed with
					// randomA, and stripped of its last byte and the zero bytes before it to give
					// rndB.
					byte[] decryptedB = cryptoGram.decrypt(vcSelectEncKey,new byte[16],encryptedB);
					byte[] rndB=stripTrailingZeros(CustomModules.getUtility().xor(decryptedB, randomA));

					byte[] dataMac = CustomModules.getUtility().append(new byte[][]{randomA, rndB});
					// The CMAC covers randomA followed by rndB under the MAC key; the loop below
					// moves bytes 1, 3, ..., 15 into positions 0 to 7.
					dataMac = cryptoGram.getCMAC(vcSelectMacKey, dataMac);
					// keep the odd-indexed bytes of the CMAC
					for(int i =1;i<16;i+=2)
					{
						dataMac[i/2]=dataMac[i];
					}
					dataMac = Arrays.copyOfRange(dataMac, 0, 8);
					// The 13-byte command is 00 82 00 00, the length byte 08 and the 8 MAC bytes
					// (5 + 8).
					byte[] cmdBuf=new byte[13];
					cmdBuf[0] = 0x00;
					cmdBuf[1] = (byte) 0x82;
					cmdBuf[2] = 0x00;
					cmdBuf[3] = 0x00;
					cmdBuf[4] = (byte) dataMac.length;
					System.arraycopy(dataMac, 0, cmdBuf, 5, dataMac.length);
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2",""+utility.byteToHexString(cmdBuf));
					resultApdu = customModules.getTransceive().apduExchange(cmdBuf);
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2",""+utility.byteToHexString(resultApdu));
					checkStatus(resultApdu);

					// After the proof is accepted, rndB is returned instead of the selection
					// payload.
					return rndB;
				}
			}
		}
		// Payloads of any other size or layout are returned without the status word.
		return withOutStatus;
	}

	@Override
	public void changeKey(int keyNumber, KeyType keyType, byte[] keyValue, byte[] oldKeyValue, byte keyVer) {
		try {
			// Cleared before the frame is built so buildSecureCommand, buildKeyHeader and
			// transceiveChained all take the 0xC4 path; the key set passed below is 0.
			this.ev2Mode = false;
			buildChangeKeyFrame(0, keyNumber, keyValue, oldKeyValue, keyVer, keyType, (byte) 0xC4).verifyResponse();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "changeKey RESULT:SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "ChangeKey RESULT: SUCCESS");
	}

	/**
	 * When secure messaging is active, enciphers the key data of a change key
	 * command and appends its MAC; otherwise the base implementation is used.
	 *
	 * @return header followed by the enciphered data and its MAC
	 */
	@Override
	final byte[] buildSecureCommand(int size, byte keyNo, byte[] header, byte[] newKey, byte keyVersion, byte[] oldKey,
			boolean appendVersion, byte command) {

		// Without secure messaging the EV1 layout from the base class is used unchanged.
		if (!secureMessaging) {
			return super.buildSecureCommand(size, keyNo, header, newKey, keyVersion, oldKey, appendVersion,
					command);
		}
		byte[] apduCmd = new byte[0];
		byte[] cryptogram;
		// When the key being changed is the one the session authenticated with and size is 0, only
		// the new key (and the version if asked) is enciphered, with no XOR against the old key
		// and no CRC.
		if (keyNo == authenticatedKeyNo && 0 == size) {
			// padToBlockSize under secure messaging starts the padding with 0x80, so a 17-byte key
			// plus version becomes 32 bytes before encryption.
			cryptogram = encryptData(padToBlockSize(appendVersion ? utility.append(newKey, keyVersion) : newKey));
			if (ev2Mode)
				apduCmd = utility.append(new byte[][] { { (byte) 0xC6 },
					utility.intToBytes(commandCounter, 2), transactionId, header, cryptogram });
			else
				apduCmd = utility.append(new byte[][] { { (byte) 0xC4 }, utility.intToBytes(commandCounter, 2),
					transactionId, header, cryptogram });
		} else {
			// The CRC is taken over newKey before the XOR below changes it; swapping these
			// steps changes the CRC sent.
			int crcData = utility.crc32(newKey);
			if (oldKey.length != 8) {
				// XORs newKey in place, so the caller's array is changed. An 8-byte oldKey
				// repeats every 8 bytes, and 24 bytes of data repeat it every 16; any other length
				// must be at least as long as newKey.
				if (newKey.length == 24) {
					for (int i = 0; i < newKey.length; i++) {
						newKey[i] = (byte) (newKey[i] ^ oldKey[i % 16]);
					}
				} else
					for (int i = 0; i < newKey.length; i++) {

						newKey[i] = (byte) (newKey[i] ^ oldKey[i]);
					}
			} else {
				for (int i = 0; i < newKey.length; i++) {
					newKey[i] = (byte) (newKey[i] ^ oldKey[i % 8]);
				}
			}
			// The version byte is appended after the XOR, so it is never combined with the old
			// key.
			byte[] newParams = appendVersion == true ? utility.append(newKey, keyVersion) : newKey;
			// The CRC goes out little-endian: a CRC of 0x11223344 is sent as 44 33 22 11.
			byte[] crc = new byte[] {
					(byte) (crcData), (byte) (crcData >> 8), (byte) (crcData >> 16), (byte) (crcData >>> 24) };
			// The XORed key, optional version and 4-byte CRC are padded together and enciphered as
			// one cryptogram.
			cryptogram = encryptData(padToBlockSize(utility.append(newParams, crc)));
			if (ev2Mode)
				apduCmd = utility.append(new byte[][] { { (byte) 0xC6 },
						utility.intToBytes(commandCounter, 2), transactionId, header, cryptogram });
			else
				apduCmd = utility.append(new byte[][] { { (byte) 0xC4 }, utility.intToBytes(commandCounter, 2),
					transactionId, header, cryptogram });

		}
		// The MAC covers the opcode, counter, transaction identifier, header and ciphertext, but only
		// header, ciphertext and MAC are returned.
		byte[] mac = this.computeMacTruncated(apduCmd);
		apduCmd = utility.append(new byte[][] { header, utility.concat(cryptogram, mac) });

		return apduCmd;
	}

	@Override
	final byte[] buildKeyHeader(byte keySetNo, byte keyNo, KeyType keyType) {
		// Outside EV2 mode the base class builds the key header.
		if (!ev2Mode) return super.buildKeyHeader(keySetNo, keyNo, keyType);
		switch (keyType) {
			case AES128:
			case DES:
				// Masking with 0xFF leaves the key number unchanged; only AES256 and TKTDES add a
				// key-type mask, and only at PICC level.
				if (0 == selectedAppId) keyNo = (byte) (0xFF & keyNo);
				break;
			case AES256:
				if (0 == selectedAppId) keyNo |= aes256KeyTypeMask;
				break;
			case TKTDES:
				if (0 == selectedAppId) {
					keyNo |= tktdesKeyTypeMask;
				}
				break;
			default:
				break;
		}
		// The header is two bytes: the key set number followed by the key number after any mask
		// above.
		return new byte[]{keySetNo, keyNo};
	}

	@Override
	final ApduExchange transceiveChained(byte[] command) {
		// Uses 0xC6 in EV2 mode and 0xC4 otherwise; the frame is sent plain because
		// buildSecureCommand has already enciphered and MACed its contents.
		CommandFrame cf = new CommandFrame((this.ev2Mode) ? (byte) 0xC6 : (byte) 0xC4, command, IDESFireEV1.CommunicationType.Plain, getCommandSet());
		ApduExchange apdu = new ApduExchange(IDESFireEV1.CommunicationType.Plain, getCommandSet());
		// First every request frame is sent, then further response frames are requested until the
		// card stops signalling more.
		while (cf.hasMoreFrames) {
			apdu.appendResponse(customModules.getTransceive().apduExchange(cf.nextFrame(frameSize)));
		}
		while (apdu.moreFrames) {
			apdu.appendResponse(customModules.getTransceive().apduExchange(apdu.nextRequest()));
		}
		apdu.verifyResponse();
		if (secureMessaging) {
			// When the card returned no data the counter and IVs are left as they were.
			if (apdu.responseData == null) return apdu;
			// The counter is advanced once per completed exchange, then both IVs are derived again
			// from it exactly as in authenticateEV2.
			commandCounter++;
			// Advance the command counter and derive both session blocks from it
			byte[] materialIn = utility.append(new byte[][] { { (byte) 0xA5, (byte) 0x5A }, transactionId,
					utility.intToBytes(commandCounter, 2), { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } });
			// The IV is zeroed before each sealBlock call.
			Arrays.fill(currentIv, (byte) 0);
			// The command IV is the sealed A5 5A block; the response IV below uses the 5A A5
			// label.
			commandIv = super.sealBlock(materialIn, DESFireBase.CryptoConstants.EMPTY_IV);

			materialIn = utility.append(new byte[][] { { (byte) 0x5A, (byte) 0xA5 }, transactionId,
					utility.intToBytes(commandCounter, 2), { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } });
			Arrays.fill(currentIv, (byte) 0);
			responseIv = super.sealBlock(materialIn, DESFireBase.CryptoConstants.EMPTY_IV);
		}
		return apdu;
	}

	// EV2 change key command.
	@Override
	public void ev2ChangeKey(int keySetNumber, int keyNumber, KeyType keyType, byte[] newKey, byte[] oldKey, byte cardKeyVersion) {
		try {
			// Set before the frame is built so every helper takes the 0xC6 path; unlike changeKey,
			// the caller's key set number is passed through.
			this.ev2Mode = true;
			buildChangeKeyFrame(keySetNumber, keyNumber, newKey, oldKey, cardKeyVersion, keyType, (byte) 0xC6).verifyResponse();
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "ev2 changeKey RESULT:SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}


	@Override
	public void createApplication(byte[] aid, EV2ApplicationKeySettings keySettings) {
		int keyData = opCounter + 31;
		stateIndex = keyData % 128;
		// Delegates to the base implementation with the same arguments.
		super.createApplication(aid, keySettings);
		int keyData2 = stateIndex + 109;
		opCounter = keyData2 % 128;
	}

	@Override
	public void initializeKeySet(byte keySetNo, KeyType keyType) {

		int rKeySetA = stateIndex + 41;
		opCounter = rKeySetA % 128;
		boolean bool = rKeySetA % 2 == 0;

		try {
			if (bool) {
				// always throws NullPointerException
				int length = ((Object[]) null).length;
			}
			if (selectedAppId != 0) {
				int rKeySetA1 = opCounter + 17;
				stateIndex = rKeySetA1 % 128;
				if (secondaryAppActive == 1) {
					// Sets bit 7 of the key set byte only when selectedAppId is nonzero and
					// secondaryAppActive is 1, so 0x03 becomes 0x83.
					keySetNo |= 0x80;
				}
			}

			int keyTypeCode;
			// Key type codes: AES128 gives 0x02, THREE_KEY_THREEDES gives 0x01, and every other
			// type gives 0x00.
			switch (keyType) {
				case AES128:
					keyTypeCode = 0x02;
					break;
				case THREE_KEY_THREEDES:
					keyTypeCode = 0x01;
					break;
				default:
					keyTypeCode = 0x00;
					break;
			}

			// Command 0x56 carries the key set number and key type code as MACed data.
			CommandFrame frame = new CommandFrame(
					(byte) 0x56,
					null,
					new byte[]{keySetNo, (byte) keyTypeCode},
					IDESFireEV1.CommunicationType.MACed,
					commandSet);

			// An AES session forces a MAC on the frame; other auth types leave the frame's own
			// setting.
			switch (authType) {
				case AES:
					frame.forceMac = true;
					break;
				default:
					break;
			}
			ApduExchange exchange = new ApduExchange(IDESFireEV1.CommunicationType.MACed, commandSet);
			transceiveFrame(frame, exchange);
			validateExchange(exchange);
			customModules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					"DESFireEV2",
					"initializeKeySet RESULT: SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(
					"Incomplete response received from PICC.");
		}
	}

	@Override
	public void finalizeKeySet(byte keySetNo, byte keySetVersion) {
		int rKeySetA = stateIndex + 111;
		opCounter = rKeySetA % 128;

		try {
			if (selectedAppId != 0) {
				int rKeySetA2 = opCounter + 73;
				stateIndex = rKeySetA2 % 128;
				// Same rule as in initializeKeySet: bit 7 of keySetNo is set only when
				// selectedAppId is nonzero and secondaryAppActive is 1.
				if (secondaryAppActive == 1) {
					keySetNo |= 0x80;
				}
			}

			// Command 0x57 carries the key set number and its version as MACed data.
			CommandFrame frame = new CommandFrame(
					(byte) 0x57,
					null,
					new byte[]{keySetNo, keySetVersion},
					IDESFireEV1.CommunicationType.MACed,
					commandSet);

			// As in initializeKeySet, only an AES session forces the MAC.
			switch (authType) {
				case AES:
					frame.forceMac = true;
					break;
				default:
					break;
			}
			ApduExchange exchange = new ApduExchange(IDESFireEV1.CommunicationType.MACed, commandSet);

			transceiveFrame(frame, exchange);
			validateExchange(exchange);
			customModules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					"DESFireEV2",
					"finalizeKeySet RESULT: SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
		int rKeySetA1 = stateIndex + 79;
		opCounter = rKeySetA1 % 128;
		if (rKeySetA1 % 2 != 0) {
			return;
		}
		// always throws ArithmeticException
		int i3 = 44 / 0;
	}

	@Override
	public void rollKeySet(byte keySetNo) {
		int rKeySetA = stateIndex + 57;
		opCounter = rKeySetA % 128;
		boolean bool = rKeySetA % 2 == 0;
		try {
			if (bool) {
				// always throws ArithmeticException
				int i4 = 24 / 0;
			}
			// Marks the key set byte only inside an application with secondaryAppActive 1, so key
			// set 2 becomes 0x82.
			if (selectedAppId != 0 && secondaryAppActive == 1) {
				keySetNo |= 0x80;

				int rKeySetA1 = opCounter + 25;
				stateIndex = rKeySetA1 % 128;
			}

			// Command 0x55 carries only the key set number as MACed data.
			CommandFrame frame = new CommandFrame(
					(byte) 0x55,
					null,
					new byte[]{keySetNo},
					IDESFireEV1.CommunicationType.MACed,
					commandSet);

			switch (authType) {
				case AES:
					frame.forceMac = true;
					break;
				default:
					break;
			}
			ApduExchange exchange = new ApduExchange(IDESFireEV1.CommunicationType.MACed, commandSet);

			transceiveFrame(frame, exchange);
			validateExchange(exchange);
			customModules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					"DESFireEV2",
					"rollKeySet RESULT: SUCCESS");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}

	@Override
	public void createApplication(byte aid[], EV2ApplicationKeySettings appSettings, byte[] isoFileId, byte[] dfName) {
		int i = opCounter + 123;
		stateIndex = i % 128;
		boolean z = (i % 2 == 0);
		if (!z) {
			super.createApplication(aid, appSettings, isoFileId, dfName);
			// always throws NullPointerException
			int i4 = ((Object[]) null).length;
		} else {
			super.createApplication(aid, appSettings, isoFileId, dfName);
		}
		int i2 = opCounter + 95;
		stateIndex = i2 % 128;
		if (i2 % 2 != 0) {
			// always throws ArithmeticException
			int i3 = 92 / 0;
		}
	}

	private void sendMiSmartCreateCommands(byte[] aid,
											 byte[] encKey, byte[] miSmartMac){
		int rKeySetA = stateIndex + 13;
		opCounter = rKeySetA % 128;
		boolean z = (rKeySetA % 2 == 0);
		if (z) {
			// always throws NullPointerException
			int i3 = ((Object[]) null).length;
		}
		// Both secret parts are checked before any frame is sent, so a null value never reaches
		// the card.
		if(encKey == null || miSmartMac == null) {
			throw new UsageException(" Encrypted key [encKey] or miSmartMac should not be null.");
		}

		/* First command part */
		byte[] firstCommand = utility.append((byte) 0xC9, aid);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "createMISmartApplicationHelper First Part Command : Length "+ firstCommand.length +" "+ utility.dumpBytes(firstCommand));

		CommandFrame cmdApdu1 = new CommandFrame((byte) 0xC9,
				aid, IDESFireEV1.CommunicationType.Plain, getCommandSet());
		ApduExchange respObject1 = new ApduExchange(
				IDESFireEV1.CommunicationType.Plain, getCommandSet());
		int i2 = stateIndex + 31;
		opCounter = i2 % 128;
		// Every frame of the first part is sent before the second part; the reply is collected in
		// respObject1 and checked by verifyResponse.
		while (cmdApdu1.hasMoreFrames) {
			int i = stateIndex + 53;
			opCounter = i % 128;

			/* Send the first command to PICC, */
			byte[] cmdData1 = cmdApdu1.nextFrame(this.frameSize);
			respObject1.appendResponse(customModules.getTransceive().apduExchange(cmdData1));
			if (i % 2 == 0) {
				// always throws ArithmeticException
				int i4 = 25 / 0;
			}
		}

		respObject1.verifyResponse();

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "createMISmartApplicationHelper First Part Response From ApduExchange: " + utility.dumpBytes(respObject1.responseData));

		// The second part is encKey followed by miSmartMac; a MAC is appended to it only under
		// secure messaging.
		byte[] cmdBytes2 = utility.append(new byte[][]{encKey ,miSmartMac});
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "createMISmartApplicationHelper Second Part command without mac : "+" Length "+cmdBytes2.length +" " + utility.dumpBytes(cmdBytes2));

		byte[] finalMacbuf = null;
		// Under secure messaging the MAC is the 8-byte truncated CMAC of the input built below.
		if(this.secureMessaging)
		{
			byte[] commandCounterArr = utility.intToBytes(commandCounter, 2);
			// The MAC input is the order command code 0xC9, counter, transaction identifier, header,
			// then encKey and miSmartMac. Changing this order changes the MAC.
			byte[] input = utility.append((byte) 0xC9,
					new byte[][]{commandCounterArr, this.transactionId, aid, cmdBytes2});
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "createMISmartApplicationHelper Second Part command MAc input : "+" Length "+input.length +" " + utility.dumpBytes(input));

			finalMacbuf = computeMacTruncated(input);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "createMISmartApplicationHelper Second Part command generated MAc : "+" Length "+finalMacbuf.length +" " + utility.dumpBytes(finalMacbuf));
			int i3 = opCounter + 55;
			stateIndex = i3 % 128;
		} else if (this.authType != IDESFireEV1.AuthType.Native) {
			byte[] data = utility.append((byte) 0xC9, new byte[][]{aid, cmdBytes2});
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "CreateDAM Second Part command MAc input : "+" Length "+data.length +" " + utility.dumpBytes(data));
			this.currentIv = computeCmac(data);
		}

		byte[] cmdBytes = utility.append(new byte[][]{cmdBytes2,finalMacbuf});
		CommandFrame cmdApdu2 = new CommandFrame((byte) 0xAF, cmdBytes, this.secureMessaging
				? IDESFireEV1.CommunicationType.Plain : IDESFireEV1.CommunicationType.MACed, commandSet);
		// Under secure messaging the second part already ends with the MAC above and goes out as
		// is; otherwise it is MACed, whatever the authentication type. Its response is parsed as
		// plain data.
		cmdApdu2.forceMac = true;
		ApduExchange respObject2 = new ApduExchange(
				IDESFireEV1.CommunicationType.Plain, commandSet);
		/* Send the second command to PICC, */
		transceiveFrame(cmdApdu2,respObject2);
		respObject2.verifyResponse();

		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG, "DESFireEV2", "createMISmartApplicationHelper RESULT: SUCCESS");
	}


	@Override
	public void createMISmartApplication(byte[] aid,
										 EV2ApplicationKeySettings appKeySettings,
										 MISmartApplicationSettings miSmartApplicationSettings, byte[] encKey,
										 byte[] miSmartMac) {

		int i = opCounter + 107;
		stateIndex = i % 128;

		// The header is aid, DAM slot number, DAM slot version, quota limit and key settings in
		// this order; the same order appears in generateMISmartAppMAC, so both must be changed
		// together.
		byte []damSlotNo = miSmartApplicationSettings.getDamSlotNo();
		byte damSlotVersion = miSmartApplicationSettings.getDamSlotVersion();
		byte []quotaLimit = miSmartApplicationSettings.getQuotaLimit();
		byte []keySettings = appKeySettings.toByteArray();

		byte []cmdDataHeader = utility.append(new byte[][]{aid, damSlotNo, {damSlotVersion}, quotaLimit,
				keySettings});

		// The two-part create exchange is run with this header.
		sendMiSmartCreateCommands(cmdDataHeader, encKey, miSmartMac);


		int i2 = stateIndex + 101;
		opCounter = i2 % 128;
	}

    // <app_id><MISmart_setting><EV2_KeySettings><ISO_FID><DF_name>
    @Override
    public void createMISmartApplication(byte []aid,
                                         EV2ApplicationKeySettings appKeySettings,
                                         MISmartApplicationSettings miSmartApplicationSettings, byte[] encKey,
                                         byte[] miSmartMac, byte[] isoFID, byte[] dfName) {

        int i = stateIndex + 19;
        opCounter = i % 128;
        boolean z = (i % 2 == 0);

        if (z) {
            boolean isoFileIdentifierPresent = appKeySettings.isIsoFileIdentifierPresent();
            // always throws NullPointerException
            ((DESFireEV2Impl) null).superHashCode();
            if (!isoFileIdentifierPresent) {
                throw new UsageException("Please enable ISO File ID setting in the EV1ApplicationKeySettings");
            }
        } else if (!appKeySettings.isIsoFileIdentifierPresent()) {
            throw new UsageException("Please enable ISO File ID setting in the EV1ApplicationKeySettings");
        }

        // The ISO file identifier is mandatory and must be exactly 2 bytes.
        if (null == isoFID) {
            throw new UsageException("iso file ID [isoFID] is null");
        } else if (isoFID.length != 2) {
            throw new UsageException("iso file ID [isoFID] length must be 2 bytes.");
        }

        // dfName is optional
        if (null != dfName) {
            int i1 = stateIndex + 35;
            opCounter = i1 % 128;
            if (dfName.length > 16) {
                throw new UsageException("dfName length must be less than or equal to 16 bytes.");
            }
        }

		byte []damSlotNo = miSmartApplicationSettings.getDamSlotNo();
		byte damSlotVersion = miSmartApplicationSettings.getDamSlotVersion();
		byte []quotaLimit = miSmartApplicationSettings.getQuotaLimit();
		byte []keySettings = appKeySettings.toByteArray();

		// The header gains the ISO file identifier and DF name after the key settings.
		byte []cmdDataHeader = utility.append(new byte[][]{aid, damSlotNo, {damSlotVersion}, quotaLimit,
				keySettings, isoFID, dfName});

		sendMiSmartCreateCommands(cmdDataHeader, encKey, miSmartMac);
	}

	@Override
	public byte[] generateMISmartAppMAC(byte[] aid,
										EV2ApplicationKeySettings appKeySettings,
										MISmartApplicationSettings miSmartApplicationSettings, byte[] encKey, IKeyData key,
										KeyType keyType) {

        int i = opCounter + 73;
        stateIndex = i % 128;

        /* Check if the created APP ID (AID) instance is valid */
        if(aid == null)
        {
            throw new UsageException("Application [appId] should not be null");
        }
        else if( aid.length != 3)
        {
            throw new UsageException("Application ID [appId] must be 3 bytes");
        }

        if(encKey.length != 32)
        {
            throw new UsageException("Invalid Encrypted key length [encKey]");
        }

        byte []damSlotNo = miSmartApplicationSettings.getDamSlotNo();
        byte damSlotVersion = miSmartApplicationSettings.getDamSlotVersion();
		byte []quotaLimit = miSmartApplicationSettings.getQuotaLimit();
		byte []keySettings = appKeySettings.toByteArray();

		// The MAC input starts with command byte 0xC9 and ends with encKey; unlike the secure
		// messaging MAC in sendMiSmartCreateCommands, it holds no counter or transaction
		// identifier.
		byte []cmdDataHeader = utility.append((byte) 0xC9, new byte[][]{aid, damSlotNo, {damSlotVersion}, quotaLimit,
				keySettings, encKey});

		// computeDamMac computes the MAC with the supplied key outside the current session and
		// restores the session afterwards.
		byte []finalMac = computeDamMac(cmdDataHeader,key, keyType);

		int i2 = stateIndex + 83;
		opCounter = i2 % 128;
		boolean z = (i2 % 2 == 0);
		if (z) {
			// always throws NullPointerException
			((DESFireEV2Impl) null).superHashCode();
		}
		return finalMac;
    }

    @Override
    public byte[] generateMISmartAppMAC(byte []aid, EV2ApplicationKeySettings appKeySettings,
                                        MISmartApplicationSettings miSmartApplicationSettings, byte[] encKey,
                                        IKeyData key, KeyType keyType, byte[] isoFID, byte[] dfName) {
        /* Check if the created APP ID (AID) instance is valid */
        if(aid == null)
        {
            throw new UsageException("Application ID [appId] cannot be null");
        }
        else if( aid.length != 3)
        {
            throw new UsageException("Application ID [appId] must be 3 bytes");
        }

        if(encKey.length != 32)
        {
            throw new UsageException(" Encrypted key length [EncKey] must be 32 bytes");
        }

        // The key settings must announce an ISO file identifier before one can be included in the
        // MAC input.
        if(!appKeySettings.isIsoFileIdentifierPresent()){
            throw new UsageException("Please enable ISO File ID setting in the EV1ApplicationKeySettings");
        }

        if(null == isoFID)
        {
            throw new UsageException("iso file ID [isoFID] cannot be null");
        }
        else if(isoFID.length != 2)
        {
            throw new UsageException(" iso file ID [isoFID] length must be 2 bytes.");
        }

        // dfName is optional
        if(null != dfName)
        {
            int i1 = stateIndex + 47;
            opCounter = i1 % 128;
            if(dfName.length > 16)
            {
                throw new UsageException("dfName length must be less than or equal to 16 bytes.");
            }
        }

        byte []damSlotNo = miSmartApplicationSettings.getDamSlotNo();
        byte damSlotVersion = miSmartApplicationSettings.getDamSlotVersion();

		byte []quotaLimit = miSmartApplicationSettings.getQuotaLimit();
		byte []keySettings = appKeySettings.toByteArray();

		// Here the ISO file identifier and DF name sit between the key settings and encKey.
		byte []cmdDataHeader = utility.append((byte) 0xC9, new byte[][]{aid, damSlotNo, {damSlotVersion}, quotaLimit,
				keySettings, isoFID, dfName, encKey});

		byte []finalMac = computeDamMac(cmdDataHeader,key, keyType);

		int i = opCounter + 51;
		stateIndex = i % 128;
		boolean z = (i % 2 == 0);
		if (!z) {
			// always throws ArithmeticException
			int intValue = 0 / 0;
		}
		return finalMac;
	}

	/* Computes the MAC without secure messaging under native authentication, then restores the session state */
	private byte[] computeDamMac(byte[] cmdData, IKeyData key, KeyType type) {
		// A copy is kept so that the restored buffer does not share storage with whatever
		// computeCmac leaves in currentIv.
		byte[] savedIv = Arrays.copyOfRange(currentIv, 0, currentIv.length);
		boolean savedAuthenticated = authenticated;
		boolean savedSecureMessaging = secureMessaging;
		int savedKeyNo = authenticatedKeyNo;
		IDESFireEV1.AuthType savedAuthType = authType;
		// The session flags are cleared while the MAC is computed with the supplied key, then put
		// back, so an active session is left as it was.
		secureMessaging = false;
		authenticated = false;
		authType = IDESFireEV1.AuthType.Native;
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2","DAM MAC Input: "+cmdData.length+" "+ utility.dumpBytes(cmdData));
		boolean isAes;
		// AES128 gives an AES CMAC reduced to its odd-indexed bytes; every other type uses the DES
		// NIST CMAC.
		if (type == KeyType.AES128) {
			int i1 = stateIndex + 79;
			opCounter = i1 % 128;
			isAes = true;
		} else {
			isAes = false;
		}
		byte[] mac = computeCmac(cmdData, key, isAes);
		// The restore runs in reverse of the save above; every field changed before
		// computeCmac is put back here.
		currentIv = Arrays.copyOfRange(savedIv, 0, savedIv.length);
		authenticated = savedAuthenticated;
		secureMessaging = savedSecureMessaging;
		authenticatedKeyNo = savedKeyNo;
		authType = savedAuthType;
		int i = opCounter + 73;
		stateIndex = i % 128;
		boolean z = (i % 2 == 0);
		if (!z) {
			// always throws NullPointerException
			int intValue = ((Object[]) null).length;
		}
		return mac;
	}


    /**
     * Result of parseCryptoBlock: keyNumber holds the count byte of the extra block and payload
     * its bytes, or 0 and null when the block is absent or its length does not match.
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

        oddCounter = (65 + evenCounter) % 128;

        // Files other than transaction MAC files are written by the base class.
        if (!(fileSettings.fileType == DESFireFile.FileType.TransactionMac)) {
            super.writeFileSettings(fileNo, fileSettings);

            evenCounter = (117 + oddCounter) % 128;
            return;
        } else {
            // A transaction MAC file must have write access 0x0F; anything else is refused before
            // a frame is built.
            if (fileSettings.writeAccess != 0x0F) {
                throw new UsageException("Write access for transaction mac file should be RFU ( i.e 0x0F.");
            }

            byte[] fileNoCopy = Arrays.copyOf(fileNo, fileNo.length);
            byte[] payload = utility.append(new byte[][]{fileNoCopy,
                    DESFireFile.Ev2TransactionMacFileSettings.toByteArray(fileSettings)});

            // The file number and encoded settings are split: the first 5 bytes travel as the
            // plain header of command 0xCE and the rest is enciphered.
            byte[] command = Arrays.copyOfRange(payload, 5, payload.length);

            byte[] header = Arrays.copyOfRange(payload, 0, 5);
            CommandFrame frame = new CommandFrame((byte) 0xCE, header, command,
                    CommunicationType.Enciphered, commandSet);
            ApduExchange exch = new ApduExchange(CommunicationType.Plain, commandSet);
            transceiveFrame(frame, exch);

            exch.verifyResponse();
        }

    }

    @Override
    public final void createFile(final int fileNo, final FileSettings fileSettings) {

        evenCounter = (17 + oddCounter) % 128;
        try {
            // Files can only be created inside an application, so PICC level is refused.
            if (selectedAppId == 0x00) {
                throw new UsageException("Please Select the Application");
            }

            oddCounter = (89 + evenCounter) % 128;

            int fileNo1 = fileNo;
            // With the secondary application active the file number gets bit 0x80, so file 3 is
            // created as 0x83.
            if (secondaryAppActive == 0x01) {
                evenCounter = (53 + oddCounter) % 128;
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
            // As in the other createFile, PICC level is refused and the number is marked for the
            // secondary application.
            if (selectedAppId == 0x00) {
                throw new UsageException("Please Select the Application");
            }
            evenCounter = (17 + oddCounter) % 128;

            int fileNo1 = fileNo;
            if (secondaryAppActive == 0x01) {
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

        // Without secure messaging the base class decides every command's communication type.
        if (!secureMessaging) {
            return super.getCommunicationType(command);
        }

        // Under secure messaging these commands, 0x45 and 0xF5 among them, are MACed.
        if ((command == (byte) 0xC0)
                || (command == (byte) 0xC1)
                || (command == (byte) 0xDA)
                || (command == (byte) 0xDF)
                || (command == (byte) 0xF5)
                || (command == (byte) 0xFC)
                || (command == (byte) 0x45)) {
            return CommunicationType.MACed;

        }

        // Under secure messaging commands 0x51 and 0xCE are enciphered.
        if ((command == (byte) 0x51) || (command == (byte) 0xCE)) {
            type = CommunicationType.Enciphered;

            evenCounter = (29 + oddCounter) % 128;

            return type;
        }

        // Command 0x64 and commands 0x6A and 0xCA to 0xCD are also MACed; all other commands fall
        // back to the base rule.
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
            // Inside an application with the secondary application active the file number gets bit
            // 0x80 before command 0xF5 is built.
            if (selectedAppId != 0x00) {
                oddCounter = (37 + evenCounter) % 128;
                if (secondaryAppActive == 0x01) {
                    evenCounter = (1 + oddCounter) % 128;
                    fileNo = (byte) (fileNo | 0x80);
                }
            }

            final byte[] fileNoBytes = new byte[]{(byte) fileNo};
            CommandFrame commandFrame = new CommandFrame((byte) 0xF5, fileNoBytes, getCommunicationType((byte) 0xF5),
                    commandSet);
            ApduExchange exchange = new ApduExchange(getCommunicationType((byte) 0xF5), commandSet);
            transceiveFrame(commandFrame, exchange);
            byte[] response = exchange.responseData;
            exchange.verifyResponse();

            // Byte 0 is the file type; byte 1 the communication settings, whose bit 7 says extra
            // access rights follow; byte 2 holds read-write access (high nibble) and change access
            // (low); byte 3 holds read (high) and write (low). For byte 2 = 0x3E, read-write is 3
            // and change is 0xE.
            FileType fileType = DESFireFile.FileType.get(response[0]);

            switch (fileType) {
                case DataStandard:
                case DataBackup:
                    // For a data file, bytes 4 to 6 are the file size and the count of extra
                    // access entries sits at index 7, so the extra block starts at 8.
                    if ((response[1] & 0x80) == 0x80) {
                        BytePair cryptoBlock = parseCryptoBlock(response, 8);
                        // Bit 7 is cleared before the communication type is decoded, so 0x83 is
                        // read as 0x03.
                        response[1] = (byte) (response[1] & 0x7F);
                        final CommunicationType communicationType = CommunicationType.fromByte(response[1]);
                        final byte readAccess = (byte) ((response[3] >> 4) & 0x0F);
                        final byte writeAccess = (byte) (response[3] & 0x0F);
                        final byte readWriteAccess = (byte) ((response[2] >> 4) & 0x0F);
                        final byte changeAccess = (byte) (response[2] & 0x0F);
                        final int fileSize = utility.bytesToInt(Arrays.copyOfRange(response, 4, 7));
                        final byte keyNumber = cryptoBlock.keyNumber;
                        final byte[] isoFileID = cryptoBlock.payload;

                        if (fileType == DESFireFile.FileType.DataStandard) {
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
                        final int fileSize = utility.bytesToInt(Arrays.copyOfRange(response, 4, 7));

                        if (fileType == DESFireFile.FileType.DataStandard) {

                            return new DESFireFile.StdDataFileSettings(communicationType, readAccess, writeAccess,
                                    readWriteAccess, changeAccess, fileSize);
                        }

                        return new DESFireFile.BackupDataFileSettings(communicationType, readAccess, writeAccess,
                                readWriteAccess, changeAccess, fileSize);
                    }
                // For a value file, bytes 4 to 7, 8 to 11 and 12 to 15 are the lower limit, upper
                // limit and limited credit value; byte 16 bit 0 is limited credit and bit 1 free
                // get; the extra block starts at 18.
                case Value:
                    if ((response[1] & 0x80) == 0x80) {
                        BytePair cryptoBlock = parseCryptoBlock(response, 18);
                        response[1] = (byte) (response[1] & 0x7F);
                        final CommunicationType communicationType = CommunicationType.fromByte(response[1]);
                        final byte readAccess = (byte) ((response[3] >> 4) & 0x0F);
                        final byte writeAccess = (byte) (response[3] & 0x0F);
                        final byte readWriteAccess = (byte) ((response[2] >> 4) & 0x0F);
                        final byte changeAccess = (byte) (response[2] & 0x0F);
                        final int lowerLimit = utility.bytesToInt(Arrays.copyOfRange(response, 4, 8));
                        final int upperLimit = utility.bytesToInt(Arrays.copyOfRange(response, 8, 12));
                        final int limitValue = utility.bytesToInt(Arrays.copyOfRange(response, 12, 16));
                        final boolean limitedCredit = (response[16] & 0x01) == 0x01;
                        // Evaluates to whether bit 1 of byte 16 is set.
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
                        final int lowerLimit = utility.bytesToInt(Arrays.copyOfRange(response, 4, 8));
                        final int upperLimit = utility.bytesToInt(Arrays.copyOfRange(response, 8, 12));
                        final int limitValue = utility.bytesToInt(Arrays.copyOfRange(response, 12, 16));
                        final boolean limitedCredit = (response[16] & 0x01) == 0x01;
                        // Evaluates to whether bit 1 of byte 16 is set, as in the other value
                        // branch.
                        final boolean freeGet = ((response[16] & 0x02) == 0x02) ? ((78 + 17) == 95) : false;

                        return new DESFireFile.ValueFileSettings(communicationType, readAccess, writeAccess,
                                readWriteAccess, changeAccess, lowerLimit, upperLimit, limitValue, limitedCredit, freeGet);
                    }
                // For record files, bytes 4 to 6, 7 to 9 and 10 to 12 are the record size, maximum
                // and current record counts; the extra block starts at 14.
                case RecordCyclic:
                    if ((response[1] & 0x80) == 0x80) {
                        BytePair cryptoBlock = parseCryptoBlock(response, 14);

                        response[1] = (byte) (response[1] & 0x7F);

                        final CommunicationType communicationType = CommunicationType.fromByte(response[1]);
                        final byte readAccess = (byte) ((response[3] >> 4) & 0x0F);
                        final byte writeAccess = (byte) (response[3] & 0x0F);
                        final byte readWriteAccess = (byte) ((response[2] >> 4) & 0x0F);
                        final byte changeAccess = (byte) (response[2] & 0x0F);
                        final int recordSize = utility.bytesToInt(Arrays.copyOfRange(response, 4, 7));
                        final int maxNoOfRecords = utility.bytesToInt(Arrays.copyOfRange(response, 7, 10));
                        final int currNoOfRecords = utility.bytesToInt(Arrays.copyOfRange(response, 10, 13));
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
                        final int recordSize = utility.bytesToInt(Arrays.copyOfRange(response, 4, 7));
                        final int maxNoOfRecords = utility.bytesToInt(Arrays.copyOfRange(response, 7, 10));
                        final int currNoOfRecords = utility.bytesToInt(Arrays.copyOfRange(response, 10, 13));
                        return new DESFireFile.CyclicRecordFileSettings(communicationType, readAccess, writeAccess,
                                readWriteAccess, changeAccess, recordSize, maxNoOfRecords, currNoOfRecords);
                    }
                case RecordLinear:
                    if ((response[1] & 0x80) == 0x80) {
                        BytePair cryptoBlock = parseCryptoBlock(response, 14);

                        response[1] = (byte) (response[1] & 0x7F);
                        final CommunicationType communicationType = CommunicationType.fromByte(response[1]);
                        final byte readAccess = (byte) ((response[3] >> 4) & 0x0F);
                        final byte writeAccess = (byte) (response[3] & 0x0F);
                        final byte readWriteAccess = (byte) ((response[2] >> 4) & 0x0F);
                        final byte changeAccess = (byte) (response[2] & 0x0F);
                        final int recordSize = utility.bytesToInt(Arrays.copyOfRange(response, 4, 7));
                        final int maxNoOfRecords = utility.bytesToInt(Arrays.copyOfRange(response, 7, 10));
                        final int currNoOfRecords = utility.bytesToInt(Arrays.copyOfRange(response, 10, 13));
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
                        final int recordSize = utility.bytesToInt(Arrays.copyOfRange(response, 4, 7));
                        final int maxNoOfRecords = utility.bytesToInt(Arrays.copyOfRange(response, 7, 10));
                        final int currNoOfRecords = utility.bytesToInt(Arrays.copyOfRange(response, 10, 13));
                        return new DESFireFile.LinearRecordFileSettings(communicationType, readAccess, writeAccess,
                                readWriteAccess, changeAccess, recordSize, maxNoOfRecords, currNoOfRecords);
                    }
                // A transaction MAC file has the key option at byte 4 and key settings at byte 5;
                // no extra block is parsed.
                case TransactionMac:
                    final CommunicationType communicationType = CommunicationType.fromByte(response[1]);
                    final byte readAccess = (byte) ((response[3] >> 4) & 0x0F);
                    final byte writeAccess = (byte) (response[3] & 0x0F);
                    final byte readWriteAccess = (byte) ((response[2] >> 4) & 0x0F);
                    final byte changeAccess = (byte) (response[2] & 0x0F);
                    final byte keyOption = response[4];
                    final byte keySettings = response[5];

                    return new DESFireFile.Ev2TransactionMacFileSettings(communicationType, readAccess, writeAccess,
                            readWriteAccess, changeAccess, keyOption, keySettings);
                default:
                    // Any other file type code is refused.
                    throw new UsageException("Invalid file type");

            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException("Incomplete response received from PICC.");
        }

    }

    private static BytePair parseCryptoBlock(byte[] response, int start) {
        byte keyNumber = 0;
        byte[] isoFileID = null;
        // The block is used only when the count byte at start - 1 is nonzero and the reply is
        // exactly start + 2 * count bytes; for a data file with count 2 at index 7 the reply must
        // be 12 bytes and bytes 8 to 11 are returned.
        boolean validResponse = response.length >= start;

        if (validResponse && response[start - 1] != 0x00) {

            final byte entryCount = response[start - 1];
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
        switch (command) {
            // The alternative opcodes 0x8B, 0x8D, 0xAB and 0xAD are mapped back to 0x3B, 0x3D,
            // 0xBB and 0xBD, the forms mapCommandByte rewrites, so the base class looks up the
            // access rules it knows.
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
            // For 0xBA, 0xC8 and 0xDB, access flags of 0x0E give plain transfer; otherwise the
            // file's own communication type is used.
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


    /**
     * Holds the secondary application ID from the two-argument selectApplication. A nonzero value
     * is required to switch to and from the secondary application.
     */
    private int secondaryAppId = 0;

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
            // Command 105 (0x69) carries the 2-byte delegated ID. A native session sends it plain
            // with no header, a secure messaging session MACs it, and any other session sends it
            // plain.
            if (this.authType == IDESFireEV1.AuthType.Native) {
                commandFrame = new CommandFrame((byte) 105, null, this.utility.intToBytes(delegatedID, 2),
                        IDESFireEV1.CommunicationType.Plain, this.commandSet);
                apduExchange = new ApduExchange(IDESFireEV1.CommunicationType.Plain, this.commandSet);
            } else if (this.secureMessaging) {
                commandFrame = new CommandFrame((byte) 105, this.utility.intToBytes(delegatedID, 2),
                        IDESFireEV1.CommunicationType.MACed, this.commandSet);
                apduExchange = new ApduExchange(IDESFireEV1.CommunicationType.MACed, this.commandSet);
            } else {
                commandFrame = new CommandFrame((byte) 105, this.utility.intToBytes(delegatedID, 2),
                        IDESFireEV1.CommunicationType.Plain, this.commandSet);
                apduExchange = new ApduExchange(IDESFireEV1.CommunicationType.Plain, this.commandSet);
            }
            transceiveFrame(commandFrame, apduExchange);
            validateExchange(apduExchange);
            byte[] responseData = apduExchange.responseData;
            // The reply needs at least 8 bytes: one byte, two 2-byte values and one 3-byte value,
            // in that order; a shorter reply raises the index exception converted below.
            info = new IDESFireEV2.DelegatedInfo(responseData[0],
                    (short) this.utility.bytesToInt(new byte[]{responseData[1], responseData[2]}),
                    (short) this.utility.bytesToInt(new byte[]{responseData[3], responseData[4]}),
                    this.utility.bytesToInt(new byte[]{responseData[5], responseData[6], responseData[7]}));
        } catch (ArrayIndexOutOfBoundsException e) {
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
        // Secure messaging is turned off before the selection, so the next MACed or enciphered
        // command needs a new authentication.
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
        // As in the int form, secure messaging ends before the base selection.
        this.secureMessaging = false;
        super.selectApplication(appID);
        int nextStep = flowState + 9;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    @SuppressWarnings("javadoc")
    @Override
    public final void selectApplication(int appID, int secondaryAppID) {
        try {
            // Both IDs must fit in 3 bytes, so the largest allowed value is 0xFFFFFF (16777215).
            // The message only mentions the application ID, but the secondary one is checked too.
            if ((appID <= 16777215 ? 48 : 55) != 48 || secondaryAppID > 16777215) {
                throw new UsageException("Application IDS has to be a 3 byte value");
            }
            // The command carries the application ID and the secondary application ID, each as 3
            // bytes.
            CommandFrame commandFrame = new CommandFrame((byte) 90, this.utility.intToBytes(appID, 3),
                    this.utility.intToBytes(secondaryAppID, 3), IDESFireEV1.CommunicationType.Plain, this.commandSet);
            ApduExchange apduExchange = new ApduExchange(IDESFireEV1.CommunicationType.Plain, this.commandSet);
            transceiveFrame(commandFrame, apduExchange);
            // Only the two status bytes of the exchange are checked.
            checkStatus(new byte[]{apduExchange.sw1, apduExchange.sw2});
            // A successful selection resets the secure state. secondaryAppId stores the secondary
            // application ID, and a nonzero one is what later allows switching to that application.
            this.selectedAppId = appID;
            this.secondaryAppId = secondaryAppID;
            this.secureMessaging = false;
            this.authenticated = false;
            int level;
            // A nonzero application ID records APPLICATION_SELECTED, zero records PICC_SELECTED.
            if ((this.selectedAppId == 0 ? 51 : 37) == 37) {
                level = DESFireBase.ResultCode.APPLICATION_SELECTED;
            } else {
                int step = flowCounter + 113;
                flowState = step % 128;
                int parity = step % 2;
                level = DESFireBase.ResultCode.PICC_SELECTED;
            }
            this.resultCode = level;
            this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "selectApplication RESULT : SUCCESS");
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
        // Switching is allowed only after the two-argument selectApplication stored a nonzero
        // secondary application ID. Otherwise this returns false and secondaryAppActive is left
        // unchanged.
        if ((this.secondaryAppId != 0 ? 47 : 61) != 47) {
            return false;
        }
        int nextStep = flowCounter + 29;
        flowState = nextStep % 128;
        int nextParity = nextStep % 2;
        boolean activated = true;
        if ((nextParity == 0 ? 0 : 1) != 0) {
            // Both branches set the same value, so a stored secondary ID always leads to
            // secondaryAppActive 1 and a true result.
            this.secondaryAppActive = 1;
        } else {
            this.secondaryAppActive = 1;
        }
        return activated;
    }

    @SuppressWarnings("javadoc")
    @Override
    public boolean deActivateSecondaryApplication() {
        int step = flowCounter + 33;
        flowState = step % 128;
        int parity = step % 2;
        // The same rule applies here. Without a nonzero secondary application ID, nothing changes
        // and false is returned.
        if ((this.secondaryAppId != 0 ? 78 : 69) != 78) {
            int nextStep = flowCounter + 39;
            flowState = nextStep % 128;
            int nextParity = nextStep % 2;
            return false;
        }
        // With secondaryAppActive back at 0, later file operations send unmarked file numbers.
        this.secondaryAppActive = 0;
        return true;
    }

    @SuppressWarnings("javadoc")
    @Override
    public byte[] readData(int fileNo, int offset, int length) {
        int step = flowState + 69;
        flowCounter = step % 128;
        int parity = step % 2;
        if ((this.selectedAppId != 0 ? 0 : 1) == 0 && (this.secondaryAppActive == 1 ? 30 : 70) == 30) {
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
            int selected = this.selectedAppId;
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
        } else if (this.selectedAppId == 0) {
            return super.readData(fileNo, offset, length, commType, keyNo);
        }
        int nextStep = flowCounter + 41;
        flowState = nextStep % 128;
        int nextParity = nextStep % 2;
        // This is true only when secondaryAppActive is 1. Only then is the file number marked.
        if ((this.secondaryAppActive != 1 ? 1 : zero) != 1) {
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
        // Inside an application with secondaryAppActive 1 the file number gets bit 0x80 before the
        // base write; otherwise it is passed on unchanged.
        if ((this.selectedAppId != 0 ? 62 : 44) == 62) {
            int step = flowCounter + 51;
            flowState = step % 128;
            int parity = step % 2;
            if ((this.secondaryAppActive == 1 ? 0 : 1) != 1) {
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
        int selected = this.selectedAppId;
        int one = 1;
        if (selected != 0) {
            int step = flowState + 41;
            flowCounter = step % 128;
            if ((step % 2 != 0 ? 0 : 1) != 0 ? (this.secondaryAppActive == 1 ? 1 : 0) != 0 : this.secondaryAppActive == 0) {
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
        // Same marking rule for the plain getValue: application selected and secondaryAppActive 1.
        if ((this.selectedAppId != 0 ? 25 : 31) != 31) {
            int step = flowState + 45;
            flowCounter = step % 128;
            int parity = step % 2;
            if ((this.secondaryAppActive == 1 ? 29 : 53) == 29) {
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
        // An analytics event is sent only when cardType is DESFireEV2, which the constructor sets.
        if ((this.cardType == CardType.DESFireEV2 ? 81 : 27) == 81) {
            AnalyticsTracker.getInstance()
                    .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Get value!@#$%^&*!@#$%^&*DESFire EV2");
        }
        // The top bit only marks the secondary application.
        int plainFileNo = fileNo & 0x7f;
        // The masked number must be 0 to 31; since the mask leaves 0 to 127, 0x83 passes as file 3
        // while 0x20 is refused.
        if ((plainFileNo <= 31 ? 46 : 25) != 25) {
            int step = flowState + 35;
            flowCounter = step % 128;
            int parity = step % 2;
            if (plainFileNo >= 0) {
                try {
                    this.customModules.getLogger()
                            .log(ILogger.LogLevel.DEBUG, "DESFireEV2",
                            new StringBuilder("getValue parameters:  fileNo: ").append(fileNo)
                            .append(" CommunicationType: ").append(commType.name()).toString());
                    // The command carries the caller's file number with bit 7 kept.
                    byte[] command = new byte[]{(byte) fileNo};
                    IDESFireEV1.CommunicationType sendType;
                    // The requested type is sent only while secure messaging is on. The exchange
                    // below is still built with the requested type either way.
                    if (this.secureMessaging) {
                        sendType = commType;
                    } else {
                        sendType = IDESFireEV1.CommunicationType.Plain;
                        int nextStep = flowState + 113;
                        flowCounter = nextStep % 128;
                        int nextParity = nextStep % 2;
                    }
                    // Command 108 (0x6C) reads the value; expectedLength 4 lets transceiveFrame
                    // trim deciphered data and choose when to check the MAC.
                    CommandFrame commandFrame = new CommandFrame((byte) 108, command, sendType, getCommandSet());
                    ApduExchange apduExchange = new ApduExchange(commType, getCommandSet());
                    apduExchange.expectedLength = 4;
                    transceiveFrame(commandFrame, apduExchange);
                    apduExchange.verifyResponse();
                    // The 4 reply bytes are turned into the returned int by bytesToInt.
                    int value = this.utility.bytesToInt(apduExchange.responseData);
                    this.customModules.getLogger()
                            .log(ILogger.LogLevel.DEBUG, "DESFireEV2",
                            "getValue RESULT: ".concat(String.valueOf(value)));
                    return value;
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new InvalidResponseLengthException("Incomplete response");
                }
            }
        }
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
            // Under secure messaging the commit is MACed; otherwise it goes plain.
            if (this.secureMessaging) {
                commType = IDESFireEV1.CommunicationType.MACed;
            } else {
                commType = IDESFireEV1.CommunicationType.Plain;
                int nextStep = flowState + 55;
                flowCounter = nextStep % 128;
                int nextParity = nextStep % 2;
            }
            // The byte -57 is 0xC7; the reply is parsed as plain.
            CommandFrame commandFrame = new CommandFrame((byte) -57, commType, getCommandSet());
            ApduExchange apduExchange = new ApduExchange(IDESFireEV1.CommunicationType.Plain, getCommandSet());
            transceiveFrame(commandFrame, apduExchange);
            apduExchange.verifyResponse();
            this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "commitTransaction RESULT: SUCCESS");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException("Incomplete response");
        }
    }

    @SuppressWarnings("javadoc")
    @Override
    public final void credit(int fileNo, int value) {
        int selected = this.selectedAppId;
        int marker = 44;
        if ((selected != 0 ? 36 : 44) == 36) {
            int step = flowState + 91;
            flowCounter = step % 128;
            if (step % 2 != 0 ? (this.secondaryAppActive == 0 ? 24 : marker) == 24 : this.secondaryAppActive == 1) {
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
        // The file number is marked only when an application is selected and secondaryAppActive is
        // 1. Otherwise it is passed through unchanged.
        super.credit((this.selectedAppId != 0 ? 59 : 70) == 59 && (this.secondaryAppActive == 1 ? 31 : 58) == 31
                ? (byte) (fileNo | 0x80) : fileNo, value, commType);
        int nextStep = flowState + 39;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    @SuppressWarnings("javadoc")
    @Override
    public final void debit(int fileNo, int value) {
        if (this.selectedAppId != 0) {
            int step = flowCounter + 5;
            flowState = step % 128;
            if ((step % 2 == 0 ? 1 : 0) != 0 ? (this.secondaryAppActive == 0 ? 1 : 0) == 1
                    : (this.secondaryAppActive == 1 ? 29 : 3) != 3) {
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
        if (this.selectedAppId != 0) {
            int step = flowCounter + 21;
            flowState = step % 128;
            if (step % 2 == 0 ? (this.secondaryAppActive != 0 ? 0 : 1) != 0 : (this.secondaryAppActive == 1 ? 59 : 70) != 70) {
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
        // Marks the file number only inside an application with the secondary application active.
        if ((this.selectedAppId != 0 ? 0 : 1) == 0 && this.secondaryAppActive == 1) {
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
        if (this.selectedAppId != 0) {
            int step = flowCounter + 99;
            flowState = step % 128;
            if ((step % 2 == 0 ? 82 : 70) != 82 ? (this.secondaryAppActive == 1 ? 10 : 99) != 99 : this.secondaryAppActive == 0) {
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
        if ((this.selectedAppId != 0 ? 2 : 82) == 2) {
            int step = flowCounter + 99;
            flowState = step % 128;
            int parity = step % 2;
            if (this.secondaryAppActive == 1) {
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

    /**
     * Without secure messaging every requested communication type is replaced by Plain; with it,
     * the requested type is kept.
     */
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
        if (this.selectedAppId != 0) {
            int nextStep = flowState + 57;
            flowCounter = nextStep % 128;
            int nextParity = nextStep % 2;
            int zero = 0;
            if (nextParity != 0 ? (this.secondaryAppActive == 0 ? 1 : zero) != 0 : (this.secondaryAppActive != 1 ? 1 : zero) == 0) {
                fileNo = (byte) (fileNo | 0x80);
            }
        }
        return super.readRecords(fileNo, recordNo, numRecords);
    }


    @Override
    public void writeRecord(int fileNo, int offset, byte[] data, CommunicationType communicationType) {
        opCounter = (stateIndex + 5) % 128;
        if (opCounter % 2 == 0) {
            int session = selectedAppId;
            // always throws
            int fault = 65 / 0;
            if (session == 0) {
                super.writeRecord(fileNo, offset, data, communicationType);
                return;
            }
        } else if (selectedAppId == 0) {
            super.writeRecord(fileNo, offset, data, communicationType);
            return;
        }
        stateIndex = (opCounter + 1) % 128;
        // Inside an application, the file number gets bit 0x80 when the secondary application is
        // active.
        if (secondaryAppActive == 1) {
            fileNo = (byte) (fileNo | 0x80);
        }
        super.writeRecord(fileNo, offset, data, communicationType);
    }

    /**
     * Flags the file number with 0x80 while a session is authenticated.
     */
    @Override
    public final void writeRecord(int fileNo, int offset, byte[] data) {
        if (selectedAppId != 0 && secondaryAppActive == 1) {
            opCounter = (stateIndex + 123) % 128;
            fileNo = (byte) (opCounter % 2 == 0 ? fileNo | 0x463a : fileNo | 0x80);
        }
        super.writeRecord(fileNo, offset, data);
        opCounter = (stateIndex + 117) % 128;
    }

    /**
     * Flags the file number with 0x80 while a session is authenticated.
     */
    @Override
    public final void clearRecordFile(int fileNo) {
        // Inside an application with the secondary application active, the file number gets bit
        // 0x80 before the base clear.
        if (selectedAppId != 0) {
            stateIndex = (opCounter + 37) % 128;
            if (secondaryAppActive == 1) {
                fileNo = (byte) (fileNo | 0x80);
                opCounter = (stateIndex + 107) % 128;
            }
        }
        super.clearRecordFile(fileNo);
    }

    /**
     * Flags the file number while a session is authenticated.
     */
    @Override
    public void clearRecordFile(int fileNo, CommunicationType communicationType) {
        opCounter = (stateIndex + 113) % 128;
        boolean sessionOpen;
        if (opCounter % 2 != 0) {
            sessionOpen = (selectedAppId != 0);
        } else {
            int session = selectedAppId;
            int fault = ((Object[]) null).length;
            sessionOpen = (session != 0);
        }
        if (sessionOpen && secondaryAppActive == 1) {
            stateIndex = (opCounter + 23) % 128;
            fileNo = (byte) (stateIndex % 2 != 0 ? fileNo & 0x25f4 : fileNo | 0x80);
        }
        super.clearRecordFile(fileNo, communicationType);
        stateIndex = (opCounter + 29) % 128;
    }

    // Commits the transaction and returns the transaction MAC.
    @Override
    public byte[] commitAndGetTransactionMac() {
        // Command 0xC7 with option byte 0x01 commits and asks for the transaction MAC, which is
        // returned from the plain reply data.
        CommandFrame command = new CommandFrame((byte) 0xC7, new byte[] { 0x01 }, CommunicationType.Plain, commandSet);
        ApduExchange apduExchange = new ApduExchange(CommunicationType.Plain, commandSet);
        transceiveFrame(command, apduExchange);
        apduExchange.verifyResponse();
        opCounter = (stateIndex + 97) % 128;
        if (opCounter % 2 == 0) {
            ((DESFireEV2Impl) null).superHashCode();
        }
        return apduExchange.responseData;
    }

    /**
     * Sends the reader id to the PICC (MACed) and returns the response.
     */
    @Override
    public final byte[] commitReaderId(byte[] encReaderId) {
        // Command 0xC8 carries the reader ID as MACed data with no header; the reply is returned
        // as plain data.
        CommandFrame command = new CommandFrame((byte) 0xc8, null, encReaderId, CommunicationType.MACed, commandSet);
        ApduExchange apduExchange = new ApduExchange(CommunicationType.Plain, commandSet);
        transceiveFrame(command, apduExchange);
        apduExchange.verifyResponse();
        opCounter = (stateIndex + 125) % 128;
        if (opCounter % 2 == 0) {
            ((DESFireEV2Impl) null).superHashCode();
        }
        return apduExchange.responseData;
    }

    @Override
    public void isoSelectFileEFunderDF(byte[] fileId) {
        opCounter = (stateIndex + 99) % 128;
        super.isoSelectFileEFunderDF(fileId);
        // After the base selection the selection level is recorded as elementary file.
        resultCode = (ResultCode.ELEMENTARY_FILE);
        stateIndex = (opCounter + 49) % 128;
    }

    @Override
    public void isoSelectMasterFile() {
        opCounter = (stateIndex + 91) % 128;
        if (opCounter % 2 == 0) {
            super.isoSelectMasterFile();
            // After selecting the master file, secure messaging ends and the auth type falls back
            // to native; resultCode becomes MASTER_FILE.
            secureMessaging = false;
            authType = AuthType.Native;
            authenticated = true;
        } else {
            super.isoSelectMasterFile();
            secureMessaging = false;
            authType = (AuthType.Native);
            authenticated = false;
        }
        resultCode = (ResultCode.MASTER_FILE);
    }

    @Override
    public byte[] isoSelectFile(boolean isAid, byte selector, boolean returnFci, byte[] data) {
        opCounter = (stateIndex + 55) % 128;
        byte[] result = super.isoSelectFile(isAid, selector, returnFci, data);
        // The selection level and session are updated only when the base selection returned data.
        if (result != null) {
            opCounter = (stateIndex + 19) % 128;
            if (opCounter % 2 != 0) {
                updateAuthState(selector);
            } else {
                updateAuthState(selector);
                int fault = ((Object[]) null).length;
            }
        }
        return result;
    }

    @Override
    public void isoSelectFile(byte[] fileId, byte selector) {
        stateIndex = (opCounter + 85) % 128;
        if (stateIndex % 2 != 0) {
            super.isoSelectFile(fileId, selector);
            updateAuthState(selector);
            ((DESFireEV2Impl) null).superHashCode();
        } else {
            super.isoSelectFile(fileId, selector);
            updateAuthState(selector);
        }
    }

    // Advances the selection state and drops the authentication
    // when another file or application is selected.
    @Override
    final void updateAuthState(byte selector) {
        stateIndex = (opCounter + 13) % 128;
        // The level moves one step down per selection: master file to dedicated file, dedicated
        // file to elementary file.
        if (resultCode == ResultCode.MASTER_FILE) {
            resultCode = (ResultCode.DEDICATED_FILE);
        } else if (resultCode == ResultCode.DEDICATED_FILE) {
            resultCode = (ResultCode.ELEMENTARY_FILE);
            opCounter = (stateIndex + 99) % 128;
        }
        // Selector 2 never drops the session, and selector 0 keeps it only when the new level is
        // elementary file; so at dedicated file level a selector 0 selection, which moves to
        // elementary file, keeps it, while any other selector drops it.
        if ((selector != 0x2)
                && ((selector == 0x0 && resultCode != ResultCode.ELEMENTARY_FILE) || (selector != 0x0))) {
            secureMessaging = false;
            authType = (AuthType.Native);
            authenticated = false;
        }
    }

    @Override
    /**
     * ISO Commands not supported in EV2 Secure Mode
     */
    public byte[] isoReadBinary(int offset, int length) {

        byte[] result;
        stateIndex = (opCounter + 113) % 128;
        boolean blockedCheck = secureMessaging;
        if (stateIndex % 2 != 0) {
            int fault = ((Object[]) null).length;
        }
        // ISO/IEC 7816-4 reads are refused under EV2 secure messaging and passed to the base class
        // otherwise.
        if (!blockedCheck) {
            result = super.isoReadBinary(offset, length);
            stateIndex = (opCounter + 3) % 128;
            if (stateIndex % 2 != 0) {
                int fault = ((Object[]) null).length;
            }
        } else {
            throw new UsageException("ISO/IEC 7816-4 Commands are Not Supported in EV2 Secure Mode");
        }

        return result;
    }

    @Override
    /**
     * ISO Commands not supported in EV2 Secure Mode
     */
    public byte[] isoReadBinary(byte[] fileId, int selector, int length) {
        byte[] result;

        stateIndex = (opCounter + 93) % 128;
        boolean faultCheck = secureMessaging;
        if (stateIndex % 2 != 0) {
            int fault = ((Object[]) null).length;
        }
        if (!faultCheck) {
            result = super.isoReadBinary(fileId, selector, length);
            stateIndex = (opCounter + 89) % 128;
            if (stateIndex % 2 != 0) {
                int fault = ((Object[]) null).length;
            }
        } else {
            throw new UsageException("ISO/IEC 7816-4 Commands are Not Supported in EV2 Secure Mode");
        }

        return result;
    }

    @Override
    /**
     * ISO Commands not supported in EV2 Secure Mode
     */
    public void isoUpdateBinary(byte[] fileId, int offset, byte[] data) {
        stateIndex = (opCounter + 97) % 128;
        // ISO/IEC 7816-4 updates are refused under EV2 secure messaging.
        if (secureMessaging) {
            throw new UsageException("ISO/IEC 7816-4 Commands are Not Supported in EV2 Secure Mode");
        } else {
            super.isoUpdateBinary(fileId, offset, data);
            stateIndex = (opCounter + 51) % 128;
        }
    }

    @Override
    /**
     * ISO Commands not supported in EV2 Secure Mode
     */
    public byte[] isoReadRecords(byte recordNoOrOffset, byte mode, int length) {
        byte[] result;
        stateIndex = (opCounter + 11) % 128;
        boolean secCheck = secureMessaging;
        if (stateIndex % 2 != 0) {
            int fault = 77 / 0;
        }
        // ISO/IEC 7816-4 record reads are refused under EV2 secure messaging.
        if (!secCheck) {
            result = super.isoReadRecords(recordNoOrOffset, mode, length);
            stateIndex = (opCounter + 69) % 128;
            if (stateIndex % 2 != 0) {
                ((DESFireEV2Impl) null).superHashCode();
            }
        } else {
            throw new UsageException("ISO/IEC 7816-4 Commands are Not Supported in EV2 Secure Mode");
        }

        return result;

    }

    @Override
    /**
     * ISO Commands not supported in EV2 Secure Mode
     */
    public void isoAppendRecord(byte mode, byte recordNoOrOffset, byte[] data) {
        opCounter = (stateIndex + 45) % 128;
        boolean authCheck = secureMessaging;
        if (opCounter % 2 == 0) {
            ((DESFireEV2Impl) null).superHashCode();
        }
        // ISO/IEC 7816-4 record appends are refused under EV2 secure messaging.
        if (!authCheck) {
            super.isoAppendRecord(mode, recordNoOrOffset, data);
            stateIndex = (opCounter + 113) % 128;
            if (stateIndex % 2 != 0) {
                int fault = 0 / 0;
            }
        } else {
            throw new UsageException("ISO/IEC 7816-4 Commands are Not Supported in EV2 Secure Mode");
        }
    }

    private void resetState() {
        stateIndex = (opCounter + 57) % 128;
        // Clears the application and secondary selection, authentication, IV, command set (back to
        // Native), secure messaging, counter, transaction identifier and both IVs, so the card
        // must be selected and authenticated again.
        selectedAppId = 0;
        secondaryAppId = 0;
        secondaryAppActive = 0;
        authType = (AuthType.Native);
        authenticatedKeyNo = 0;
        currentIv = null;
        authenticated = false;
        commandSet = (CommandSet.Native);
        secureMessaging = false;
        commandCounter = 0;
        transactionId = null;
        commandIv = null;
        responseIv = null;
        opCounter = (stateIndex + 37) % 128;
        if (opCounter % 2 == 0) {
            int fault = ((Object[]) null).length;
        }

    }

    @Override
    public final boolean doAsymmetricOriginalityCheck(byte[] uid) {
        boolean retflag = false;
        opCounter = (stateIndex + 79) % 128;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "doOriginalityCheck...");
        // The signature is read first, in MACed form under secure messaging, and then checked with
        // the ECDSA secp224 cryptogram.
        byte[] signature = readSignature();
        IAsymmetricCryptoGram cryptoObj = customModules.getCrypto().getECDSASecp224CryptoGram();

        // Decodes the public key used for the verification
        char[] encodedKey = "".toCharArray();
        char[] publickeyVal = new char[114];
        int index = 0;
        while (index < 114) {
            opCounter = (stateIndex + 37) % 128;
            if (opCounter % 2 != 0) {
                publickeyVal[index] = (char) (encodedKey[index] + 111);
                publickeyVal[index] -= scrambleKey;
                index++;
            } else {
                publickeyVal[index] = (char) (encodedKey[index] >>> 123);
                publickeyVal[index] >>= scrambleKey;
                index += 81;
            }
        }
        char[] temp = new char[114];
        System.arraycopy(publickeyVal, 0, temp, 0, 114);
        System.arraycopy(temp, 0, publickeyVal, 91, 23);
        System.arraycopy(temp, 23, publickeyVal, 0, 91);

        char[] one = new char[114];
        int start = 0;
        while (start < 114) {
            one[start] = publickeyVal[114 - start - 1];
            ++start;
            stateIndex = (opCounter + 11) % 128;
        }
        String encData = new String(one).intern();
        // verifySignature decides the result; true is returned only when it returns true.
        boolean result = cryptoObj.verifySignature(encData, signature, uid);
        String status = "Signature can't verified";
        if (result) {
            stateIndex = (opCounter + 115) % 128;
            status = "signature verified with Acme Public key";
            retflag = true;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", "doOriginalityCheck RESULT: verified" + status);
        return retflag;
    }

    /**
     * Reads the originality signature, MACed in EV2 secure mode; throws an exception in case of an
     * incomplete response.
     */
    @Override
    public final byte[] readSignature() {
        CommunicationType commType;
        // Under secure messaging the read is MACed and the reply goes through unwrapResponse;
        // otherwise the reply data is returned as received.
        if (secureMessaging) {
            commType = CommunicationType.MACed;
            opCounter = (stateIndex + 45) % 128;
        } else {
            commType = CommunicationType.Plain;
            stateIndex = (opCounter + 73) % 128;
        }
        byte[] response;
        try {
            // Command 0x3C with a single 0x00 byte requests the originality signature.
            CommandFrame command = new CommandFrame((byte) 0x3c, new byte[] { 0x00 }, commType, commandSet);
            ApduExchange apduExchange = new ApduExchange(commType, commandSet);
            transceiveFrame(command, apduExchange);
            apduExchange.verifyResponse();
            if (secureMessaging) {
                return unwrapResponse(apduExchange.responseData);
            }
            response = apduExchange.responseData;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException("Incomplete response received from PICC.");
        }

        stateIndex = (opCounter + 117) % 128;

        return response;
    }

    @Override
    byte mapCommandByte(byte commandByte) {
        // At the 64-byte frame size the base mapping applies; for other sizes 0xBB, 0xBD, 0xDB,
        // 0x3B and 0x3D become 0xAB, 0xAD, 0xBA, 0x8B and 0x8D, which getCommunicationType maps
        // back for access lookups.
        if (piccFrameSize == PICCFrameSize.PICC_FRAME_SIZE_64) {
            return super.mapCommandByte(commandByte);
        }
        switch (commandByte) {
        case (byte) 0xbb:
            stateIndex = (opCounter + 115) % 128;
            return (byte) 0xab;
        case (byte) 0xbd:
            opCounter = (stateIndex + 11) % 128;
            return (byte) 0xad;
        case (byte) 0xdb:
            return (byte) 0xba;
        case (byte) 0x3b:
            return (byte) 0x8b;
        case (byte) 0x3d:
            return (byte) 0x8d;
        default:
            return commandByte;
        }
    }

    // Computes the MAC and truncates it to 8 bytes (odd bytes in EV2 secure mode)
    private byte[] computeMacTruncated(byte[] data) {
        byte[] mac;
        stateIndex = (opCounter + 41) % 128;
        // Under secure messaging the 16-byte CMAC is reduced to its odd-indexed bytes: bytes 1, 3,
        // ..., 15 move to positions 0 to 7 and those 8 bytes are returned.
        if (secureMessaging) {
            int i;
            int j;

            mac = computeCmac(data);
            i = 1;
            j = 0;

            while (i < 16) {
                mac[j] = mac[i];
                i += 2;
                j++;
            }
            return Arrays.copyOfRange(mac, 0, 8);
        } else {
            mac = computeCmac(data);
            if (authType == (AuthType.AES)) {
                opCounter = (stateIndex + 63) % 128;
                if (opCounter % 2 != 0) {
                    mac = Arrays.copyOfRange(mac, 0, 8);
                } else {
                    mac = Arrays.copyOfRange(mac, 1, 38);
                }
            }
        }
        stateIndex = (opCounter + 61) % 128;
        return mac;
    }

    private byte[] computeCmac(byte[] data) {
        stateIndex = (opCounter + 1) % 128;
        byte[] cmac = null;
        // Native sessions use the native MAC; AES under secure messaging uses sessionMacKey; AES
        // without it uses sessionKey chained from currentIv; ISO uses the DES NIST CMAC with
        // currentIv; any other auth type leaves the result null.
        switch (authType) {
        case Native:
            cmac = computeNativeMac(data);
            break;
        case AES:
            if (secureMessaging) {
                opCounter = (stateIndex + 105) % 128;
                if (opCounter % 2 != 0) {
                    currentIv = new byte[16];
                    Arrays.fill(currentIv, (byte) 0x00);
                } else {
                    currentIv = new byte[89];
                    Arrays.fill(currentIv, (byte) 0x00);
                }
                cmac = cryptoGram.getCMAC(sessionMacKey, data);
            } else {
                cmac = cryptoGram.getCMAC(sessionKey, data, currentIv);
            }
            break;
        case ISO:
            cmac = desCrypto.getNISTCMAC(sessionKey, data, currentIv);
            break;
        default:
        }
        return cmac;
    }



    @Override
    final byte[] computeCommandMac(CommandFrame request) {
        int flow = smFlowCounter + 37;
        smFlowState = flow % 128;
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
            // Only an AES session with secure messaging gets the EV2 MAC layout here; every other
            // case falls through to the base MAC.
            if (secureMessaging) {
                if (request.commandSet == IDESFireEV1.CommandSet.Native) {
                    byte[] macInput;
                    // A command with only its instruction byte and no data MACs just the header,
                    // counter and transactionId.
                    if (request.params.length == 1 && request.data == null) {
                        int macFlow = smFlowCounter + 123;
                        smFlowState = macFlow % 128;
                        if (macFlow % 2 != 0) {
                            IUtility util = utility;
                            byte command = request.getHeader();
                            byte[][] parts = new byte[4][];
                            parts[1] = utility.intToBytes(commandCounter, 3);
                            parts[1] = transactionId;
                            macInput = util.append(command, parts);
                        } else {
                            macInput = utility.append(request.getHeader(),
                                    new byte[][]{utility.intToBytes(commandCounter, 2), transactionId});
                        }
                    } else {
                        // The native MAC input is the command byte, the 2-byte counter, the
                        // transaction identifier, the parameters after the command byte and the
                        // data; a change in this order changes the MAC.
                        macInput = utility.append(request.getHeader(),
                                new byte[][]{utility.intToBytes(commandCounter, 2), transactionId,
                                Arrays.copyOfRange(request.params, 1, request.params.length), request.data});
                    }
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2",
                            "Mac Input Data.." + macInput.length + " " + utility.dumpBytes(macInput));
                    mac = computeMacTruncated(macInput);
                } else if (request.params.length > 5 && request.commandSet == IDESFireEV1.CommandSet.ISO) {
                    int isoFlow = smFlowState + 61;
                    smFlowCounter = isoFlow % 128;
                    mac = computeMacTruncated(utility.append(request.getHeader(),
                            new byte[][]{utility.intToBytes(commandCounter, 2), transactionId,
                            Arrays.copyOfRange(request.params, 5, request.params.length), request.data}));
                } else if (request.params.length <= 5 && request.commandSet == IDESFireEV1.CommandSet.ISO) {
                    // With no parameters beyond the APDU header, only the command byte, counter,
                    // transaction identifier and data are MACed.
                    mac = computeMacTruncated(utility.append(request.getHeader(),
                            new byte[][]{utility.intToBytes(commandCounter, 2), transactionId, request.data}));
                }

                request.data = macData;
                int endFlow = smFlowState + 21;
                smFlowCounter = endFlow % 128;
                return mac;
            }
        }
        // Non-AES sessions and AES sessions without secure messaging use the base MAC.
        byte[] superMac = super.computeCommandMac(request);
        int endFlow = smFlowState + 121;
        smFlowCounter = endFlow % 128;
        return superMac;
    }

    @Override
    final boolean verifyResponseMac(ApduExchange response) {
        // A null response is rejected without any MAC check.
        if (response == null) {
            return false;
        }
        switch (authType) {
            case AES:
                // Too short to hold the 8-byte MAC: refused under secure messaging, otherwise
                // checked by the EV1 rule.
                if (response.responseData.length < 8) {
                    int flow = smFlowCounter + 85;
                    smFlowState = flow % 128;
                    return !secureMessaging && super.verifyResponseMac(response);
                }
                if (secureMessaging) {
                    int flow = smFlowCounter + 121;
                    smFlowState = flow % 128;
                    // The last 8 bytes are the MAC. For a 24-byte response, 16 bytes of data are
                    // MACed with the command byte, counter and transactionId.
                    byte[] receivedMac = Arrays.copyOfRange(response.responseData, response.responseData.length - 8, response.responseData.length);
                    byte[] computedMac = computeMacTruncated(utility.append(response.command,
                            new byte[][]{utility.intToBytes(commandCounter, 2), transactionId,
                            Arrays.copyOfRange(response.responseData, 0, response.responseData.length - 8)}));
                    if (!Arrays.equals(computedMac, receivedMac)) return false;

                    int matchFlow = smFlowState + 105;
                    smFlowCounter = matchFlow % 128;
                    // After a match the 8 MAC bytes are removed, so callers see only the data.
                    response.responseData = Arrays.copyOfRange(response.responseData, 0, response.responseData.length - computedMac.length);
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
        // ISO frames are enciphered only when their class byte is 0x90; any other ISO frame is
        // sent as it is.
        if (request.commandSet == IDESFireEV1.CommandSet.ISO) {
            if ((request.params[0] & 0xff) != 0x90) {
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "Encryption not in ISO command set supported");

                return;
            }
        }
        switch (authType) {
            case AES:
                if (secureMessaging) {
                    int flow = smFlowState + 1;
                    smFlowCounter = flow % 128;
                    paddingDone: {
                        defaultPadding: {
                            if (flow % 2 != 0) {
                                if (request.data == null) {
                                    break defaultPadding;
                                }
                            } else {
                                byte[] data = request.data;
                                try {
                                    ((DESFireEV2Impl) null).superHashCode();
                                } catch (Throwable e) {
                                    throw e;
                                }
                                if (data == null) {
                                    break defaultPadding;
                                }
                            }
                            // Data is padded with ISO/IEC 9797-1 method 2 (0x80 then zeros) before
                            // encryption; data already a multiple of the block size is padded with
                            // the flag value 1, other lengths with 0.
                            if (request.data.length % cryptoGram.getBlockSize() == 0) {
                                request.data = cryptoGram.addPadding(request.data, ICryptoGram.PaddingMethod.METHOD2, 1);
                                break paddingDone;
                            }
                        }
                        request.data = cryptoGram.addPadding(request.data, ICryptoGram.PaddingMethod.METHOD2, 0);
                        int padFlow = smFlowState + 91;
                        smFlowCounter = padFlow % 128;
                    }
                    if (request.data != null) {
                        // The data is enciphered with the command IV, then the MAC is computed
                        // over the ciphertext and stored as the frame payload.
                        request.data = encryptData(request.data);
                        request.payload = computeCommandMac(request);
                        int macFlow = smFlowState + 87;
                        smFlowCounter = macFlow % 128;
                        if (macFlow % 2 == 0) {
                            try {
                                int length = ((Object[]) null).length;
                            } catch (Throwable e) {
                                throw e;
                            }
                        }
                        return;
                    }
                    // Without data only the MAC is computed and attached.
                    request.payload = computeCommandMac(request);
                    return;
                }
                break;
            default:
                break;
        }
        // Non-AES sessions and AES sessions without secure messaging are enciphered by the base
        // class.
        super.encryptCommand(request);
    }

    @Override
    final byte[] applyPiccConfigCmac(EV1PICCConfigurationSettings piccConfig, byte[] bufCfg) {
        int flow = smFlowCounter + 95;
        smFlowState = flow % 128;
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
            int checkFlow = smFlowCounter + 31;
            smFlowState = checkFlow % 128;
            if (checkFlow % 2 != 0) {
                byte[] second = ev2Config.secondParameter;
                try {
                    ((DESFireEV2Impl) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
                if (second == null) {
                    return bufCfg;
                }
            } else if (ev2Config.secondParameter == null) {
                return bufCfg;
            }
            // The CMAC input is 34 bytes: the first parameter's length byte, the parameter
            // zero-padded to 16 bytes, then the same for the second parameter.
            byte[] cmacInput = CustomModules.getUtility().intToBytes(ev2Config.firstParameter.length, 1);
            byte[] firstPadded = new byte[16];
            System.arraycopy(ev2Config.firstParameter, 0, firstPadded, 0, ev2Config.firstParameter.length);
            cmacInput = CustomModules.getUtility().append(new byte[][]{cmacInput, firstPadded});
            byte[] secondField = CustomModules.getUtility().intToBytes(ev2Config.secondParameter.length, 1);
            cmacInput = CustomModules.getUtility().append(new byte[][]{cmacInput, secondField});
            secondField = new byte[16];
            System.arraycopy(ev2Config.secondParameter, 0, secondField, 0, ev2Config.secondParameter.length);
            cmacInput = CustomModules.getUtility().append(new byte[][]{cmacInput, secondField});
            IKeyData key = ev2Config.keyData;
            // AES128 settings give an AES CMAC reduced to its odd-indexed bytes; other key types
            // use the DES NIST CMAC.
            if (ev2Config.keyType == KeyType.AES128) {
                int aesFlow = smFlowCounter + 71;
                smFlowState = aesFlow % 128;
                int aesFlow2 = smFlowCounter + 63;
                smFlowState = aesFlow2 % 128;
                aesCmac = true;
            }
            byte[] cmac = computeCmac(cmacInput, key, aesCmac);
            // The 8-byte MAC is written into bufCfg at offsets 18 to 25, changing the caller's
            // array.
            System.arraycopy(cmac, 0, bufCfg, 18, 8);
        }
        return bufCfg;
    }

    @Override
    final void transceiveFrame(CommandFrame request, ApduExchange response) {
        int flow = smFlowState + 93;
        smFlowCounter = flow % 128;
        IDESFireEV1.CommunicationType requestType = request.commType;
        if (flow % 2 == 0) {
            try {
                ((DESFireEV2Impl) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        switch (requestType) {
            // Enciphered requests are padded, enciphered and MACed before being framed.
            case Enciphered: {
                encryptCommand(request);
                int fullFlow = smFlowCounter + 93;
                smFlowState = fullFlow % 128;
                break;
            }
            case MACed: {
                // A MAC is computed and stored as payload when needsMac is false.
                if (!request.needsMac) {
                    int macFlow = smFlowCounter + 121;
                    smFlowState = macFlow % 128;
                    request.payload = computeCommandMac(request);
                }
                break;
            }
            case Plain: {
                // In plain mode, except for instruction 90 (the two-ID select), a non-native
                // session with macRequired computes the MAC over the command without attaching it,
                // but only when secure messaging is off.
                if (request.instruction != 90 && macRequired && authType != IDESFireEV1.AuthType.Native) {
                    int plainFlow = smFlowCounter + 89;
                    smFlowState = plainFlow % 128;
                    boolean secure = secureMessaging;
                    if (plainFlow % 2 != 0) {
                        try {
                            int divided = 27 / 0;
                        } catch (Throwable e) {
                            throw e;
                        }
                    }
                    if (!secure) {
                        int macFlow = smFlowCounter + 69;
                        smFlowState = macFlow % 128;
                        computeCommandMac(request);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Every request frame is sent and every reply appended before anything else is decided.
        while (request.hasMoreFrames) {
            byte[] requestCommand = request.nextFrame(frameSize);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "cmd transmitting..." + utility.byteToHexString(requestCommand));
            byte[] responseData = customModules.getTransceive().apduExchange(requestCommand);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "rsp receiving..." + utility.byteToHexString(responseData));
            response.appendResponse(responseData);
        }

        // When the card still has frames pending but nothing has been collected, the method
        // returns before requesting more or touching the counter.
        if (response.moreFrames) {
            int moreFlow = smFlowState + 15;
            smFlowCounter = moreFlow % 128;
            if (response.responseData == null) {
                return;
            }
            int dataFlow = smFlowCounter + 63;
            smFlowState = dataFlow % 128;
            if (response.responseData.length == 0) {
                return;
            }
        }
        while (response.moreFrames) {
            byte[] addlRequest = response.nextRequest();
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "requesting additional response..." + utility.byteToHexString(addlRequest));
            byte[] responseData = customModules.getTransceive().apduExchange(addlRequest);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "additional resp receiving..." + utility.byteToHexString(responseData));
            response.appendResponse(responseData);
        }

        // Under secure messaging the counter is advanced once per exchange and both IVs are
        // derived from it, so the next command and its reply use fresh IVs.
        if (secureMessaging) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "Before Incrementing the Command Counter.." + commandCounter);
            commandCounter = commandCounter + 1;
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireEV2", "After Incrementing the Command Counter.." + commandCounter);

            // IVs are derived from the session identifier and the command counter
            byte[] ivInput = utility.append(new byte[][]{{(byte) 0xa5, 0x5a}, transactionId,
                    utility.intToBytes(commandCounter, 2), {0, 0, 0, 0, 0, 0, 0, 0}});
            // Each IV input is the 2-byte prefix, transactionId, the 2-byte counter and 8 zero bytes.
            // It is encrypted through the EV1 transform.
            Arrays.fill(currentIv, (byte) 0);
            commandIv = super.transformBlock(ivInput, CipherMode.ENCRYPT);
            ivInput = utility.append(new byte[][]{{0x5a, (byte) 0xa5}, transactionId,
                    utility.intToBytes(commandCounter, 2), {0, 0, 0, 0, 0, 0, 0, 0}});
            Arrays.fill(currentIv, (byte) 0);
            responseIv = super.transformBlock(ivInput, CipherMode.ENCRYPT);
        }

        // An empty or missing reply needs no MAC check or decryption.
        if (response.responseData == null) {
            return;
        }
        if (response.responseData.length == 0) {
            return;
        }

        switch (response.commType) {
            case Enciphered: {
                if (secureMessaging) {
                    // Under secure messaging the MAC is checked and stripped before decryption, so
                    // decryptData sees only ciphertext.
                    if (!verifyResponseMac(response)) {
                        throw new SecurityException("Invalid MAC");
                    }

                    // Strips the padding: the trailing zero bytes, then the 0x80 before them. Take
                    // 5 data bytes, 0x80 and ten zeros: 5 bytes are left.
                    response.responseData = decryptData(response.responseData);
                    int len = response.responseData.length;
                    if (len != 0) {
                        while (response.responseData[len - 1] == 0) {
                            len--;
                        }
                        len--;
                    }
                    response.responseData = Arrays.copyOfRange(response.responseData, 0, len);
                    // A positive expected length cuts the unpadded data to exactly that many
                    // bytes.
                    if (response.expectedLength != -1) {
                        response.responseData = Arrays.copyOfRange(response.responseData, 0, response.expectedLength);
                    }
                    return;
                }
                response.responseData = decryptData(response.responseData);
                byte[] decrypted = response.responseData;
                int len = response.responseData.length;
                // The last byte is always dropped, then trailing zeros, never going below 2 bytes.
                // For AA BB CC DD E1 E2 00 00 the length goes 8 to 7 to 6 and AA BB CC DD E1 E2 is
                // kept.
                if (len != 0) {
                    do {
                        if (len <= 2) {
                            break;
                        }
                        len--;
                    } while (response.responseData[len - 1] == 0);
                }
                response.responseData = Arrays.copyOfRange(response.responseData, 0, len);
                if (authType != IDESFireEV1.AuthType.Native) {
                    // The CRC32 check covers the data without its last 4 bytes, then the command
                    // byte, then those 4 CRC bytes; on success the 4 CRC bytes are dropped.
                    byte[] data = CustomModules.getUtility().append(new byte[][]{
                            Arrays.copyOfRange(response.responseData, 0, response.responseData.length - 4), {response.command},
                            Arrays.copyOfRange(response.responseData, response.responseData.length - 4, response.responseData.length)});
                    if (CustomModules.getUtility().checkCRC32(data)) {
                        response.responseData = Arrays.copyOfRange(response.responseData, 0, len - 4);
                        return;
                    }
                    // If that fails and an expected length is known, the CRC is checked again at
                    // that position in the full deciphered data, which helps when a data byte
                    // equal to zero was stripped with the padding.
                    if (response.expectedLength != -1) {
                        int lengthFlow = smFlowState + 75;
                        smFlowCounter = lengthFlow % 128;
                        int expected = response.expectedLength;
                        if (expected >= 0 && decrypted.length >= expected + 4) {
                            byte[] expectedData = CustomModules.getUtility().append(new byte[][]{
                                    Arrays.copyOfRange(decrypted, 0, expected), {response.command},
                                    Arrays.copyOfRange(decrypted, expected, expected + 4)});
                            if (CustomModules.getUtility().checkCRC32(expectedData)) {
                                response.responseData = Arrays.copyOfRange(decrypted, 0, expected);
                                return;
                            }
                        }
                    }
                    throw new SecurityException("Invalid Checksum");
                }
                // Native sessions use a CRC16 over the stripped data and drop its 2 bytes.
                if (!utility.checkCRC16(response.responseData)) {
                    throw new SecurityException("Invalid Checksum");
                }
                response.responseData = Arrays.copyOfRange(response.responseData, 0, len - 2);
                return;
            }
            case MACed: {
                // The MAC is checked when the reply length fits expectedLength minus 8 or minus 4,
                // in native command set mode, or when the status byte is 0x91; any other ISO reply
                // is returned unchecked.
                if (response.responseData.length == response.expectedLength - 8
                        || response.responseData.length == response.expectedLength - 4
                        || commandSet != IDESFireEV1.CommandSet.ISO
                        || (response.status & 0xff) == 0x91) {
                    if (!verifyResponseMac(response)) {
                        throw new SecurityException("Invalid MAC");
                    }
                    break;
                }
                int skipFlow = smFlowState + 39;
                smFlowCounter = skipFlow % 128;
                return;
            }
            case Plain:
                // Plain replies are MAC-checked only in non-native sessions with macRequired set.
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
        // A null input is returned as null and an empty one unchanged.
        if (data == null) {
            int flow = smFlowCounter + 99;
            smFlowState = flow % 128;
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
                int aesFlow = smFlowCounter + 123;
                smFlowState = aesFlow % 128;
                if (aesFlow % 2 != 0) {
                    padLength = data.length % 4 + 22 << 74;
                } else {
                    // AES pads to 16 bytes and other auth types to 8; 20 bytes under AES gives (16
                    // - 4) % 16 = 12 padding bytes, 32 in all.
                    padLength = (16 - data.length % 16) % 16;
                }
            } else {
                padLength = (8 - data.length % 8) % 8;
            }
            if (padLength > 0) {
                byte[] padded = new byte[data.length + padLength];
                System.arraycopy(data, 0, padded, 0, data.length);
                // Under secure messaging the first padding byte is 0x80 and the rest zeros;
                // otherwise all padding bytes are zero.
                if (secureMessaging) {
                    padded[data.length] = -128;
                }
                return padded;
            }
            // Without secure messaging, data already aligned is returned unchanged.
            if (!secureMessaging) {
                return data;
            }
            int blockFlow = smFlowCounter + 125;
            smFlowState = blockFlow % 128;
            if (blockFlow % 2 != 0) {
                byte[] padded = new byte[data.length - 103];
                System.arraycopy(data, 1, padded, 1, data.length);
                padded[data.length] = 55;
                return padded;
            }
            // Under secure messaging, aligned data still gets a whole extra block of 0x80 followed
            // by 15 zeros, so 16 bytes become 32.
            byte[] padded = new byte[data.length + 16];
            System.arraycopy(data, 0, padded, 0, data.length);
            padded[data.length] = -128;
            return padded;
        }
        return data;
    }



	private byte[] computeCmac(byte[] input, IKeyData keyData, boolean aes) {
		if (aes) {
			int counter = opCounter + 51;
			stateIndex = counter % 128;
			if ((counter % 2 != 0 ? 43 : 17) != 17) {
				currentIv = new byte[80];
			} else {
				currentIv = new byte[16];
			}
			int next = opCounter + 97;
			stateIndex = next % 128;
			int nextParity = next % 2;
		} else {
			currentIv = new byte[8];
		}
		Arrays.fill(currentIv, (byte) 0);
		// Both session keys are replaced by keyData for this one MAC and restored at the end, so
		// the running session is left as it was.
		IKeyData savedSessionKey = sessionKey;
		IKeyData savedMacKey = sessionMacKey;
		sessionMacKey = keyData;
		sessionKey = keyData;
		byte[] cmac;
		int counter;
		if (aes) {
			currentIv = new byte[16];
			Arrays.fill(currentIv, (byte) 0);
			cmac = cryptoGram.getCMAC(sessionKey, input);
			counter = opCounter + 105;
			stateIndex = counter % 128;
		} else {
			cmac = desCrypto.getNISTCMAC(sessionKey, input, currentIv);
			counter = stateIndex + 13;
			opCounter = counter % 128;
		}
		int parity = counter % 2;
		// For AES the 16-byte CMAC keeps bytes 1, 3, ..., 15; both paths then return the first 8
		// bytes.
		if (aes) {
			// Keep only the odd-indexed bytes of the full CMAC.
			int source = 1;
			int target = 0;
			while ((source < 16 ? 0 : 1) != 1) {
				cmac[target] = cmac[source];
				source += 2;
				target++;
			}
		}
		byte[] mac = Arrays.copyOfRange(cmac, 0, 8);
		sessionKey = savedSessionKey;
		sessionMacKey = savedMacKey;
		int last = stateIndex + 87;
		opCounter = last % 128;
		if (last % 2 == 0) {
			try {
				int length = ((Object[]) null).length;
				return mac;
			} catch (Throwable e) {
				throw e;
			}
		}
		return mac;
	}

	@Override
	public byte[] generateEncryptedMISmartAppDefaultKey(IKeyData keyData, KeyType keyType, byte[] key, byte keyVersion) {
		int counter = stateIndex + 55;
		opCounter = counter % 128;
		int parity = counter % 2;
		// The plaintext is 32 bytes: 7 random bytes, the key and its version, then zeros. A
		// 16-byte key gives 7 + 16 + 1 = 24 bytes followed by 8 zeros.
		byte[] keyWithVersion = utility.append(key, keyVersion);
		byte[] randomBytes = randomGenerator.generateRandom(7);
		byte[] input = new byte[32];
		Arrays.fill(input, (byte) 0);
		byte[] joined = utility.append(new byte[][]{randomBytes, keyWithVersion});
		System.arraycopy(joined, 0, input, 0, joined.length);
		byte[] savedIv = new byte[0];
		IDESFireEV1.AuthType savedAuthType = IDESFireEV1.AuthType.Native;
		IKeyData savedSessionKey;
		boolean savedAuthenticated;
		boolean savedSecureMessaging;
		int savedKeyNo;
		IKeyData savedMacKey;
		// Save the session state so it can be restored after encrypting with the given key.
		stateSaved: {
			mustSave: {
				// State is saved when the card is authenticated or secure messaging is on;
				// otherwise nothing is saved and no restore happens at the end.
				if ((!authenticated ? 1 : 0) == 1) {
					int check = stateIndex + 83;
					opCounter = check % 128;
					if ((check % 2 == 0 ? 1 : 0) != 1) {
						if (secureMessaging) {
							break mustSave;
						}
					} else {
						boolean messaging = secureMessaging;
						try {
							int trap = 61 / 0;
						} catch (Throwable e) {
							throw e;
						}
						if (messaging) {
							break mustSave;
						}
					}
					savedSessionKey = null;
					savedMacKey = null;
					savedAuthenticated = false;
					savedSecureMessaging = false;
					savedKeyNo = -1;
					break stateSaved;
				}
			}
			// A copy, so changes made to currentIv during encryption cannot reach the saved value.
			savedIv = Arrays.copyOfRange(currentIv, 0, currentIv.length);
			savedSessionKey = sessionKey;
			savedAuthenticated = authenticated;
			savedSecureMessaging = secureMessaging;
			savedKeyNo = authenticatedKeyNo;
			savedAuthType = authType;
			savedMacKey = sessionMacKey;
		}
		// AES128 keys use a 16-byte IV, other types an 8-byte one; the IV is zeroed before
		// encryption.
		if (keyType == KeyType.AES128) {
			int check = stateIndex + 83;
			opCounter = check % 128;
			if ((check % 2 == 0 ? 0 : 1) != 1) {
				currentIv = new byte[83];
			} else {
				currentIv = new byte[16];
			}
		} else {
			currentIv = new byte[8];
		}
		Arrays.fill(currentIv, (byte) 0);
		sessionKey = keyData;
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "DESFireEV2", "DAM ENCK Input: Length 32");
		// The encryption path follows the current auth type: native, AES or ISO transform with the
		// supplied key in the command direction.
		switch (authType) {
			case Native:
				input = super.transformDataNative(input, DESFireBase.Direction.COMMAND);
				break;
			case AES:
				input = super.transformData(input, DESFireBase.Direction.COMMAND);
				break;
			case ISO:
				input = super.transformDataIso(input, DESFireBase.Direction.COMMAND);
				break;
			default:
				break;
		}
		// With no session saved, the input is returned right away and sessionKey keeps keyData.
		if ((!authenticated ? 74 : 22) == 74) {
			int check = stateIndex + 29;
			opCounter = check % 128;
			if ((check % 2 == 0 ? 79 : 81) != 79) {
				if (!secureMessaging) {
					return input;
				}
			} else {
				boolean messaging = secureMessaging;
				try {
					int length = ((Object[]) null).length;
				} catch (Throwable e) {
					throw e;
				}
				if (!messaging) {
					return input;
				}
			}
		}
		// The saved session state is put back in full before the ciphertext is returned.
		currentIv = Arrays.copyOfRange(savedIv, 0, savedIv.length);
		sessionKey = savedSessionKey;
		authenticated = savedAuthenticated;
		authenticatedKeyNo = savedKeyNo;
		authType = savedAuthType;
		secureMessaging = savedSecureMessaging;
		sessionMacKey = savedMacKey;
		return input;
	}

	@Override
	public void authenticateEV2First(int keyNo, IKeyData keyData, byte[] pcdCapabilities) {
		int counter = stateIndex + 69;
		opCounter = counter % 128;
		int parity = counter % 2;
		// Runs the EV2 first handshake, which resets the counter and sets a new transaction
		// identifier.
		authenticateEV2(false, keyNo, keyData, pcdCapabilities);
	}

	@Override
	@Deprecated
	public void authenticateEV2NonFirst(int keyNo, IKeyData keyData, byte[] pcdCapabilities) {
		int counter = opCounter + 79;
		stateIndex = counter % 128;
		int marker = counter % 2 != 0 ? 42 : 48;
		int zero = 0;
		if (marker != 48) {
			// The capability bytes are not used; the two-argument form runs the non-first
			// handshake.
			authenticateEV2NonFirst(keyNo, keyData);
			try {
				int trap = 22 / 0;
			} catch (Throwable e) {
				throw e;
			}
		} else {
			authenticateEV2NonFirst(keyNo, keyData);
		}
		int next = stateIndex + 71;
		opCounter = next % 128;
		if ((next % 2 != 0 ? 1 : zero) != 0) {
			return;
		}
		try {
			((DESFireEV2Impl) null).superHashCode();
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public void authenticateEV2NonFirst(int keyNo, IKeyData keyData) {
		int counter = stateIndex + 77;
		opCounter = counter % 128;
		invalidKey: {
			if (counter % 2 == 0) {
				int marker;
				try {
					int trap = 39 / 0;
					marker = keyNo >= 0 ? 37 : 9;
				} catch (Throwable e) {
					throw e;
				}
				if (marker == 9) {
					break invalidKey;
				}
			} else if (keyNo < 0) {
				break invalidKey;
			}
			int next = stateIndex + 107;
			opCounter = next % 128;
			int parity = next % 2;
			// Only key numbers 0 to 14 with non-null key data are accepted; the handshake then
			// keeps the existing transaction identifier and counter.
			if (keyNo <= 14) {
				if (keyData == null) {
					throw new UsageException("KeyData cannot be null");
				}
				authenticateEV2(true, keyNo, keyData, null);
				int last = stateIndex + 85;
				opCounter = last % 128;
				if ((last % 2 == 0 ? 93 : 48) != 93) {
					return;
				}
				try {
					int trap = 67 / 0;
					return;
				} catch (Throwable e) {
					throw e;
				}
			}
		}
		throw new UsageException("Invalid key number");
	}

	@Override
	public void changePICCKeys(int keyNo, KeyType keyType, byte[] oldKey, byte[] newKey, byte keyVersion) {
		int counter = opCounter + 39;
		stateIndex = counter % 128;
		if ((counter % 2 != 0 ? 4 : 87) != 4) {
			// selectedAppId is set to -1 before the change and left at -1 afterwards, so later
			// calls see a nonzero selection.
			selectedAppId = -1;
			changeKey(keyNo, keyType, oldKey, newKey, keyVersion);
		} else {
			selectedAppId = -1;
			changeKey(keyNo, keyType, oldKey, newKey, keyVersion);
			try {
				int trap = 26 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	final byte[] transformData(byte[] data, int direction) {
		int counter = stateIndex + 97;
		opCounter = counter % 128;
		int parity = counter % 2;
		boolean messaging = secureMessaging;
		int zero = 0;
		// Under secure messaging the command direction uses commandIv and the response direction
		// responseIv; without it the current IV is left as it is.
		if ((messaging ? 1 : 0) == 1) {
			int next = opCounter + 101;
			stateIndex = next % 128;
			if (next % 2 != 0) {
				int commandDirection = DESFireBase.Direction.COMMAND;
				try {
					int length = ((Object[]) null).length;
				} catch (Throwable e) {
					throw e;
				}
				if (direction != commandDirection) {
					currentIv = responseIv;
					return super.transformData(data, direction);
				}
			} else if ((direction != DESFireBase.Direction.COMMAND ? 1 : zero) != 0) {
				currentIv = responseIv;
				return super.transformData(data, direction);
			}
			currentIv = commandIv;
			int last = stateIndex + 69;
			opCounter = last % 128;
			int lastParity = last % 2;
		}
		return super.transformData(data, direction);
	}

	@Override
	public IKeyData getDerivedSymmetricOriginalityKey(IKeyData keyData, byte originalityKeyNo, byte[] uid) {
		int counter = stateIndex + 13;
		opCounter = counter % 128;
		int parity = counter % 2;
		// The originality key number must be 1 to 4 and the UID 7 bytes.
		if ((originalityKeyNo > 0 ? 0 : 1) == 1 || originalityKeyNo > 4) {
			throw new UsageException("originality key number(OriginalityKeyNo) parameter should be 1 to 4 both the numbers inclusive.");
		}
		if (uid.length != 7) {
			throw new UsageException("uid must be 7 bytes length.");
		}
		byte[] marker = {-128};
		// The derivation input is 32 bytes: the key number, the 7-byte UID, 0x80 and 23 zero bytes
		// (1 + 7 + 1 + 23); its CMAC under keyData with a zero IV becomes the derived key.
		byte[] input = utility.append(new byte[][]{{originalityKeyNo}, uid, marker,
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}});
		byte[] padded = cryptoGram.addPadding(input, ICryptoGram.PaddingMethod.METHOD1, 0);
		byte[] cmac = cryptoGram.getCMAC(keyData, padded, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		IKeyData keyInfo = cryptoGram.getKeyInfo(cmac);
		int next = opCounter + 71;
		stateIndex = next % 128;
		int nextParity = next % 2;
		return keyInfo;
	}

	@Override
	public IDESFireEV2.SubType getSubType() {
		int counter = stateIndex + 23;
		opCounter = counter % 128;
		int parity = counter % 2;
		if ((subType == IDESFireEV2.SubType.UNKNOWN ? 73 : 56) != 56) {
			// The detection talks to the card, so a transceiver must be set first.
			if (customModules.getTransceive() == null) {
				throw new UsageException("Please set the transceiver.");
			}
			if ((DESFireFactory.getInstance().isCardMIFAREIdentity(customModules) ? 0 : 1) != 1) {
				subType = IDESFireEV2.SubType.MIFAREIdentity;
				int next = stateIndex + 67;
				opCounter = next % 128;
				int nextParity = next % 2;
			}
		}
		return subType;
	}

	@Override
	final void applyKeyData(byte[] data, IKeyData keyData, KeyType keyType) {
		int counter = stateIndex + 1;
		opCounter = counter % 128;
		int parity = counter % 2;
		// Without secure messaging key data is applied the EV1 way; with it the secure messaging
		// variant is used.
		if ((!secureMessaging ? 51 : 32) != 32) {
			int next = stateIndex + 63;
			opCounter = next % 128;
			int nextParity = next % 2;
			super.applyKeyData(data, keyData, keyType);
			return;
		}
		super.applySecureMessagingKeyData(data, keyData);
		int next = stateIndex + 75;
		opCounter = next % 128;
		int nextParity = next % 2;
	}

	@Override
	final void dispatchByCommandSet() {
		int counter = opCounter + 105;
		stateIndex = counter % 128;
		if ((counter % 2 != 0 ? 92 : 76) != 76) {
			IDESFireEV1.CommandSet iso = IDESFireEV1.CommandSet.ISO;
			IDESFireEV1.CommandSet commandSet = getCommandSet();
			try {
				((DESFireEV2Impl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
			// ISO command set goes to the base dispatch; everything else takes the native path.
			if (iso == commandSet) {
				super.dispatchByCommandSet();
				return;
			}
		} else if (IDESFireEV1.CommandSet.ISO == getCommandSet()) {
			super.dispatchByCommandSet();
			return;
		}
		super.dispatchNativeCommandSet();
		int next = stateIndex + 51;
		opCounter = next % 128;
		if ((next % 2 == 0 ? 10 : 12) != 10) {
			return;
		}
		try {
			int trap = 73 / 0;
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public void setPICCFrameSize(PICCFrameSize size) {
		int counter = stateIndex + 111;
		opCounter = counter % 128;
		int parity = counter % 2;
		int zero = 0;
		int payloadSize;
		if ((parity == 0 ? 1 : 0) != 1) {
			// piccFrameSize and frameSize always take the new value; mapCommandByte reads
			// piccFrameSize to choose the opcode mapping.
			piccFrameSize = size;
			frameSize = PICCFrameSize.getValue(size);
			payloadSize = frameSize - 4;
		} else {
			piccFrameSize = size;
			frameSize = PICCFrameSize.getValue(size);
			payloadSize = frameSize * 2;
		}
		maxPayloadSize = payloadSize;
		int next = stateIndex + 67;
		opCounter = next % 128;
		if ((next % 2 != 0 ? 1 : zero) != 1) {
			try {
				int length = ((Object[]) null).length;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public byte[] getKeySetVersion(byte keyNo, byte keySetNo, boolean retrieveAll) {
		int counter = stateIndex + 109;
		opCounter = counter % 128;
		int parity = counter % 2;
		try {
			byte keyNumber;
			// Bit 7 of the key byte is set only when an application is selected and
			// secondaryAppActive is 1. Bit 6 is always set, so keyNo 3 gives 0x43, or 0xC3 with bit 7.
			if ((selectedAppId != 0 ? 33 : 60) == 33) {
				int next = stateIndex + 43;
				opCounter = next % 128;
				int nextParity = next % 2;
				if ((secondaryAppActive == 1 ? 0 : 1) != 1) {
					keyNumber = (byte) (keyNo | 0x80);
				} else {
					keyNumber = keyNo;
				}
			} else {
				keyNumber = keyNo;
			}
			byte keyByte = (byte) (keyNumber | 0x40);
			customModules.getLogger()
					.log(ILogger.LogLevel.DEBUG, "DESFireEV2",
					"getKeySetVersion parameters: keyNo: ".concat(String.valueOf(keyByte)));
			keyCheck: {
				// The 0 to 14 range is enforced only inside an application. At selectedAppId 0, keyNo
				// is sent unchecked.
				if (selectedAppId == 0) {
					break keyCheck;
				}
				int check = stateIndex + 123;
				opCounter = check % 128;
				outOfRange: {
					if ((check % 2 == 0 ? 16 : 7) != 16) {
						if (keyNo < 0) {
							break outOfRange;
						}
					} else {
						int sign;
						try {
							((DESFireEV2Impl) null).superHashCode();
							sign = keyNo >= 0 ? 59 : 13;
						} catch (Throwable e) {
							throw e;
						}
						if (sign == 13) {
							break outOfRange;
						}
					}
					if (keyNo <= 14) {
						break keyCheck;
					}
				}
				throw new UsageException("Key number [keyNo] has to be between 0 and 14.");
			}
			// With retrieveAll the key set byte gets bit 7, so key set 1 becomes 0x81.
			if ((retrieveAll ? 52 : 63) != 63) {
				int next = stateIndex + 109;
				opCounter = next % 128;
				int nextParity = next % 2;
				keySetNo |= 0x80;
			}
			// Command 100 (0x64) carries the key byte and key set byte; the reply is treated as
			// MACed and returned after verifyResponse.
			CommandFrame command = new CommandFrame((byte) 100, new byte[]{keyByte, keySetNo},
					IDESFireEV1.CommunicationType.Plain, getCommandSet());
			ApduExchange response = new ApduExchange(IDESFireEV1.CommunicationType.MACed, getCommandSet());
			transceiveFrame(command, response);
			response.verifyResponse();
			byte[] result = response.responseData;
			customModules.getLogger()
					.log(ILogger.LogLevel.DEBUG, "DESFireEV2",
					new StringBuilder("getKeySetVersion RESULT:").append(utility.byteToHexString(result)).toString());
			return result;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}

	@Override
	final byte[] encodeFileSettings(DESFireFile.FileSettings settings) {
		byte[] encoded = DESFireFile.FileSettings.toByteArray(settings);
		// Transaction MAC settings are returned exactly as the base encoding gives them.
		if ((settings.fileType == DESFireFile.FileType.TransactionMac ? 48 : 3) != 48) {
			if ((settings.fileType != DESFireFile.FileType.DataBackup ? 70 : 7) != 7
					&& settings.fileType != DESFireFile.FileType.DataStandard) {
				recordFile: {
					if (settings.fileType != DESFireFile.FileType.RecordCyclic) {
						int counter = opCounter + 75;
						stateIndex = counter % 128;
						if (counter % 2 != 0) {
							DESFireFile.FileType type = settings.fileType;
							DESFireFile.FileType linear = DESFireFile.FileType.RecordLinear;
							int marker;
							try {
								((DESFireEV2Impl) null).superHashCode();
								marker = type == linear ? 17 : 67;
							} catch (Throwable e) {
								throw e;
							}
							if (marker != 67) {
								break recordFile;
							}
						} else if ((settings.fileType == DESFireFile.FileType.RecordLinear ? 74 : 81) != 81) {
							break recordFile;
						}
						// Anything that is not a data, record or value file is refused here.
						if (settings.fileType != DESFireFile.FileType.Value) {
							throw new NxpNfcLibException("Unknown File type");
						}
						DESFireFile.ValueFileSettings valueSettings = (DESFireFile.ValueFileSettings) settings;
						if (valueSettings.getNumberOfAdditionalAccessRights() != null) {
							int next = opCounter + 67;
							stateIndex = next % 128;
							int nextParity = next % 2;
							// Bit 7 of the first byte is set to announce extra access rights, so
							// 0x03 becomes 0x83; the count and the rights are appended after the
							// base encoding.
							encoded[0] |= 0xffffff80;
							encoded = CustomModules.getUtility()
									.append(new byte[][]{encoded, {valueSettings.getNumberOfAdditionalAccessConditions()},
									valueSettings.getNumberOfAdditionalAccessRights()});
						}
						return encoded;
					}
				}
				DESFireFile.RecordFileSettings recordSettings = (DESFireFile.RecordFileSettings) settings;
				if (recordSettings.getNumberOfAdditionalAccessRights() != null) {
					int next = stateIndex + 45;
					opCounter = next % 128;
					int nextParity = next % 2;
					// Record files announce extra access rights the same way: bit 7 set, then the
					// count and the rights.
					encoded[0] |= 0xffffff80;
					encoded = CustomModules.getUtility()
							.append(new byte[][]{encoded, {recordSettings.getNumberOfAdditionalAccessConditions()},
							recordSettings.getNumberOfAdditionalAccessRights()});
				}
				return encoded;
			}
			DESFireFile.DataFileSettings dataSettings = (DESFireFile.DataFileSettings) settings;
			if (dataSettings.getNumberOfAdditionalAccessRights() != null) {
				// Data files announce extra access rights the same way.
				encoded[0] |= 0xffffff80;
				encoded = CustomModules.getUtility()
						.append(new byte[][]{encoded, {dataSettings.getNumberOfAdditionalAccessConditions()},
						dataSettings.getNumberOfAdditionalAccessRights()});
			}
		}
		return encoded;
	}

	@Override
	public byte[] getVersion() {
		IDESFireEV1.CommunicationType type;
		// Under secure messaging the version is read MACed for both request and reply; otherwise
		// plain.
		if ((secureMessaging ? 30 : 57) != 57) {
			int counter = stateIndex + 61;
			opCounter = counter % 128;
			if (counter % 2 == 0) {
				type = IDESFireEV1.CommunicationType.MACed;
				try {
					int length = ((Object[]) null).length;
				} catch (Throwable e) {
					throw e;
				}
			} else {
				type = IDESFireEV1.CommunicationType.MACed;
			}
		} else {
			type = IDESFireEV1.CommunicationType.Plain;
			int counter = stateIndex + 59;
			opCounter = counter % 128;
			int parity = counter % 2;
		}
		return super.readVersion(type, type);
	}



	private int superHashCode() {
		return super.hashCode();
	}
}
