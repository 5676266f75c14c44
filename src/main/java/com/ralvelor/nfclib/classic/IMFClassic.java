/*
 * Declares the MIFARE Classic card operations: sector and block arithmetic, authentication, block
 * and value commands, and identity queries. A nested CardDetails holder is what getCardDetails
 * fills.
 */
package com.ralvelor.nfclib.classic;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * A MIFARE Classic card. Authentication failures and I/O errors throw NxpNfcLibException.
 */
public interface IMFClassic extends ICard {

	/** What the reader and the card tell about the card. */
	class CardDetails {
		/**
		 * Unfilled numbers stay at -1 (sak at 0), and unfilled arrays stay null.
		 */
		public String cardName = "";
		public byte[] uid = null;
		public int maxTransceiveLength = -1;
		public int totalMemory = -1;
		public byte[] atqa = null;
		public short sak = 0;
	}

	/** True for a 4-byte fixed non-unique ID (UID0 = xF). */
	boolean isFNUID(byte[] uid);

	/** True for a 4-byte random ID (UID0 = 08). */
	boolean isRandomUID(byte[] uid);

	int getSectorCount();

	int getBlockCount();

	int getBlockCountInSector(int sectorIndex);

	int blockToSector(int blockIndex);

	int sectorToBlock(int sectorIndex);

	/**
	 * A sector must be authenticated before its blocks are read or written.
	 */
	void authenticateSectorWithKeyA(int sectorIndex, byte[] key);

	void authenticateSectorWithKeyB(int sectorIndex, byte[] key);

	byte[] readBlock(int blockIndex);

	void writeBlock(int blockIndex, byte[] data);

	/**
	 * increment and decrement work on the card's transfer buffer; transfer writes that buffer to a
	 * block, and restore loads a block into it.
	 */
	void increment(int blockIndex, int value);

	void decrement(int blockIndex, int value);

	void transfer(int blockIndex);

	void restore(int blockIndex);

	int getMaxTransceiveLength();

	void setAuthConfig(int option, byte[] firstValue, byte[] secondValue, byte[] thirdValue);

	/** Sets how the 7-byte UID is used in anticollision (UID option byte of the card). */
	void personalizedUid(byte uidOption);

	byte[] getATQA();

	short getSAK();

	/** Block 0 after the UID; sector 0 must be authenticated. */
	byte[] getManufacturerData();

	CardDetails getCardDetails();

	IReader getReader();
}
