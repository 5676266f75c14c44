/*
 * Extends INTag210 with the NFC counter, modulation, dynamic locking and finer password settings.
 */
package com.ralvelor.nfclib.ntag;

/**
 * NTAG213, NTAG213F, NTAG215, NTAG216 and NTAG216F.
 */
public interface INTag213215216 extends INTag210 {

	int counterRead();

	void enableCounter(boolean value);

	void enableModulation(boolean value);

	void enableCounterPwdProtection(boolean value);

	void lockTheBlockingOfAllDynamicPages();

	/**
	 * The user memory address is passed as one byte.
	 */
	void setMemProtectionAndPwdVerificationForReadWriteAccess(byte addrUserMem, boolean writeAccess);

	void setStartPageAddressForPwdAuth(byte startAddrForPwdVerification);

	void setPwdProtectionForReadWriteAccess(boolean forReadWriteAccess);
}
