/*
 * Pairs encryption with CMAC variants over IKeyData keys; getKeyInfo turns raw key bytes into such
 * a key.
 */
package com.ralvelor.nfclib.interfaces;

/**
 * A symmetric block cipher with its MAC functions. A null IV means ECB.
 */
public interface ICryptoGram {

	enum PaddingMethod {
		/** Zero padding (ISO/IEC 9797-1 method 1). */
		METHOD1,
		/** 0x80 then zeros (ISO/IEC 9797-1 method 2). */
		METHOD2
	}

	IKeyData getKeyInfo(byte[] keyBytes);

	byte[] encrypt(IKeyData key, byte[] iv, byte[] data);

	byte[] decrypt(IKeyData key, byte[] iv, byte[] data);

	byte[] getCMAC(IKeyData key, byte[] data);

	byte[] getCMAC(IKeyData key, byte[] data, byte[] iv);

	byte[] getNISTCMAC(IKeyData key, byte[] data, byte[] iv);

	int getBlockSize();

	/** forceBlock 1 adds a whole block when the data already fills its last block. */
	byte[] addPadding(byte[] data, PaddingMethod method, int forceBlock);
}
