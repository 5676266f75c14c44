package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * A MIFARE Plus card in security level 1: MIFARE Classic operations, plus the AES card
 * authentication over ISO 14443-4.
 */
public interface IPlusSL1 extends IPlus {

	boolean isFNUID(byte[] uid);

	boolean isRandomUID(byte[] uid);

	int getSectorCount();

	int getBlockCount();

	int getBlockCountInSector(int sectorIndex);

	int blockToSector(int blockIndex);

	int sectorToBlock(int sectorIndex);

	void authenticateSectorWithKeyA(int sectorIndex, byte[] key);

	void authenticateSectorWithKeyB(int sectorIndex, byte[] key);

	byte[] readBlock(int blockIndex);

	void writeBlock(int blockIndex, byte[] data);

	void increment(int blockIndex, int value);

	void decrement(int blockIndex, int value);

	void transfer(int blockIndex);

	void restore(int blockIndex);

	int getMaxTransceiveLength();

	void setAuthConfig(int option, byte[] firstValue, byte[] secondValue, byte[] thirdValue);

	void personalizedUid(byte uidOption);

	byte[] getATQA();

	short getSAK();

	IMFClassic.CardDetails getCardDetails();

	boolean doOriginalityCheck(IKeyData sl1CardAuthenticationKey);

	byte[] sendEmptyApdu();
}
