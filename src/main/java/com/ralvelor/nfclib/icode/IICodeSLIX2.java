/*
 * Declares the SLIX2 command set with raw byte arrays. It covers password setup, EAS and AFI
 * protection, inventory and block reads, page protection, the signature and the counter.
 */
package com.ralvelor.nfclib.icode;

/**
 * ICODE SLIX2 tag. The passwords sent by the setPassword methods are already XORed with the
 * random number from getRandomNumber.
 */
public interface IICodeSLIX2 {

	byte[] getRandomNumber();

	byte[] passwordProtectEas();

	byte[] writeEASId(byte[] easId);

	void setPasswordEASAFI(byte[] xorPassword);

	void setPasswordDestroy(byte[] xorPassword);

	void setPasswordPrivacy(byte[] xorPassword);

	void setPasswordRead(byte[] xorPassword);

	void setPasswordWrite(byte[] xorPassword);

	void setPasswordSignature(byte[] xorPassword);

	void writePasswordRead(byte[] password);

	void writePasswordWrite(byte[] password);

	void writePasswordEASAFI(byte[] password);

	void writePasswordDestroy(byte[] password);

	void writePasswordPrivacy(byte[] password);

	void lockPasswordRead();

	void lockPasswordWrite();

	void lockPasswordEASAFI();

	void lockPasswordDestroy();

	void lockPasswordPrivacy();

	/**
	 * Both inventory reads take AFI and mask selectors and a block range in bytes; only
	 * inventoryRead has the extended flag and options.
	 */
	byte[] inventoryRead(byte flags, byte afi, boolean extended, byte extendedOptions, byte[] mask,
			byte firstBlockNumber, byte numberOfBlocks);

	byte[] fastInventoryRead(byte flags, byte afi, byte maskLength, byte[] mask, byte firstBlockNumber,
			byte numberOfBlocks);

	/**
	 * Block numbers here are ints, unlike the byte numbers of readMultipleBlocks.
	 */
	byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlockNumber, int numberOfBlocks);

	byte[] readMultipleBlocks(byte flags, byte firstBlockNumber, byte numberOfBlocks);

	byte[] passwordProtectAFI();

	byte[] destroy(byte[] xorPassword);

	byte[] enablePrivacy(byte[] xorPassword);

	void sixtyFourBitPasswordProtection();

	void protectPage(byte pageNumber, byte protectionStatus);

	byte[] lockPageProtectionCondition(byte pageNumber);

	byte[] getMultipleBlockProtectionStatus(int firstBlockNumber, int numberOfBlocks);

	byte[] readSignature();

	/**
	 * The counter is returned as an int, and incrementCounter also takes an int value.
	 */
	int readCounter();

	void incrementCounter(int value);

	boolean doOriginalityCheck();

	/**
	 * Takes flags, an EAS ID mask and the length of that mask.
	 */
	byte[] easAlarm(byte flags, byte easIdMaskLength, byte[] easIdMask);
}
