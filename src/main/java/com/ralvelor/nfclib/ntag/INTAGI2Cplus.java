/*
 * Declares the I2C plus operations. They cover password and PACK setup, sector selection, lock
 * control, configuration and session registers, SRAM pass-through and mirroring, the field-detect
 * pin and Type 2 NDEF access.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.ndef.INdefMessage;

import java.io.UnsupportedEncodingException;

/**
 * NTAG I2C plus.
 */
public interface INTAGI2Cplus extends INTag {

	void programPWDPack(byte[] pwd, byte[] pack);

	void enablePasswordProtection(boolean enableReadProtect, int fromPageAddress);

	/**
	 * Unlike the other originality checks here, this one declares the checked
	 * UnsupportedEncodingException, which callers must catch or declare.
	 */
	boolean doOriginalityCheck() throws UnsupportedEncodingException;

	byte[] readSignature();

	void authenticatePwd(byte[] pwd, byte[] ack);

	void enableConfigPwdProtection(boolean enable);

	void fastWrite(byte[] passThroughData);

	byte[] fastRead(int startPageAddress, int endPageAddress);

	void setNegativePwdLimit(byte limit);

	void disableLockingAndConfiguration();

	void lockTheBlockingOfAllDynamicPages();

	/**
	 * These protection options take NTAGI2Cplus enum types.
	 */
	void enablePwdProtection2k(NTAGI2Cplus.PasswordProtectionBit passwordProtectionBit);

	void enablePwdSRAMProtection(NTAGI2Cplus.PassThroughModePWDProtection passThroughModePWDProtection);

	void enableNfcDisSector1(NTAGI2Cplus.NfcDisSec1 enableNfcDisSector1);

	void enablePwdI2CProtection(NTAGI2Cplus.ProtectionI2C protectionI2C);

	void sectorSelect(byte sector);

	void clear();

	void lockBlockOfPage(int pageAddress);

	boolean isBlockOfPageLocked(int pageIndex);

	void blockDynamicLocking(int pageAddress);

	byte[] getConfigBytes();

	byte[] getConfiguration();

	byte[] getProtectionBits();

	void writeConfigBytes(byte[] configBytes);

	byte[] getSessionBytes();

	void enableSoftResetI2cRepeatedStart(boolean enableSoftReset);

	void enableI2CClockStretching(boolean enableI2CClock);

	void enablePassMode(boolean enablePassThroughMode);

	void enableSRamMirroring(boolean sramMirroringEnable);

	void setSRamMirrorPage(int configMirror);

	/**
	 * The FD options are NTagI2C enums whose values are the 2-bit codes for NC_REG.
	 */
	void setConfigFDON(NTagI2C.FieldDetectOnOptions fieldDetectOnOptions);

	void setConfigFDOFF(NTagI2C.FieldDetectOFFOptions fieldDetectOFFOptions);

	void enablePassModeDataDirection(boolean enableDataDirection);

	byte[] readFixedSramMirrorData();

	/**
	 * The parameter is a block number; NTagI2C.checkLastNdefBlock accepts 0 to lastBlockIndex for
	 * such a value.
	 */
	void setLastNDEFPage(int lastNdefBlock);

	/**
	 * The watchdog value is passed as two separate bytes.
	 */
	void setWatchDogTimer(byte byte0, byte byte1);

	void configRegLock(byte enableLock);

	INdefMessage readNDEF();

	void writeNDEF(INdefMessage ndefMessage);

	void formatT2T();

	boolean isT2T();
}
