/*
 * Runs SymmetricCryptoGram with the DESede cipher and 8-byte blocks, widening DES keys and two-key
 * keys to three-key form.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.Provider;
import java.util.Arrays;

/**
 * DES/3DES cryptogram (8-byte block), run as DESede.
 */
public class DesCryptoGram extends SymmetricCryptoGram {

	public DesCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility) {
		this(mode, utility, null);
	}

	public DesCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility, Provider provider) {
		super("DESede", 8, mode, utility, provider);
	}

	/** An 8-byte DES key becomes K|K|K and a 16-byte 2K3DES key K1|K2|K1. */
	@Override
	byte[] cipherKeyBytes(byte[] keyBytes) {
		if (keyBytes.length == 8) {
			// With three equal keys, DESede encrypts exactly as single DES does.
			return utility.append(keyBytes, keyBytes, keyBytes);
		}
		if (keyBytes.length == 16) {
			return utility.append(keyBytes, Arrays.copyOf(keyBytes, 8));
		}
		// Any other length, such as a 24-byte three-key key, passes through unchanged.
		return keyBytes;
	}
}
