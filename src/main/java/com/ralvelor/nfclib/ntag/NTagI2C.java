/*
 * Replaces the base page check with the limits of the current sector, so writePage and every
 * checked write obey them. The limit fields start at 0, with firstWritablePage at 2, so until they
 * are set every page above 0 fails the check. Page 3 is read for the capability container in the
 * T2T and access checks.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * NTAG I2C: memory in sectors, NDEF in the capability container, and the configuration
 * registers. The page checks use the limits of the current sector.
 */
public class NTagI2C extends AbstractNTag {

	int currentSector;
	/** Pages one dynamic lock bit covers, and lock bits one block-lock bit covers. */
	int lockGranularity, dynLockStride;
	int mDynLockPage;
	/** Number of 16-byte blocks less one. */
	int lastBlockIndex;
	int memorySize, maxNdefLength, userMemoryLimit, maxNdefPages;
	/** NDEF pages of the current sector. */
	int firstDataPage, lastDataPage;
	/** Lowest readable, highest accessible and lowest writable page of the current sector. */
	int firstReadablePage, lastAccessiblePage, firstWritablePage = 2;
	int configBytesPage, sessionPage;
	String tagDescription;
	byte[] configBytesCache, mDynLockBytesCache;
	/** The password last authenticated with; null before. */
	byte[] passwordCache;

	NTagI2C(CustomModules modules, CardType type) {
		super(modules);
		cardType = type;
	}

	@Override
	void checkPageAccess(int page, boolean read) {
		// Example: readable from 0, writable from 4, last 225: reading page 2 passes, writing it
		// throws, and page 226 throws either way. lastPage is not consulted here.
		if (page < (read ? firstReadablePage : firstWritablePage) || page > lastAccessiblePage) {
			throw new UsageException("Page " + page + " is not accessible in sector " + currentSector);
		}
	}

	/** WRITE of 4 bytes within the current sector. */
	void writePage(int page, byte[] data) {
		writePage(page, data, true);
	}

	/** WRITE of 4 bytes; check=false only for the password and PACK pages. */
	void writePageChecked(int page, byte[] data, boolean check) {
		writePage(page, data, check);
	}

	/** LAST_NDEF_BLOCK is the address of a 16-byte block. */
	void checkLastNdefBlock(int lastNdefBlock) {
		// Example: with lastBlockIndex 54, 0 to 54 pass, while 55 or -1 throws.
		if (lastNdefBlock < 0 || lastNdefBlock > lastBlockIndex) {
			throw new UsageException("Last NDEF block must be from 0 to " + lastBlockIndex);
		}
	}

	/**
	 * Capability container (page 3) byte 3: access to read in the high nibble, to write in the
	 * low one, 0 meaning granted.
	 */
	boolean checkReadWriteAccess(boolean read, boolean write) {
		byte access = readPage(3)[3];
		// A false argument skips that side, and both false gives true. Example: access 0x0F grants
		// read but not write.
		return (!read || (access & 0xF0) == 0) && (!write || (access & 0x0F) == 0);
	}

	/** NFC Forum Type 2 Tag: the capability container starts with the magic number E1h. */
	public boolean isT2T() {
		// Only byte 0 is compared; the rest of the CC is not checked.
		return readPage(3)[0] == (byte) 0xE1;
	}

	/** FD_ON (bits 3:2 of NC_REG): what signals the field on the FD pin. */
	public enum FieldDetectOnOptions {
		FIELD_SWITCHED_ON((byte) 0), START_OF_COMMUNICATION((byte) 1), TAG_SELECTED((byte) 2),
		DATA_READY((byte) 3);

		/**
		 * Example: DATA_READY's 3 placed at bits 3:2 is 0x0C.
		 */
		byte value;

		FieldDetectOnOptions(byte value) {
			this.value = value;
		}
	}

	/** FD_OFF (bits 5:4 of NC_REG): what releases the FD pin. */
	public enum FieldDetectOFFOptions {
		FIELD_SWITCHED_OFF((byte) 0), FIELD_OFF_OR_HALT((byte) 1), FIELD_OFF_OR_LAST_NDEF_PAGE_READ((byte) 2),
		FIELD_OFF_OR_LAST_DATA_TRANSFERRED((byte) 3);

		/**
		 * Example: FIELD_OFF_OR_HALT's 1 placed at bits 5:4 is 0x10.
		 */
		byte value;

		FieldDetectOFFOptions(byte value) {
			this.value = value;
		}
	}
}
