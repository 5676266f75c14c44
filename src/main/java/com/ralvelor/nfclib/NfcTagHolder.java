package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

abstract class NfcTagHolder implements NfcTagCallback {

	private Tag tag;

	/**
	 * This API is used by application to inform
	 * NfcLib regarding the tag. Applicaiton obtains tag from
	 * NFC Adapter (for Android NFC) and calls setTag(). NfcLib takes this
	 * reference to talk to NFC Tag.
	 */
	@Override
	public final void setTag(Tag tag) {
		this.tag = tag;
	}

	/**
	 * This API is used by NFCLib to handle exceptions received by
	 * Android NFC APIs. NfcLib passes exceptions caught from Android NFC.
	 *
	 * @param exception Runtime exception
	 * @throws NxpNfcLibException an {@link NxpNfcLibException} (unchecked exception).
	 * Exception raised by NFC Library. Care should be taken in handling the exception thrown.
	 */
	@Override
	public final void handleException(RuntimeException exception) throws NxpNfcLibException {
		// Only the message is carried into the new exception. The original exception's type and
		// stack are not kept.
		throw new NxpNfcLibException(exception.getMessage());
	}

	/**
	 * Null until the application calls setTag().
	 */
	final Tag getTag() {
		return tag;
	}
}
