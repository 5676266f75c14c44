/*
 * The same signatures as the NDEF methods of ICode.
 */
package com.ralvelor.nfclib.ndef;

/**
 * Reading and writing a card's NDEF message.
 */
public interface INdefOperations {

	INdefMessage readNDEF();

	void writeNDEF(INdefMessage message);
}
