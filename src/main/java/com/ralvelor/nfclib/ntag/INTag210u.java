/*
 * Adds writing and locking of the signature to the originality functions.
 */
package com.ralvelor.nfclib.ntag;

/**
 * NTAG210u.
 */
public interface INTag210u extends INTag {

	NTag210.CardDetails getCardDetails();

	boolean doOriginalityCheck();

	/**
	 * The key comes as hex text or as raw bytes; the form with no argument takes no key.
	 */
	boolean doOriginalityCheck(String publicKey);

	boolean doOriginalityCheck(byte[] publicKey);

	byte[] readSignature();

	void writeSignature(byte[] signature);

	void lockSignature(NTag210u.LockSignatureType lock);

	byte[] getVersion();

	void makeCardReadOnly();
}
