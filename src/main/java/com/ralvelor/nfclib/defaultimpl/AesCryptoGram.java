/*
 * Runs SymmetricCryptoGram with the AES cipher and 16-byte blocks.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.Provider;

/**
 * AES cryptogram (16-byte block).
 */
public class AesCryptoGram extends SymmetricCryptoGram {

	public AesCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility) {
		// A null provider makes crypt look the cipher up among all installed providers.
		this(mode, utility, null);
	}

	public AesCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility, Provider provider) {
		super("AES", 16, mode, utility, provider);
	}

	@Override
	byte[] cipherKeyBytes(byte[] keyBytes) {
		// Key bytes pass through unchanged, so their length picks the AES key size.
		return keyBytes;
	}
}
