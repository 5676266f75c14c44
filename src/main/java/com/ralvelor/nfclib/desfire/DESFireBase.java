/*
 * Implements the EV1 command layer over the transceive of CustomModules, keeping one card
 * session's state in mutable fields: the selected application, authentication type, session key,
 * IV chain and frame sizes. Each command builds a CommandFrame and an ApduExchange.
 * transceiveFrame enciphers or MACs the command, sends it and collects chained frames, then
 * deciphers or checks the reply; the caller reads the result after validateExchange.
 * doAuthenticate sets up the session these steps depend on, and selectApplication drops it.
 * Subclasses override the package-private hooks and supply getFileSettings and getValue.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.defaultimpl.DesCryptoGram;
import com.ralvelor.nfclib.desfire.DESFireFile.FileSettings;
import com.ralvelor.nfclib.desfire.IDESFireEV1.AuthType;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommandSet;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommunicationType;
import com.ralvelor.nfclib.desfire.IDESFireEV1.PICCFrameSize;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

/**
 * The DESFire EV1 layer: native and ISO-wrapped frames with 0xAF chaining, the three EV1
 * authentications, EV1 secure messaging (CMAC chained as IV, CRC32 in enciphered data; DES MAC and
 * CRC16 after native authentication), and the commands the EV2 class builds on.
 */
abstract class DESFireBase {

	static final class CryptoConstants {
		/**
		 * Sixteen zero bytes, one AES block.
		 */
		static final byte[] EMPTY_IV = new byte[16];
	}

	/** What the last selection reached. */
	static final class ResultCode {
		static final int PICC_SELECTED = 0;
		static final int APPLICATION_SELECTED = 1;
		static final int MASTER_FILE = 2;
		static final int DEDICATED_FILE = 3;
		static final int ELEMENTARY_FILE = 4;
	}

	/** Direction of a transform: data sent to the card, or data received from it. */
	static final class Direction {
		static final int COMMAND = 0;
		static final int RESPONSE = 1;
	}

	enum CipherMode {
		ENCRYPT, DECRYPT
	}

	final CustomModules customModules;
	final IUtility utility;
	final ICryptoGram cryptoGram;
	final ICryptoGram desCrypto;
	final ICrypto randomGenerator;
	CardType cardType;
	AuthType authType = AuthType.Native;
	CommandSet commandSet = CommandSet.Native;
	KeyType keyType;
	/** Selected application ID; 0 is the PICC level. */
	int selectedAppId = 0;
	boolean authenticated = false;
	/**
	 * Stays -1 until an authentication succeeds; after that it holds the key number with its two
	 * top bits cleared.
	 */
	int authenticatedKeyNo = -1;
	/** Session key (the authentication key during an authentication). */
	IKeyData sessionKey;
	/** Current IV. */
	byte[] currentIv = new byte[16];
	/** After an AES or ISO authentication every command and reply takes part in the CMAC chain. */
	boolean macRequired = true;
	boolean useAltPath = false;
	/**
	 * buildKeyHeader ORs both masks into the key number byte at PICC level.
	 */
	byte aes256KeyTypeMask = (byte) 0x80;
	byte tktdesKeyTypeMask = (byte) 0x40;
	int resultCode = ResultCode.PICC_SELECTED;
	PICCFrameSize piccFrameSize = PICCFrameSize.PICC_FRAME_SIZE_64;
	/**
	 * nextFrame splits commands at this limit.
	 */
	int frameSize = 64;
	int maxPayloadSize = 60;

	DESFireBase(CustomModules customModules) {
		this.customModules = customModules;
		this.utility = CustomModules.getUtility();
		this.randomGenerator = customModules.getCrypto();
		// The AES gram serves AES sessions, and desCrypto serves native and ISO sessions.
		this.cryptoGram = randomGenerator.getAESCrypto(ICrypto.CryptAlgoMode.CBC);
		this.desCrypto = new DesCryptoGram(ICrypto.CryptAlgoMode.CBC, utility);
	}

	IDESFireEV1.CommandSet getCommandSet() {
		return commandSet;
	}

	// ---------------------------------------------------------------- status checks

	/** Accepts ISO 90 00 and DESFire 91 00 in the last two bytes. */
	static void checkStatus(byte[] response) {
		if (response == null || response.length < 2) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
		byte sw1 = response[response.length - 2];
		byte sw2 = response[response.length - 1];
		// Only SW2 00 passes, so 91 AF (more frames) counts as an error here; chaining callers use
		// checkIsoResponse or checkNativeResponse instead.
		if (!((sw1 == (byte) 0x90 || sw1 == (byte) 0x91) && sw2 == 0x00)) {
			throw statusError(sw1, sw2);
		}
	}

	/** ISO-wrapped DESFire reply: 91 00 or 91 AF. */
	static void checkIsoResponse(byte[] response) {
		if (response == null || response.length < 2) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
		byte sw1 = response[response.length - 2];
		byte sw2 = response[response.length - 1];
		if (sw1 != (byte) 0x91 || (sw2 != 0x00 && sw2 != (byte) 0xAF)) {
			throw statusError(sw1, sw2);
		}
	}

	/** Native reply: status byte 00 or AF first. */
	static void checkNativeResponse(byte[] response) {
		if (response == null || response.length < 1) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
		if (response[0] != 0x00 && response[0] != (byte) 0xAF) {
			// The native status byte is reported as 91 xx, so messages and the security
			// classification match the ISO form.
			throw statusError((byte) 0x91, response[0]);
		}
	}

