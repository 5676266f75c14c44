/*
 * Covers NTAG21x password (PWD and PACK), mirroring, the originality signature, fast read,
 * configuration bytes and read-only locking.
 */
package com.ralvelor.nfclib.ntag;

/**
 * NTAG210 and the NTAG21x family.
 */
public interface INTag210 extends INTag {

	NTag210.CardDetails getCardDetails();

	void programPWDPack(byte[] pwd, byte[] pack);

	void enableMirroring(NTag210.MirrorType mirrorType, int mirroringPage, byte mirrorPosition);

	void setMirrorPage(int mirroringPage);

	void enablePasswordProtection(boolean limitReadOnly, int fromPageAddress);

	void setNegativePwdLimit(byte limitReached);

	void authenticatePwd(byte[] pwd, byte[] passwordAck);

	byte[] getVersion();

	void enableConfigPwdProtection(boolean enable);

	byte[] readSignature();

	/**
	 * Takes a start page and an end page, as INTAGI2Cplus.fastRead does.
	 */
	byte[] fastRead(int startPage, int endPage);

	/**
	 * This one declares no checked exception, unlike the INTAGI2Cplus version.
	 */
	boolean doOriginalityCheck();

	byte[] getConfigBytes();

	void writeConfigBytes(byte[] config);

	void makeCardReadOnly();

	void disableLockingAndConfiguration();

	void lockTheConfiguration();

	String getDeliveryType();

	int getTotalMemory();

	boolean isPwdAuthenticated();
}
