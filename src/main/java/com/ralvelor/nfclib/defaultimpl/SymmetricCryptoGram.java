/*
 * Runs one JCE cipher in ECB or CBC mode without padding, and builds CMAC and padding on top of
 * it. Subclasses supply only the algorithm name, the block size and the key-length adjustment.
 * Each CMAC step is a single-block ECB encryption, and the subkeys are derived anew on every call.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The block-cipher part shared by AesCryptoGram and DesCryptoGram: ECB/CBC without padding,
 * CMAC (NIST SP 800-38B) and ISO/IEC 9797-1 padding methods 1 and 2.
 */
abstract class SymmetricCryptoGram implements ICryptoGram {

	private final String algorithm;
	private final int blockSize;
	private final ICrypto.CryptAlgoMode mode;
	private final Provider provider;
	/**
	 * Package-visible so that DesCryptoGram can build its widened keys.
	 */
	final IUtility utility;

	SymmetricCryptoGram(String algorithm, int blockSize, ICrypto.CryptAlgoMode mode, IUtility utility,
			Provider provider) {
		this.algorithm = algorithm;
		this.blockSize = blockSize;
		this.mode = mode;
		this.utility = utility;
		this.provider = provider;
	}

	/** The key bytes in the length the cipher takes. */
	abstract byte[] cipherKeyBytes(byte[] keyBytes);

	@Override
	public IKeyData getKeyInfo(byte[] keyBytes) {
		KeyData keyData = new KeyData();
		keyData.setKey(new SecretKeySpec(cipherKeyBytes(keyBytes), algorithm));
		return keyData;
	}

	/** CBC when this is a CBC cryptogram and an IV is given, else ECB. */
	@Override
	public byte[] encrypt(IKeyData key, byte[] iv, byte[] data) {
		return crypt(Cipher.ENCRYPT_MODE, key, iv, data);
	}

	@Override
	public byte[] decrypt(IKeyData key, byte[] iv, byte[] data) {
		return crypt(Cipher.DECRYPT_MODE, key, iv, data);
	}

	private byte[] crypt(int opMode, IKeyData key, byte[] iv, byte[] data) {
		// A CBC cryptogram that is given a null iv falls back to ECB.
		boolean cbc = mode == ICrypto.CryptAlgoMode.CBC && iv != null;
		// Without padding, data must be a whole number of blocks; otherwise doFinal throws, and
		// the error becomes NxpNfcLibException.
		String transformation = algorithm + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding");
		try {
			Cipher cipher = provider != null ? Cipher.getInstance(transformation, provider)
					: Cipher.getInstance(transformation);
			if (cbc) {
				cipher.init(opMode, key.getKey(), new IvParameterSpec(iv));
			} else {
				cipher.init(opMode, key.getKey());
			}
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public byte[] getCMAC(IKeyData key, byte[] data) {
		return getCMAC(key, data, null);
	}

	/**
	 * CMAC whose chaining starts from iv (zeros when null); the whole last block is returned.
	 */
	@Override
	public byte[] getCMAC(IKeyData key, byte[] data, byte[] iv) {
		// L is the encryption of a zero block; K1 doubles L, and K2 doubles K1.
		byte[] k1 = doubleSubkey(encrypt(key, null, new byte[blockSize]));
		byte[] k2 = doubleSubkey(k1);
		// Empty data counts as incomplete, so it is padded to the single block 80 00 … and mixed
		// with K2.
		boolean complete = data.length > 0 && data.length % blockSize == 0;
		// clone keeps the XOR below off the caller's array, and forceBlock 1 makes addPadding
		// always return a copy. Example: 20 bytes under AES become 32 bytes with 80 at index 20,
		// and the last 16 bytes are XORed with K2.
		byte[] message = complete ? data.clone() : addPadding(data, PaddingMethod.METHOD2, 1);
		byte[] subkey = complete ? k1 : k2;
		for (int i = 0; i < blockSize; i++) {
			message[message.length - blockSize + i] ^= subkey[i];
		}
		byte[] mac = iv == null ? new byte[blockSize] : iv.clone();
		for (int offset = 0; offset < message.length; offset += blockSize) {
			// mac = E(mac XOR block) for each block, chained by hand through single-block ECB
			// calls.
			mac = encrypt(key, null, utility.xor(mac, Arrays.copyOfRange(message, offset, offset + blockSize)));
		}
		return mac;
	}

	/** The same SP 800-38B CMAC as getCMAC. */
	@Override
	public byte[] getNISTCMAC(IKeyData key, byte[] data, byte[] iv) {
		return getCMAC(key, data, iv);
	}

	private byte[] doubleSubkey(byte[] value) {
		byte[] result = new byte[value.length];
		for (int i = 0; i < value.length; i++) {
			int next = i + 1 < value.length ? (value[i + 1] & 0xFF) >>> 7 : 0;
			// Shifts the whole array left by one bit, carrying the top bit of the next byte into
			// the lowest bit of this byte.
			result[i] = (byte) ((value[i] << 1) | next);
		}
		// If the top bit shifted out was set, the SP 800-38B constant is XORed in: 87 for 128-bit
		// blocks, 1B for 64-bit blocks. Example: 80 00 … 00 becomes 00 … 00 87.
		if ((value[0] & 0x80) != 0) {
			result[value.length - 1] ^= blockSize == 16 ? (byte) 0x87 : (byte) 0x1B;
		}
		return result;
	}

	@Override
	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Pads to a whole number of blocks; data that already fills its last block is returned as it
	 * is unless forceBlock is 1, which adds a whole block.
	 */
	@Override
	public byte[] addPadding(byte[] data, PaddingMethod method, int forceBlock) {
		// Data that is already complete, without forceBlock 1, comes back as the same array
		// object.
		if (data.length % blockSize == 0 && forceBlock != 1) {
			return data;
		}
		// Example: 5 bytes with an 8-byte block grow to 8 bytes, and 16 bytes with forceBlock 1
		// and a 16-byte block grow to 32; METHOD1 leaves the added bytes zero.
		byte[] padded = Arrays.copyOf(data, (data.length / blockSize + 1) * blockSize);
		if (method == PaddingMethod.METHOD2) {
			padded[data.length] = (byte) 0x80;
		}
		return padded;
	}
}