	/** 0xAE (authentication error) and 0x1E (integrity error) are security failures. */
	private static RuntimeException statusError(byte sw1, byte sw2) {
		String text = String.format("PICC error status %02X %02X", sw1, sw2);
		if (sw1 == (byte) 0x91 && (sw2 == (byte) 0xAE || sw2 == 0x1E)) {
			return new SecurityException(text);
		}
		// All other statuses, including ISO 6x xx, become PICCException.
		return new PICCException(text);
	}

	void validateExchange(ApduExchange exchange) {
		// Hook for subclasses; the base checks only the last frame's status.
		exchange.verifyResponse();
	}

	// ---------------------------------------------------------------- ciphers

	/** One cipher step under sessionKey (AES or DES, as the key is) with the current IV, which stays. */
	byte[] transformBlock(byte[] data, CipherMode mode) {
		// The cipher is chosen by the key's algorithm, not by authType. The IV is cut to the block
		// size, for example 8 bytes for DES.
		ICryptoGram cipher = "AES".equals(sessionKey.getKey().getAlgorithm()) ? cryptoGram : desCrypto;
		byte[] iv = Arrays.copyOf(currentIv, cipher.getBlockSize());
		return mode == CipherMode.ENCRYPT ? cipher.encrypt(sessionKey, iv, data) : cipher.decrypt(sessionKey, iv, data);
	}

	byte[] sealBlock(byte[] data, byte[] iv) {
		// Always uses AES with the caller's IV, and leaves currentIv untouched.
		return cryptoGram.encrypt(sessionKey, iv, data);
	}

	/** CBC under sessionKey with the current IV; the IV becomes the last cipher block. */
	byte[] transformData(byte[] data, int direction) {
		switch (authType) {
			case Native:
				return transformDataNative(data, direction);
			case ISO:
				return transformDataIso(data, direction);
			default:
				// AES, and any type other than Native or ISO, chains through the AES gram.
				return chain(cryptoGram, data, direction);
		}
	}

	byte[] transformDataIso(byte[] data, int direction) {
		return chain(desCrypto, data, direction);
	}

	/** Legacy DES: each block of data sent is deciphered, after XOR with the previous result. */
	byte[] transformDataNative(byte[] data, int direction) {
		byte[] out = new byte[data.length];
		// previous starts at zero on every call, so currentIv plays no part in native sessions.
		byte[] previous = new byte[8];
		// Input must be a multiple of 8 bytes; encryptCommand and buildSecureCommand pad to that.
		for (int i = 0; i < data.length; i += 8) {
			byte[] block = Arrays.copyOfRange(data, i, i + 8);
			byte[] result;
			if (direction == Direction.COMMAND) {
				// When sending, result = D(block XOR previous), and that result chains into the
				// next block.
				result = desCrypto.decrypt(sessionKey, null, utility.xor(block, previous));
				previous = result;
			} else {
				// When receiving, result = D(block) XOR previous, chaining on the received
				// ciphertext, which is ordinary CBC decryption.
				result = utility.xor(desCrypto.decrypt(sessionKey, null, block), previous);
				previous = block;
			}
			System.arraycopy(result, 0, out, i, 8);
		}
		return out;
	}

	private byte[] chain(ICryptoGram gram, byte[] data, int direction) {
		byte[] iv = Arrays.copyOf(currentIv, gram.getBlockSize());
		byte[] out = direction == Direction.COMMAND ? gram.encrypt(sessionKey, iv, data) : gram.decrypt(sessionKey, iv, data);
		byte[] last = direction == Direction.COMMAND ? out : data;
		// The next IV is the last ciphertext block: the output when sending and the input when
		// receiving. This carries the IV from a command on to its reply.
		currentIv = Arrays.copyOfRange(last, last.length - gram.getBlockSize(), last.length);
		return out;
	}

	byte[] encryptData(byte[] data) {
		return transformData(data, Direction.COMMAND);
	}

	byte[] decryptData(byte[] data) {
		return transformData(data, Direction.RESPONSE);
	}

	/** DES MAC after native authentication: the first 4 bytes of the last CBC block, zero IV. */
	byte[] computeNativeMac(byte[] data) {
		// Zero padding to 8 bytes turns 13 bytes into 16. The MAC is then bytes 8 to 11 of the 16,
		// the first half of the last block.
		byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		byte[] enc = desCrypto.encrypt(sessionKey, new byte[8], padded);
		return Arrays.copyOfRange(enc, enc.length - 8, enc.length - 4);
	}

	/** The full CMAC under sessionKey with the current IV, which it replaces. */
	private byte[] chainCmac(byte[] data) {
		// AES sessions use the AES CMAC and ISO sessions the DES-based one. The whole CMAC, 16 or
		// 8 bytes, becomes the next IV, so every call advances the chain.
		byte[] cmac = authType == AuthType.AES ? cryptoGram.getCMAC(sessionKey, data, currentIv)
				: desCrypto.getNISTCMAC(sessionKey, data, currentIv);
		currentIv = cmac;
		return cmac;
	}

	// ---------------------------------------------------------------- secure messaging hooks

