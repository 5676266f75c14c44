/*
 * Adds originality checks, with a default key or one given as text or bytes, and reading, writing
 * and locking of the signature.
 */
package com.ralvelor.nfclib.ultralight;

/**
 * MIFARE Ultralight Nano.
 */
public interface IUltralightNano extends IUltralight {

	boolean doOriginalityCheck();

	boolean doOriginalityCheck(String publicKey);

	boolean doOriginalityCheck(byte[] publicKey);

	byte[] readSignature();

	void writeSignature(byte[] signature);

	void lockSignature(UltralightNano.LockSignatureType type);

	byte[] getVersion();
}
