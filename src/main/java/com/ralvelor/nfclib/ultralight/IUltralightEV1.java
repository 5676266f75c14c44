/*
 * Extends the base contract with block locking, one-way counters with a tearing check, password
 * authentication and setup, signature, version, fast reads of a page range, memory sizes and the
 * configuration locks.
 */
package com.ralvelor.nfclib.ultralight;

/**
 * MIFARE Ultralight EV1.
 */
public interface IUltralightEV1 extends IUltralight {

	boolean isBlockOfPageLocked(int pageNumber);

	void lockBlockOfPage(int pageNumber);

	int counterRead(int counterNo);

	void counterIncrement(int counterNo, int value);

	boolean checkTearingEvent(int counterNo);

	byte[] authenticatePwd(byte[] password);

	void programPwd(byte[] password);

	void programPack(byte[] pack);

	void enablePasswordProtection(boolean writeOnly, int firstProtectedPage);

	byte[] readSignature();

	byte[] getVersion();

	byte[] fastRead(int startPage, int endPage);

	boolean doOriginalityCheck();

	int getTotalMemory();

	int getUserMemory();

	void makeCardReadOnly();

	void disableLockingAndConfiguration();

	void setNegativePwdLimit(byte limit);

	void lockBlockingOfAllDynamicPages();

	void lockTheConfiguration();
}
