/*
 * Base card contract: reader and UID access, plus reading and setting page lock bits.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.interfaces.IReader;

/**
 * MIFARE Ultralight.
 */
public interface IUltralight {

	IReader getReader();

	byte[] getUID();

	boolean isPageLocked(int page);

	void lockPage(int page);

	void lockBlockingOfAllStaticPagesAndCCPage();
}
