/*
 * Fixes the NTAG203 layout in the constructor; all behaviour comes from AbstractNTag.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * NTAG203 family: 42 pages of 4 bytes, user pages 4 to 39.
 */
public class NTag203x extends AbstractNTag {

	/** Cache of a READ of page 2 (the static lock bytes). */
	byte[] lockPageCache = null;

	NTag203x(CustomModules modules) {
		super(modules);
		// 42 pages of 4 bytes give 168 bytes; the 36 user pages give 144, and lastPage 41 is the
		// highest index.
		totalMemory = 168;
		userMemory = 144;
		pageCount = 42;
		userPageCount = 36;
		firstUserPage = 4;
		lastUserPage = 39;
		lastPage = 41;
		cardType = CardType.NTag203X;
	}
}
