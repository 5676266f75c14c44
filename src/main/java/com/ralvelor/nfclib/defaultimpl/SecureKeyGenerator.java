/*
 * Derives and wraps symmetric keys for AES-128 and three triple-DES variants. A single lazily
 * created instance holds the module set and one AES and one DES cryptogram object, both in ECB
 * mode. The first getInstance call fixes these, and later calls return that same instance and
 * ignore their arguments. Each public method first validates the key bytes against the key type.
 * It then either wraps them as key data directly or diversifies them by running CMAC over a
 * type-specific constant followed by the diversification data.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.security.Provider;
import java.util.Arrays;

public class SecureKeyGenerator {

	/**
	 * Set once by the first getInstance call and never reset, so the modules and provider passed
	 * then apply to every later caller.
	 */
	private static SecureKeyGenerator instance = null;
	private CustomModules modules = null;
	private ICryptoGram aesCryptoGram = null;
	private ICryptoGram desCryptoGram = null;
	private Provider provider = null;

	private SecureKeyGenerator() {}

	/**
	 * Returns the shared key generator instance, creating it on first use
	 */
	public static SecureKeyGenerator getInstance(CustomModules modules) {
		return getInstance(modules, null);
	}

	/**
	 * Returns the shared key generator instance, creating it on first use with the given provider
	 */
	public static SecureKeyGenerator getInstance(CustomModules modules, Provider provider) {
		if (instance == null) {
			instance = new SecureKeyGenerator();
			instance.modules = modules;
			if (provider != null) {
				instance.provider = provider;
				instance.aesCryptoGram = new AesCryptoGram(ICrypto.CryptAlgoMode.ECB, CustomModules.getUtility(), provider);
				instance.desCryptoGram = new DesCryptoGram(ICrypto.CryptAlgoMode.ECB, CustomModules.getUtility(), provider);
			}
			else {
				instance.aesCryptoGram = new AesCryptoGram(ICrypto.CryptAlgoMode.ECB, CustomModules.getUtility());
				instance.desCryptoGram = new DesCryptoGram(ICrypto.CryptAlgoMode.ECB, CustomModules.getUtility());
			}
		}

		return instance;
	}

	/**
	 * Throws UsageException when the length or byte pattern does not fit the key type; key types
	 * not listed in the switch pass unchecked.
	 */
	private static void validateKeyBytes(byte[] keyBytes, KeyType keyType) {
		// The three 8-byte thirds are sliced before the length checks, from the key zero-padded to
		// 24 bytes, so a short key reaches the length check below.
		byte[] padded = Arrays.copyOf(keyBytes, 24);
		byte[] keya = Arrays.copyOfRange(padded, 0, 8);
		byte[] keyb = Arrays.copyOfRange(padded, 8, 16);
		byte[] keyc = Arrays.copyOfRange(padded, 16, 24);
		switch (keyType) {
		case AES128:
			if (keyBytes.length != 16) {
				throw new UsageException("AES128 key length should be 16 bytes.");
			}
			break;
		case THREE_KEY_THREEDES:
			if (keyBytes.length != 24) {
				throw new UsageException("3K3DES key length should be 24 bytes.");
			}
			break;
		case TWO_KEY_THREEDES:
			if (keyBytes.length != 24) {
				throw new UsageException("2K3DES key length should be 24 bytes.");
			}
			// The key must have the shape K1,K2,K1: the third 8-byte block repeats the first and
			// the second differs, so AA..,BB..,AA.. passes while AA..,AA..,AA.. fails.
			if (Arrays.equals(keya, keyb) || !Arrays.equals(keya, keyc)) {
				throw new UsageException("In 2K3DES key type first 8 bytes should not be equal to next 8 bytes and first 8 bytes should be equal to last 8 bytes.");
			}
			break;
		case THREEDES:
			if (keyBytes.length != 24) {
				throw new UsageException("3DES key length should be 24 bytes.");
			}
			// Here 3DES means one 8-byte DES key repeated three times.
			if (!(Arrays.equals(keya, keyb)) || !Arrays.equals(keyb, keyc)) {
				throw new UsageException("In 3DES key type all the key bytes should be same.");
			}
			break;
		default:
		}
	}

	/**
	 * Generate a Key with the given key bytes
	 */
	public IKeyData getKeyFromKeyBytes(byte[] keyBytes, KeyType keyType) {
		validateKeyBytes(keyBytes, keyType);
		// Key types outside these four cases pass validation and fall through to the null return.
		switch (keyType) {
		case AES128:
			return aesCryptoGram.getKeyInfo(keyBytes);
		case THREEDES :
		case THREE_KEY_THREEDES:
		case TWO_KEY_THREEDES:
			return desCryptoGram.getKeyInfo(keyBytes);
		default :
			break;
		}
		return null;
	}

	private byte[] diversifyAes(byte[] keyBytes, byte[] diversification) {
		// With the one-byte prefix the CMAC input is at most 32 bytes, two AES blocks.
		if (diversification.length > 31) {
			throw new UsageException("Diversification length should not be more than 31bytes.");
		}
		byte[] divInput = CustomModules.getUtility().append((byte)0x00, diversification);
		byte[] data = Arrays.copyOfRange(keyBytes, 0, keyBytes.length);
		// Index 0 holds the constant 0x01; the 3DES paths put 0x21 to 0x33 in the same position.
		divInput[0] = 0x01;

		byte[] tmpIV = new byte[16];
		Arrays.fill(tmpIV, (byte) 0);
		// The diversified key is a CMAC under the master key, starting from an all-zero IV.
		byte[] key = aesCryptoGram.getCMAC(aesCryptoGram.getKeyInfo(data), divInput, tmpIV);

		// Keeps only the trailing block-size bytes of the CMAC output as the derived key.
		return Arrays.copyOfRange(key, key.length - aesCryptoGram.getBlockSize(), key.length);
	}

	private byte[] diversifyTwoKey3Des(byte[] keyBytes, byte[] diversification) {
		// With the prefix byte the CMAC input is at most 16 bytes, two DES blocks.
		if (diversification.length > 15) {
			throw new UsageException("Diversification length should not be more than 15bytes.");
		}
		// collect the lowest bit of each of the first 8 key bytes
		byte parityBits = 0;
		for (int i = 0; i < 8; i++) {
			// Byte i contributes its bit 0 at bit position 7-i, so a key starting 01 00 01 00 00
			// 00 00 00 gives 0xA0.
			parityBits |= ((1 & keyBytes[i]) << (7 - i)) ;
		}
		byte[] divInput = CustomModules.getUtility().append((byte)0x00, diversification);
		divInput[0] = 0x21;
		byte[] tmpIV = new byte[8];

		Arrays.fill(tmpIV, (byte) 0);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV INPUT 1 : " + CustomModules.getUtility().dumpBytes(divInput));
		// The first half of the new key comes from the CMAC over constant 0x21; only its first 8
		// bytes are kept.
		byte[] keyA = desCryptoGram.getNISTCMAC(desCryptoGram.getKeyInfo(keyBytes), divInput, tmpIV);

		divInput = CustomModules.getUtility().append((byte)0x00, diversification);
		divInput[0] = 0x22;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV INPUT 2 : " + CustomModules.getUtility().dumpBytes(divInput));

		// Zeroed again so the second CMAC starts from the same all-zero IV as the first.
		Arrays.fill(tmpIV, (byte) 0);
		byte[] keyB = desCryptoGram.getNISTCMAC(desCryptoGram.getKeyInfo(keyBytes), divInput, tmpIV);

		// The result is 16 bytes, 8 from each CMAC, before the saved low bits are written back
		// into the first 8.
		byte[] key = CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(keyA, 0, 8), Arrays.copyOfRange(keyB, 0, 8)});

		return setParityBits(key, parityBits);
	}

	/**
	 * Same scheme as the two-key path with constants 0x31, 0x32 and 0x33, giving a 24-byte key.
	 */
	private byte[] diversifyThreeKey3Des(byte[] keyBytes, byte[] diversification) {
		if (diversification.length > 15) {
			throw new UsageException("Diversification length should not be more than 15bytes.");
		}
		// collect the lowest bit of each of the first 8 key bytes
		byte parityBits = 0;
		for (int i = 0; i < 8; i++) {
			parityBits |= ((1 & keyBytes[i]) << (7 - i)) ;
		}
		byte[] divInput = CustomModules.getUtility().append((byte)0x00, diversification);
		divInput[0] = 0x31;

		byte[] tmpIV = new byte[8];
		Arrays.fill(tmpIV, (byte) 0);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV INPUT 1 : " + CustomModules.getUtility().dumpBytes(divInput));
		byte[] keyA = desCryptoGram.getNISTCMAC(desCryptoGram.getKeyInfo(keyBytes), divInput, tmpIV);

		divInput = CustomModules.getUtility().append((byte)0x00, diversification);
		divInput[0] = 0x32;

		Arrays.fill(tmpIV, (byte) 0);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV INPUT 2 : " + CustomModules.getUtility().dumpBytes(divInput));
		byte[] keyB = desCryptoGram.getNISTCMAC(desCryptoGram.getKeyInfo(keyBytes), divInput, tmpIV);

		divInput = CustomModules.getUtility().append((byte)0x00, diversification);
		divInput[0] = 0x33;

		Arrays.fill(tmpIV, (byte) 0);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "KeyFactory", "DIV INPUT 3 : " + CustomModules.getUtility().dumpBytes(divInput));
		byte[] keyC = desCryptoGram.getNISTCMAC(desCryptoGram.getKeyInfo(keyBytes), divInput, tmpIV);

		byte[] key = CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(keyA, 0, 8),
				Arrays.copyOfRange(keyB, 0, 8),
				Arrays.copyOfRange(keyC, 0, 8)});

		return setParityBits(key, parityBits);
	}

	// writes the collected bits back into the lowest bit of the first 8 bytes of the key
	private static byte[] setParityBits(byte[] key, byte parityBits) {
		// Works on a copy, so the array passed in keeps its bytes; key needs at least 8 bytes.
		byte[] temp = Arrays.copyOf(key, key.length);
		for (int i = 0; i < 8; i++) {
			// With parityBits 0xA0 the shift sign-extends, but the &1 keeps a single bit: index 0
			// gets 1 and index 1 gets 0, so 0x46 at index 0 becomes 0x47. Bytes from index 8 on
			// stay as given.
			temp[i] = (byte) ((key[i] & (byte)0xfe) | ((parityBits >> (7 - i)) & 01));
		}

		return temp;
	}

	/**
	 * Returns the raw diversified bytes: one AES block for AES128, 16 bytes for 2K3DES and 3DES,
	 * 24 for 3K3DES, and null for other key types.
	 */
	public byte[] getCMACDiversifiedKeyBytesFromKeyBytes(byte[] keyBytes, byte[] diversification, KeyType keyType) {
		validateKeyBytes(keyBytes, keyType);
		switch (keyType) {
		case AES128:
			return diversifyAes(keyBytes, diversification);
		case THREE_KEY_THREEDES:
			return diversifyThreeKey3Des(keyBytes, diversification);
		case THREEDES :
		// Plain 3DES goes through the two-key derivation, so its derived key is 16 bytes rather
		// than 24.
		case TWO_KEY_THREEDES:
			return diversifyTwoKey3Des(keyBytes, diversification);
		default:
			break;
		}
		return null;
	}

	/**
	 * Uses the same derivation as the bytes variant, then wraps the result as key data with the
	 * cryptogram matching the key type.
	 */
	public IKeyData getCMACDiversifiedKeyFromKeyBytes(byte[] keyBytes, byte[] diversification, KeyType keyType) {
		validateKeyBytes(keyBytes, keyType);
		byte[] divKey;
		switch (keyType) {
		case AES128:
			divKey = diversifyAes(keyBytes, diversification);
			return aesCryptoGram.getKeyInfo(divKey);
		case THREE_KEY_THREEDES:
			divKey = diversifyThreeKey3Des(keyBytes, diversification);
			return desCryptoGram.getKeyInfo(divKey);
		case THREEDES :
		case TWO_KEY_THREEDES:
			divKey = diversifyTwoKey3Des(keyBytes, diversification);
			return desCryptoGram.getKeyInfo(divKey);
		default:
			break;
		}
		return null;
	}
}
