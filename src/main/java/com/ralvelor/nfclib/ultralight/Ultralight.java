/*
 * Talks to the card through the CustomModules transceive module with raw READ (0x30) and WRITE
 * (0xA2) commands. Lock operations read page 2, OR new bits into its bytes 2 and 3 and write four
 * bytes back, so bits already set stay set.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;

/**
 * MIFARE Ultralight: 16 pages of 4 bytes, user pages 4 to 15, static lock bits on page 2.
 * Base of the Ultralight EV1 and Nano classes.
 */
public class Ultralight implements IUltralight {

	CustomModules customModules;
	CardType cardType = CardType.Ultralight;
	int firstPage = 0, maxPage = 15, blockSize = 2, lastPage = 15, pageBytes = 4, lastDataPage = 15,
			memorySize = 64;
	String productName = "";
	/** Cache of a READ of page 2. */
	byte[] cachedLockBytes;
	int writeStartPage, writeEndPage, userStartPage, userEndPage, totalMemorySize, userMemorySize;
	String tagName;

	Ultralight(CustomModules customModules) {
		this.customModules = customModules;
	}

	@Override
	public IReader getReader() {
		return customModules.getTransceive().getReader();
	}

	boolean isValidPage(int page) {
		return page >= firstPage && page <= lastPage;
	}

	boolean isValidFastReadPage(int page) {
		return isValidPage(page);
	}

	/** READ: the 16 bytes of pages page to page+3. */
	byte[] readPage(int page) {
		// The page is cast to a byte and not range-checked here; the reply spans four pages, so
		// lock code uses only bytes 2 and 3.
		return customModules.getTransceive().apduExchange(new byte[] { 0x30, (byte) page });
	}

	/** WRITE of 4 bytes. */
	void writePage(int page, byte[] data) {
		customModules.getTransceive().apduExchange(
				CustomModules.getUtility().append((byte) 0xA2, (byte) page, data));
	}

	/** Pages 3 to 15 by the static lock bits, page 2 bytes 2 and 3. */
	@Override
	public boolean isPageLocked(int page) {
		return (staticLockBits(readPage(2)) & pageBit(page)) != 0;
	}

	@Override
	public void lockPage(int page) {
		byte[] lock = readPage(2);
		int bits = staticLockBits(lock) | pageBit(page);
		lock[2] = (byte) bits;
		lock[3] = (byte) (bits >> 8);
		// Only the first four bytes, page 2 itself, are written back; the READ also returned pages
		// 3 to 5.
		writePage(2, Arrays.copyOfRange(lock, 0, 4));
	}

	private static int staticLockBits(byte[] page2) {
		// Little-endian: byte 2 gives bits 0 to 7 and byte 3 gives bits 8 to 15.
		return (page2[2] & 0xFF) | ((page2[3] & 0xFF) << 8);
	}

	/** Bit n of bytes 2 and 3 of page 2 locks page n. */
	private static int pageBit(int page) {
		if (page < 3 || page > 15) {
			throw new UsageException("Only pages 3 to 15 have static lock bits");
		}
		// Page 5 gives 0x20, bit 5 of byte 2; page 10 gives 0x400, bit 2 of byte 3. Bits 0 to 2 of
		// byte 2 are never set here.
		return 1 << page;
	}

	@Override
	public byte[] getUID() {
		return getReader().getProtocolDetails().uid;
	}

	/** Sets the block-locking bits BL-CC, BL 9-4 and BL 15-10 of page 2. */
	@Override
	public void lockBlockingOfAllStaticPagesAndCCPage() {
		byte[] lock = readPage(2);
		lock[2] |= 0x07;
		writePage(2, Arrays.copyOfRange(lock, 0, 4));
	}
}
