/*
 * Hands out fresh cryptogram objects for AES and two ECDSA curves, and random bytes from one
 * shared SecureRandom.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.SecureRandom;

/**
 * Default crypto module.
 */
public class Crypto implements ICrypto {

	private final IUtility utility;
	private final SecureRandom random = new SecureRandom();

	public Crypto(IUtility utility) {
		this.utility = utility;
	}

	@Override
	public ICryptoGram getAESCrypto(CryptAlgoMode mode) {
		// A new AesCryptoGram per call, with no explicit provider; only the utility module is
		// shared.
		return new AesCryptoGram(mode, utility);
	}

	@Override
	public IAsymmetricCryptoGram getECDSASecp128CryptoGram() {
		return new EcdsaCryptoGram("secp128r1");
	}

	@Override
	public IAsymmetricCryptoGram getECDSASecp224CryptoGram() {
		return new EcdsaCryptoGram("secp224r1");
	}

	@Override
	public byte[] generateRandom(int length) {
		// A negative length throws NegativeArraySizeException; zero gives an empty array.
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}
}