	/** The MAC for a MACed command; AES/ISO also advance the CMAC chain for every command. */
	byte[] computeCommandMac(CommandFrame request) {
		// The MAC input is cmd‖header‖data, where header is params without its 5-byte ISO prefix
		// or 1-byte native command. For example, ISO params 90 BD 00 00 07 plus 7 header bytes
		// give BD and those 7 bytes.
		byte[] input = utility.append(request.getHeader(),
				new byte[][] { Arrays.copyOfRange(request.params, request.commandSet == CommandSet.ISO ? 5 : 1, request.params.length), request.data });
		if (authType == AuthType.Native) {
			// The native MAC covers the data alone and leaves currentIv untouched.
			return computeNativeMac(utility.append(new byte[][] { request.data }));
		}
		// Only the first 8 CMAC bytes are sent, but the chain keeps all of them.
		return Arrays.copyOf(chainCmac(input), 8);
	}

	/** Checks and strips the 8-byte CMAC over data‖status of an AES or ISO session reply. */
	boolean verifyResponseMac(ApduExchange response) {
		if (!authenticated || authType == AuthType.Native) {
			// Nothing is checked outside an AES or ISO session.
			return true;
		}
		byte[] data = response.responseData;
		if (data == null || data.length < 8) {
			// A reply shorter than the 8-byte MAC cannot carry one.
			return false;
		}
		byte[] body = Arrays.copyOfRange(data, 0, data.length - 8);
		// The MAC input is the data followed by the status byte. The chain advances even when the
		// comparison then fails.
		byte[] mac = Arrays.copyOf(chainCmac(utility.append(body, response.command)), 8);
		if (!Arrays.equals(mac, Arrays.copyOfRange(data, data.length - 8, data.length))) {
			return false;
		}
		// Only a matching MAC strips the 8 bytes, leaving callers just the data.
		response.responseData = body;
		return true;
	}

	/** Data‖CRC (CRC32 over cmd‖header‖data, or CRC16 natively), zero padded, enciphered. */
	void encryptCommand(CommandFrame request) {
		byte[] data = request.data == null ? new byte[0] : request.data;
		byte[] crc;
		if (authType == AuthType.Native) {
			// CRC16 covers the data only and is appended low byte first.
			int c = utility.crc16(data);
			crc = new byte[] { (byte) c, (byte) (c >> 8) };
		} else {
			// Non-native sessions use CRC32 over cmd‖header‖data, with the header again taken from
			// params after its prefix.
			byte[] header = Arrays.copyOfRange(request.params, request.commandSet == CommandSet.ISO ? 5 : 1, request.params.length);
			crc = utility.intToBytes(utility.crc32(utility.append(request.getHeader(), new byte[][] { header, data })), 4);
		}
		byte[] plain = utility.append(new byte[][] { data, crc });
		// Zero padding to the cipher block: with AES, 10 data bytes plus a 4-byte CRC make 14,
		// padded to 16.
		int block = authType == AuthType.AES ? 16 : 8;
		// Only data is enciphered, and the header stays plain in params. In AES and ISO sessions,
		// encryptData also advances currentIv.
		request.data = encryptData(Arrays.copyOf(plain, (plain.length + block - 1) / block * block));
	}

	byte[] applyPiccConfigCmac(EV1PICCConfigurationSettings piccConfig, byte[] bufCfg) {
		// Hook; the EV1 layer returns the configuration bytes unchanged.
		return bufCfg;
	}

	/** Sends the frames of a command, collects every reply frame, and unwraps the reply. */
	void transceiveFrame(CommandFrame request, ApduExchange response) {
		// When chained is set, every command and reply here joins the CMAC chain, whatever its
		// mode.
		boolean chained = authenticated && authType != AuthType.Native && macRequired;
		switch (request.commType) {
			case Enciphered:
				// Enciphered commands are sent plain when there is no session.
				if (authenticated) {
					encryptCommand(request);
				}
				break;
			case MACed:
				// forceMac sends a MAC even without authentication, using whatever sessionKey
				// holds.
				if (authenticated || request.forceMac) {
					byte[] mac = computeCommandMac(request);
					// EV1 appends the MAC to commands carrying data; a read only advances the chain.
					request.payload = request.data != null || request.forceMac || authType == AuthType.Native ? mac : null;
				}
				break;
			default:
				if (chained) {
					// Plain commands in a chained session still feed the CMAC, which keeps the
					// card's IV and the reader's IV equal.
					computeCommandMac(request);
				}
				break;
		}
		// Secure messaging must finish before the first nextFrame, which captures data and
		// payload. Every frame is sent while hasMoreFrames holds, and statuses are checked only
		// once the reply is complete.
		while (request.hasMoreFrames) {
			byte[] frame = request.nextFrame(frameSize);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireBase", "C: " + utility.byteToHexString(frame));
			response.appendResponse(customModules.getTransceive().apduExchange(frame));
		}
		// Card-side chaining: each 0xAF reply is followed by a continuation request until a
		// different status arrives.
		while (response.moreFrames) {
			response.appendResponse(customModules.getTransceive().apduExchange(response.nextRequest()));
		}
		// Errors, empty replies and unauthenticated exchanges are returned unprocessed for the
		// caller to check.
		if (response.command != 0x00 || response.responseData == null || !authenticated) {
			return;
		}
		if (response.commType == CommunicationType.Enciphered && response.responseData.length > 0) {
			byte[] plain = decryptData(response.responseData);
			int crcLength = authType == AuthType.Native ? 2 : 4;
			// expectedLength cuts off the CRC and padding exactly; without it, only the CRC length
			// is removed. For example, AES with expectedLength 5 gives 16 plain bytes, data at
			// bytes 0 to 4 and the CRC32 at bytes 5 to 8.
			int length = response.expectedLength != -1 ? response.expectedLength : plain.length - crcLength;
			byte[] data = Arrays.copyOf(plain, length);
			// A CRC16 taken over data plus its own CRC yields 0. The CRC32 is checked over
			// data‖status‖CRC.
			boolean ok = authType == AuthType.Native ? utility.crc16(Arrays.copyOf(plain, length + 2)) == 0
					: utility.checkCRC32(utility.append(new byte[][] { data, { response.command }, Arrays.copyOfRange(plain, length, length + 4) }));
			if (!ok) {
				throw new SecurityException("Invalid Checksum");
			}
			response.responseData = data;
		} else if (chained && !verifyResponseMac(response)) {
			throw new SecurityException("Invalid MAC");
		}
	}

