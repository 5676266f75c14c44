/*
 * Every command passes through transceive, which turns a one-byte NAK into an exception; readPage
 * and writePage are built on it. Subclasses fill the layout fields in their constructors, and
 * validatePage and isPageLocked depend on lastPage, dynamicLockPage and pagesPerDynamicLockBit.
 * Subclasses override checkPageAccess to narrow which pages may be written.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;

/**
 * Base of the NTAG classes: Type 2 Tag READ and WRITE over the transceive module, the page
 * checks, and the static lock bits of page 2.
 */
public abstract class AbstractNTag implements INTag {

	/** The same modules under both names the subclasses use. */
	CustomModules modules;
	CustomModules customModules;

	CardType cardType;
	String deliveryType = "";
	/** Memory sizes in bytes and the last page address. */
	int totalMemory, userMemory, lastPage;
	int maxPages, counterPage, lockPage, configStartPage;
	int pageCount, userPageCount, firstUserPage, lastUserPage;
	/** Page of the dynamic lock bytes (0: none) and the pages one dynamic lock bit covers. */
	int dynamicLockPage, pagesPerDynamicLockBit;
	/** Caches of a 16-byte READ of the configuration or dynamic lock page. */
	byte[] cachedConfig, configPageCache, dynamicLockPageCache;

	AbstractNTag(CustomModules modules) {
		this.modules = modules;
		this.customModules = modules;
	}

	/**
	 * Sends a command to the tag. A one-byte answer is the 4-bit ACK (0Ah) or a NAK.
	 */
	byte[] transceive(byte[] command) {
		byte[] response = modules.getTransceive().apduExchange(command);
		// Null answers and answers longer than one byte pass through unchanged; a lone 0x0A is the
		// ACK.
		if (response != null && response.length == 1 && response[0] != 0x0A) {
			throw new NxpNfcLibException("NAK " + response[0] + " from the tag");
		}
		return response;
	}

	/** READ: the 16 bytes of pages page to page+3. */
	byte[] readPage(int page) {
		return transceive(new byte[] { 0x30, (byte) page });
	}

	byte[] readPages(int page) {
		return readPage(page);
	}

	/** WRITE of 4 bytes; with check, the page access is checked first. */
	void writePage(int page, byte[] data, boolean check) {
		if (check) {
			checkPageAccess(page, false);
		}
		// The page number is sent as one byte, so only its low 8 bits reach the tag.
		transceive(CustomModules.getUtility().append(new byte[] { (byte) 0xA2, (byte) page }, data));
	}

	void validatePage(int page) {
		if (page < 0 || page > lastPage) {
			throw new UsageException("Invalid page number " + page + ", valid pages are 0 to " + lastPage);
		}
	}

	/** read is true for a read access, false for a write. */
	void checkPageAccess(int page, boolean read) {
		// Here the read flag makes no difference; NTagI2C overrides this with sector limits.
		validatePage(page);
	}

	/**
	 * Pages 3 to 15 by the static lock bits of page 2 (bytes 2 and 3), higher pages by the dynamic
	 * lock bytes where the tag has them. Pages 0 to 2 cannot be written.
	 */
	@Override
	public boolean isPageLocked(int page) {
		validatePage(page);
		if (page < 16) {
			byte[] lock = readPage(2);
			// Lock bytes 2 and 3 are read as one little-endian 16-bit value, with bit n locking
			// page n. Example: page 12 is bit 4 of byte 3.
			int bits = (lock[2] & 0xFF) | ((lock[3] & 0xFF) << 8);
			return page < 3 || ((bits >> page) & 1) != 0;
		}
		if (dynamicLockPage == 0 || page >= dynamicLockPage) {
			return false;
		}
		// Example: with 16 pages per bit, page 40 is bit 1 of the first dynamic lock byte.
		// pagesPerDynamicLockBit must not be zero when a dynamic lock page is set, or this divides
		// by zero.
		int bit = (page - 16) / pagesPerDynamicLockBit;
		return (readPage(dynamicLockPage)[bit / 8] & (1 << (bit % 8))) != 0;
	}

	/** Sets the block-locking bits BL-CC, BL 9-4 and BL 15-10 of page 2. */
	@Override
	public void lockTheBlockingOfAllStaticPagesAndCCPage() {
		byte[] lock = readPage(2);
		// The three bits are added to those already set, which is why the page is read first.
		lock[2] |= 0x07;
		// Only the first 4 of the 16 bytes read belong to page 2.
		writePage(2, Arrays.copyOfRange(lock, 0, 4), true);
	}

	/** The 7-byte UID, the message of the originality signature. */
	@Override
	public byte[] getManufacturerUID() {
		return getReader().getProtocolDetails().uid;
	}

	@Override
	public IReader getReader() {
		return modules.getTransceive().getReader();
	}

	@Override
	public CardType getType() {
		return cardType;
	}
}
