/*
 * Parses the raw bytes once, at construction, with Android's NdefMessage, and serves both records
 * and bytes from that object.
 */
package com.ralvelor.nfclib.ndef;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

/**
 * An NDEF message parsed from its raw bytes.
 */
public class NdefMessageWrapper implements INdefMessage {

	private final NdefMessage message;

	/**
	 * @throws NxpNfcLibException when the bytes are not an NDEF message
	 */
	public NdefMessageWrapper(byte[] rawNdef) {
		try {
			message = new NdefMessage(rawNdef);
		} catch (FormatException e) {
			// FormatException is checked, so it becomes the unchecked NxpNfcLibException, keeping
			// its cause and message.
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	public NdefRecord[] getRecords() {
		return message.getRecords();
	}

	@Override
	public byte[] toByteArray() {
		return message.toByteArray();
	}
}
