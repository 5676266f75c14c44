/*
 * Gives out AES in ECB or CBC mode, ECDSA checks for two curve sizes, and random bytes of a chosen
 * length.
 */
package com.ralvelor.nfclib.interfaces;

/**
 * Crypto module of NfcLib.
 */
public interface ICrypto {

	enum CryptAlgoMode {
		ECB, CBC
	}

	ICryptoGram getAESCrypto(CryptAlgoMode mode);

	IAsymmetricCryptoGram getECDSASecp128CryptoGram();

	IAsymmetricCryptoGram getECDSASecp224CryptoGram();

	byte[] generateRandom(int length);
}
