/*
 * The common base of the NTAG interfaces; AbstractNTag implements all five methods.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * What every NTAG object offers.
 */
public interface INTag {

	CardType getType();

	IReader getReader();

	byte[] getManufacturerUID();

	boolean isPageLocked(int page);

	void lockTheBlockingOfAllStaticPagesAndCCPage();
}