	// ---------------------------------------------------------------- authentication

	public void authenticate(int cardKeyNo, AuthType newAuthType, KeyType newKeyType, IKeyData keyData) {
		if (keyData == null) {
			// Fails before any session state is touched.
			throw new UsageException("KeyData cannot be null");
		}
		authenticateSession(cardKeyNo, newKeyType, keyData, newAuthType);
	}

	void authenticateSession(int cardKeyNo, KeyType newKeyType, IKeyData keyData, AuthType newAuthType) {
		doAuthenticate(cardKeyNo, newKeyType, keyData, newAuthType);
	}

	/** EV1 three-pass authentication: 0x0A (native DES), 0x1A (ISO 3DES) or 0xAA (AES). */
	void doAuthenticate(int cardKeyNo, KeyType newKeyType, IKeyData keyData, AuthType newAuthType) {
		// State is reset first, so a failed handshake leaves the card unauthenticated, with
		// sessionKey still holding the authentication key.
		authenticated = false;
		authType = newAuthType;
		keyType = newKeyType;
		sessionKey = keyData;
		// Zero IV: in AES and ISO modes, transformData chains it through the RndB, token and RndA
		// cryptograms, while native mode ignores it.
		currentIv = new byte[16];
		byte ins = newAuthType == AuthType.AES ? (byte) 0xAA : newAuthType == AuthType.ISO ? (byte) 0x1A : (byte) 0x0A;
		try {
			// exchangeRaw bypasses secure messaging and accepts the 0xAF status that asks for the
			// token.
			byte[] encRndB = exchangeRaw(ins, new byte[] { (byte) cardKeyNo });
			byte[] rndB = transformData(encRndB, Direction.RESPONSE);
			// RndA takes the length of the RndB the card sent.
			byte[] rndA = randomGenerator.generateRandom(rndB.length);
			// The token is RndA ‖ RndB rotated left by one byte, enciphered.
			byte[] token = transformData(utility.concat(rndA, utility.rotateOneByteLeft(rndB)), Direction.COMMAND);
			byte[] encRndA = exchangeRaw((byte) 0xAF, token);
			// The card must answer with RndA rotated left by one byte.
			if (!Arrays.equals(transformData(encRndA, Direction.RESPONSE), utility.rotateOneByteLeft(rndA))) {
				throw new SecurityException("Mismatch in random number exchanged ");
			}
			applyKeyData(sessionKeyBytes(rndA, rndB, newKeyType), keyData, newKeyType);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
		// The new session starts from a zero IV.
		currentIv = new byte[16];
		authenticated = true;
		// 0x3F keeps the key number without its two top bits.
		authenticatedKeyNo = cardKeyNo & 0x3F;
	}

	/** Session key of an EV1 authentication from RndA and RndB. */
	private byte[] sessionKeyBytes(byte[] rndA, byte[] rndB, KeyType type) {
		// For AES the key is RndA0-3 ‖ RndB0-3 ‖ RndA12-15 ‖ RndB12-15, 16 bytes in all.
		if (type == KeyType.AES128) {
			return utility.append(new byte[][] { Arrays.copyOfRange(rndA, 0, 4), Arrays.copyOfRange(rndB, 0, 4),
					Arrays.copyOfRange(rndA, 12, 16), Arrays.copyOfRange(rndB, 12, 16) });
		}
		// For three-key 3DES the key interleaves 4-byte slices taken at offsets 0, 6 and 12 of
		// each random, 24 bytes in all.
		if (type == KeyType.THREE_KEY_THREEDES || type == KeyType.TKTDES) {
			return utility.append(new byte[][] { Arrays.copyOfRange(rndA, 0, 4), Arrays.copyOfRange(rndB, 0, 4),
					Arrays.copyOfRange(rndA, 6, 10), Arrays.copyOfRange(rndB, 6, 10), Arrays.copyOfRange(rndA, 12, 16),
					Arrays.copyOfRange(rndB, 12, 16) });
		}
		// Otherwise, with 8-byte randoms, K1 = RndA0-3‖RndB0-3 and K2 = RndA4-7‖RndB4-7, and the
		// key is K1‖K2‖K1, 24 bytes.
		byte[] first = utility.append(new byte[][] { Arrays.copyOfRange(rndA, 0, 4), Arrays.copyOfRange(rndB, 0, 4) });
		byte[] second = utility.append(new byte[][] { Arrays.copyOfRange(rndA, 4, 8), Arrays.copyOfRange(rndB, 4, 8) });
		return utility.append(new byte[][] { first, second, first });
	}

	/** Takes the session key of an EV1 authentication. */
	void applyKeyData(byte[] data, IKeyData keyData, KeyType newKeyType) {
		// AES128 builds an AES key, and every other type builds a DES-family key.
		sessionKey = newKeyType == KeyType.AES128 ? cryptoGram.getKeyInfo(data) : desCrypto.getKeyInfo(data);
	}

	/** Takes a session key already derived (EV2 secure messaging). */
	void applySecureMessagingKeyData(byte[] data, IKeyData keyData) {
		sessionKey = keyData;
	}

	/** One native command and its reply data, wrapped for the command set; 91 00 and 91 AF pass. */
	private byte[] exchangeRaw(byte ins, byte[] data) {
		// ISO sends 90 INS 00 00 Lc data 00 and strips SW1 SW2 from the reply. Native sends
		// INS‖data and strips the leading status byte.
		if (commandSet == CommandSet.ISO) {
			byte[] response = customModules.getTransceive().apduExchange(utility.append(new byte[][] {
					{ (byte) 0x90, ins, 0, 0, (byte) data.length }, data, { 0 } }));
			checkIsoResponse(response);
			return Arrays.copyOfRange(response, 0, response.length - 2);
		}
		byte[] response = customModules.getTransceive().apduExchange(utility.append(ins, new byte[][] { data }));
		checkNativeResponse(response);
		return Arrays.copyOfRange(response, 1, response.length);
	}

	/** Plain command with header only; returns the reply data. */
	private byte[] command(byte ins, byte[] header, CommunicationType commType) {
		// The command goes MACed whenever the reply is protected. The exchange keeps the reply
		// type, so transceiveFrame deciphers the reply or checks its MAC.
		CommandFrame frame = new CommandFrame(ins, header, null, commandTypeFor(commType), commandSet);
		ApduExchange exchange = new ApduExchange(commType, commandSet);
		transceiveFrame(frame, exchange);
		validateExchange(exchange);
		return exchange.responseData;
	}

	/** A command whose reply is MACed or enciphered is sent MACed. */
	private static CommunicationType commandTypeFor(CommunicationType replyType) {
		// For example, Enciphered becomes MACed. In a session, a MACed command without data only
		// advances the chain and sends no MAC.
		return replyType == CommunicationType.Plain ? CommunicationType.Plain : CommunicationType.MACed;
	}

	private void send(byte ins, byte[] header, byte[] data, CommunicationType commType) {
		CommandFrame frame = new CommandFrame(ins, header, data, commType, commandSet);
		// The reply is taken as Plain: it is never deciphered, only MAC-checked in a chained
		// session.
		ApduExchange exchange = new ApduExchange(CommunicationType.Plain, commandSet);
		transceiveFrame(frame, exchange);
		validateExchange(exchange);
	}

	public byte getKeyVersionFor(int keyNo) {
		// Returns the first reply byte, after any MAC has been stripped.
		return command((byte) 0x64, new byte[] { (byte) keyNo }, CommunicationType.Plain)[0];
	}

	/** Three frames of GetVersion (0x60). */
	byte[] readVersion(CommunicationType commandType, CommunicationType responseType) {
		CommandFrame frame = new CommandFrame((byte) 0x60, commandType, commandSet);
		ApduExchange exchange = new ApduExchange(responseType, commandSet);
		// transceiveFrame joins the chained reply frames into one.
		transceiveFrame(frame, exchange);
		validateExchange(exchange);
		return exchange.responseData;
	}

	// ---------------------------------------------------------------- keys

	/** Key number with the PICC key type bits (ChangeKey 0xC4), or key set and key (0xC6). */
	byte[] buildKeyHeader(byte keySetNo, byte keyNo, KeyType newKeyType) {
		byte key = keyNo;
		// Type bits are added only at PICC level. For example, key 0 becomes 0x80 with AES128 and
		// 0x40 with three-key 3DES.
		if (selectedAppId == 0) {
			if (newKeyType == KeyType.AES128) {
				key |= aes256KeyTypeMask;
			} else if (newKeyType == KeyType.THREE_KEY_THREEDES || newKeyType == KeyType.TKTDES) {
				key |= tktdesKeyTypeMask;
			}
		}
		return new byte[] { key };
	}

	/**
	 * EV1 key cryptogram: the new key and version (with CRC32 over command, header and data) when
	 * the authenticated key changes, otherwise (new XOR old), version, that CRC32 and CRC32 of the
	 * new key; padded and enciphered after the header.
	 */
	byte[] buildSecureCommand(int size, byte keyNo, byte[] header, byte[] newKey, byte keyVersion, byte[] oldKey,
			boolean appendVersion, byte command) {
		byte[] plain;
		// The same-key form is used only when size is 0 and keyNo equals the authenticated key.
		if (keyNo == authenticatedKeyNo && size == 0) {
			plain = appendVersion ? utility.append(newKey, keyVersion) : newKey;
			// For example, with AES: 16 key bytes + 1 version byte + 4 CRC bytes = 21, padded to
			// 32.
			plain = utility.append(new byte[][] { plain, utility.intToBytes(utility.crc32(utility.append(command, new byte[][] { header, plain })), 4) });
		} else {
			byte[] newKeyCrc = utility.intToBytes(utility.crc32(newKey), 4);
			byte[] xored = new byte[newKey.length];
			for (int i = 0; i < newKey.length; i++) {
				// oldKey repeats cyclically, so an 8-byte old key covers a 16-byte new one.
				xored[i] = (byte) (newKey[i] ^ oldKey[i % oldKey.length]);
			}
			plain = appendVersion ? utility.append(xored, keyVersion) : xored;
			// The first CRC32 covers the XOR form, and the trailing CRC32 covers the plain new
			// key. With AES, 16+1+4+4 = 25 bytes, padded to 32.
			plain = utility.append(new byte[][] { plain, utility.intToBytes(utility.crc32(utility.append(command, new byte[][] { header, plain })), 4), newKeyCrc });
		}
		int block = authType == AuthType.AES ? 16 : 8;
		// The header stays plain ahead of the cryptogram, and encryptData moves the IV chain.
		return utility.append(new byte[][] { header, encryptData(Arrays.copyOf(plain, (plain.length + block - 1) / block * block)) });
	}

	/** Sends a ChangeKey frame built elsewhere (header and cryptogram). */
	ApduExchange transceiveChained(byte[] command) {
		// The bytes become the header of a plain 0xC4 frame. The exchange is returned without a
		// status check, so the caller must check it.
		CommandFrame frame = new CommandFrame((byte) 0xC4, command, CommunicationType.Plain, commandSet);
		ApduExchange exchange = new ApduExchange(CommunicationType.Plain, commandSet);
		transceiveFrame(frame, exchange);
		return exchange;
	}

	/** ChangeKey (0xC4) or ChangeKeyEV2 (0xC6, with key set). */
	ApduExchange buildChangeKeyFrame(int keySet, int keyNo, byte[] newKey, byte[] oldKey, byte ver, KeyType newKeyType,
			byte opcode) {
		if (!authenticated) {
			throw new UsageException("Authentication required");
		}
		byte[] header = opcode == (byte) 0xC6 ? buildKeyHeader((byte) keySet, (byte) keyNo, newKeyType)
				: buildKeyHeader((byte) keyNo, (byte) keyNo, newKeyType);
		// sameKey selects the same-key cryptogram by passing a size of 0.
		boolean sameKey = (keyNo & 0x3F) == authenticatedKeyNo;
		// A null old key means zeros, so the XOR leaves the new key unchanged.
		byte[] old = oldKey == null ? new byte[newKey.length] : oldKey;
		return transceiveChained(buildSecureCommand(sameKey ? 0 : newKey.length, (byte) (keyNo & 0x3F), header,
				newKey.clone(), ver, old, true, opcode));
	}

	// ---------------------------------------------------------------- applications and files

	public void selectApplication(int appID) {
		// intToBytes turns the int into the 3-byte application ID.
		selectApplication(utility.intToBytes(appID, 3));
	}

	public void selectApplication(byte[] appID) {
		if (appID == null || appID.length != 3) {
			throw new UsageException("Application ID has to be 3 bytes");
		}
		// The select still runs under the old session's MAC chain, and state changes only after it
		// succeeds.
		send((byte) 0x5A, appID, null, CommunicationType.Plain);
		selectedAppId = utility.bytesToInt(appID);
		// Any selection drops the current authentication.
		authenticated = false;
		authType = AuthType.Native;
		resultCode = selectedAppId == 0 ? ResultCode.PICC_SELECTED : ResultCode.APPLICATION_SELECTED;
	}

	public void createApplication(byte[] aid, EV2ApplicationKeySettings settings) {
		// The header is AID ‖ key settings, and getCommunicationType(0xCA) decides the mode.
		send((byte) 0xCA, utility.append(new byte[][] { aid, settings.toByteArray() }), null, getCommunicationType((byte) 0xCA));
	}

	public void createApplication(byte[] aid, EV2ApplicationKeySettings settings, byte[] isoFileId, byte[] dfName) {
		send((byte) 0xCA, utility.append(new byte[][] { aid, settings.toByteArray(), isoFileId, dfName }), null,
				getCommunicationType((byte) 0xCA));
	}

	public void createFile(int fileNo, FileSettings fileSettings) {
		writeFileSettings(new byte[] { (byte) fileNo }, fileSettings);
	}

	public void createFile(int fileNo, byte[] isoFileID, FileSettings fileSettings) {
		writeFileSettings(utility.append(new byte[][] { { (byte) fileNo }, isoFileID }), fileSettings);
	}

	/** CreateStdDataFile CD, CreateBackupDataFile CB, CreateValueFile CC, linear C1, cyclic C0. */
	void writeFileSettings(byte[] fileNo, FileSettings fileSettings) {
		byte ins;
		switch (fileSettings.fileType) {
			case DataStandard:
				ins = (byte) 0xCD;
				break;
			case DataBackup:
				ins = (byte) 0xCB;
				break;
			case Value:
				ins = (byte) 0xCC;
				break;
			case RecordLinear:
				ins = (byte) 0xC1;
				break;
			case RecordCyclic:
				ins = (byte) 0xC0;
				break;
			default:
				// Other file types are refused before anything is sent.
				throw new UsageException("Invalid file type");
		}
		// The header is the file number (plus ISO file ID) followed by the encoded settings.
		send(ins, utility.append(new byte[][] { fileNo, encodeFileSettings(fileSettings) }), null, getCommunicationType(ins));
	}

	byte[] encodeFileSettings(FileSettings settings) {
		return FileSettings.toByteArray(settings);
	}

	public abstract FileSettings getFileSettings(int fileNo);

	/** Commands travel plain in an EV1 session (the CMAC chain still covers them). */
	CommunicationType getCommunicationType(byte command) {
		// Base answer for every command; subclasses override it.
		return CommunicationType.Plain;
	}

	/** Free access (0x0E) for the command's right means plain; otherwise the file's mode. */
	CommunicationType getCommunicationType(FileSettings fileSettings, byte command) {
		byte access;
		switch (command) {
			case (byte) 0xBD:
			case (byte) 0xBB:
			case (byte) 0x6C:
				// ReadData, ReadRecords and GetValue use the read right, and every other command
				// uses the write right.
				access = fileSettings.readAccess;
				break;
			default:
				access = fileSettings.writeAccess;
				break;
		}
		// For example, writeData with writeAccess 0x0E, or with readWriteAccess 0x0E, goes plain
		// whatever the file's mode.
		if (access == 0x0E || fileSettings.readWriteAccess == 0x0E) {
			return CommunicationType.Plain;
		}
		return fileSettings.communicationType;
	}

	CommunicationType adjustCommunicationType(CommunicationType commType) {
		return commType;
	}

	/** ReadData BD, ReadRecords BB, WriteData 3D, WriteRecord 3B, UpdateRecord DB. */
	byte mapCommandByte(byte commandByte) {
		return commandByte;
	}

	/** Hook run when the command set changes. */
	void dispatchByCommandSet() {
		// ISO frames lose 6 bytes to the wrapper, so 64 gives 58.
		maxPayloadSize = frameSize - 6;
	}

	void dispatchNativeCommandSet() {
		// Native frames lose only the command byte, so 64 gives 63.
		maxPayloadSize = frameSize - 1;
	}

	/** Hook run after an ISO select; the EV2 layer drops its session there. */
	void updateAuthState(byte selector) {
	}

	private byte[] fileHeader(int fileNo, int offset, int length) {
		// File number, 3-byte offset and 3-byte length: 7 header bytes.
		return utility.append(new byte[][] { { (byte) fileNo }, utility.intToBytes(offset, 3), utility.intToBytes(length, 3) });
	}

	private byte[] read(byte ins, int fileNo, int offset, int length, CommunicationType commType, int expectedLength) {
		CommunicationType type = adjustCommunicationType(commType);
		// The request goes MACed for a protected reply, and the reply type drives deciphering.
		CommandFrame frame = new CommandFrame(mapCommandByte(ins), fileHeader(fileNo, offset, length), null, commandTypeFor(type), commandSet);
		ApduExchange exchange = new ApduExchange(type, commandSet);
		// -1 means the length is unknown, in which case only the CRC is cut from a deciphered
		// reply.
		exchange.expectedLength = expectedLength;
		transceiveFrame(frame, exchange);
		validateExchange(exchange);
		return exchange.responseData;
	}

	private void write(byte ins, int fileNo, int offset, byte[] data, CommunicationType commType) {
		// The header's length field is taken from the data length.
		send(mapCommandByte(ins), fileHeader(fileNo, offset, data.length), data, adjustCommunicationType(commType));
	}

	public byte[] readData(int fileNo, int offset, int length) {
		// The mode comes from the file's settings, fetched from the card, and from its read right.
		return readData(fileNo, offset, length, getCommunicationType(getFileSettings(fileNo), (byte) 0xBD), 0);
	}

	public byte[] readData(int fileNo, int offset, int length, CommunicationType commType, int keyNo) {
		// Length 0 leaves the expected reply length unknown (-1).
		return read((byte) 0xBD, fileNo, offset, length, commType, length == 0 ? -1 : length);
	}

	public void writeData(int fileNo, int offset, byte[] data) {
		writeData(fileNo, offset, data, getCommunicationType(getFileSettings(fileNo), (byte) 0x3D));
	}

	public void writeData(int fileNo, int offset, byte[] data, CommunicationType commType) {
		write((byte) 0x3D, fileNo, offset, data, commType);
	}

	public abstract int getValue(int fileNo, CommunicationType commType);

	public int getValue(int fileNo) {
		return getValue(fileNo, getCommunicationType(getFileSettings(fileNo), (byte) 0x6C));
	}

	/**
	 * Credit 0C, debit DC and limited credit 1C share this path, each taking its mode from its own
	 * access right.
	 */
	private void value(byte ins, int fileNo, int value, CommunicationType commType) {
		// The value travels as 4 data bytes after the file number, so it can be enciphered while
		// the header stays plain.
		send(ins, new byte[] { (byte) fileNo }, utility.intToBytes(value, 4), adjustCommunicationType(commType));
	}

	public void credit(int fileNo, int value) {
		credit(fileNo, value, getCommunicationType(getFileSettings(fileNo), (byte) 0x0C));
	}

	public void credit(int fileNo, int value, CommunicationType commType) {
		value((byte) 0x0C, fileNo, value, commType);
	}

	public void debit(int fileNo, int value) {
		debit(fileNo, value, getCommunicationType(getFileSettings(fileNo), (byte) 0xDC));
	}

	public void debit(int fileNo, int value, CommunicationType commType) {
		value((byte) 0xDC, fileNo, value, commType);
	}

	public void limitedCredit(int fileNo, int value) {
		limitedCredit(fileNo, value, getCommunicationType(getFileSettings(fileNo), (byte) 0x1C));
	}

	public void limitedCredit(int fileNo, int value, CommunicationType commType) {
		value((byte) 0x1C, fileNo, value, commType);
	}

	public byte[] readRecords(int fileNo, int recordNo, int numRecords) {
		// The cast requires a record file; other settings throw ClassCastException.
		DESFireFile.RecordFileSettings settings = (DESFireFile.RecordFileSettings) getFileSettings(fileNo);
		return readRecords(fileNo, recordNo, numRecords, settings.recordSize, getCommunicationType(settings, (byte) 0xBB), 0);
	}

	public byte[] readRecords(int fileNo, int recordNo, int numRecords, int recordSize, CommunicationType commType, int keyNo) {
		// The expected length is numRecords × recordSize, for example 3 × 16 = 48; 0 records
		// leaves it unknown.
		return read((byte) 0xBB, fileNo, recordNo, numRecords, commType, numRecords == 0 ? -1 : numRecords * recordSize);
	}

	public void writeRecord(int fileNo, int offset, byte[] data) {
		writeRecord(fileNo, offset, data, getCommunicationType(getFileSettings(fileNo), (byte) 0x3B));
	}

	public void writeRecord(int fileNo, int offset, byte[] data, CommunicationType commType) {
		write((byte) 0x3B, fileNo, offset, data, commType);
	}

	public void clearRecordFile(int fileNo) {
		// Without a mode, clearing goes plain.
		clearRecordFile(fileNo, CommunicationType.Plain);
	}

	public void clearRecordFile(int fileNo, CommunicationType commType) {
		send((byte) 0xEB, new byte[] { (byte) fileNo }, null, adjustCommunicationType(commType));
	}

	// ---------------------------------------------------------------- ISO/IEC 7816-4

	private byte[] iso(byte ins, byte p1, byte p2, byte[] data, Integer le) {
		// CLA is 00. Lc and data are added only when data is given, and Le only when le is set,
		// each one byte, so a le of 256 becomes 00.
		byte[] apdu = utility.append(new byte[][] { { 0x00, ins, p1, p2 },
				data == null ? null : new byte[] { (byte) data.length }, data, le == null ? null : new byte[] { (byte) (int) le } });
		byte[] response = customModules.getTransceive().apduExchange(apdu);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFireBase", "ISO " + utility.byteToHexString(apdu) + " -> " + utility.byteToHexString(response));
		// Only 90 00 (or 91 00) passes, and the status word is cut from the result.
		checkStatus(response);
		return Arrays.copyOfRange(response, 0, response.length - 2);
	}

	/** SELECT: selector 0 file id, 2 EF under the current DF, 4 DF name; FCI or none (P2 0C). */
	public byte[] isoSelectFile(boolean isAid, byte selector, boolean returnFci, byte[] data) {
		// Asking for the FCI sends P2 00 with Le 00; otherwise P2 is 0C and there is no Le.
		return iso((byte) 0xA4, selector, returnFci ? (byte) 0x00 : (byte) 0x0C, data, returnFci ? 0 : null);
	}

	public void isoSelectFile(byte[] fileId, byte selector) {
		isoSelectFile(false, selector, false, fileId);
	}

	public void isoSelectMasterFile() {
		// Selects the master file 3F00 by file ID.
		isoSelectFile(false, (byte) 0x00, false, new byte[] { 0x3F, 0x00 });
	}

	public void isoSelectFileEFunderDF(byte[] fileId) {
		isoSelectFile(false, (byte) 0x02, false, fileId);
	}

	public byte[] isoReadBinary(int offset, int length) {
		// The offset is split big-endian into P1 and P2, so 0x0123 gives P1 01 and P2 23.
		return iso((byte) 0xB0, (byte) (offset >> 8), (byte) offset, null, length);
	}

	public byte[] isoReadBinary(byte[] fileId, int selector, int length) {
		// Selects the file, then reads from its offset 0.
		isoSelectFile(fileId, (byte) selector);
		return isoReadBinary(0, length);
	}

	public void isoUpdateBinary(byte[] fileId, int offset, byte[] data) {
		// Always selects by file ID (selector 0) before writing.
		isoSelectFile(fileId, (byte) 0x00);
		iso((byte) 0xD6, (byte) (offset >> 8), (byte) offset, data, null);
	}

	public byte[] isoReadRecords(byte recordNoOrOffset, byte mode, int length) {
		// P1 is the record number or offset, and P2 the mode.
		return iso((byte) 0xB2, recordNoOrOffset, mode, null, length);
	}

	public void isoAppendRecord(byte mode, byte recordNoOrOffset, byte[] data) {
		iso((byte) 0xE2, recordNoOrOffset, mode, data, null);
	}

	/** Returns an SM reply's data once transceiveFrame has checked and removed its MAC. */
	byte[] unwrapResponse(byte[] response) {
		if (response == null) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
		return response;
	}
}
