/*
 * Gives IReader access to one MifareClassic. connect, close, timeout and transceive are forwarded
 * to it, and IOException is wrapped in NxpNfcLibException.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

/**
 * Reader over the MifareClassic object itself: Android allows a MifareClassic command only while
 * that very technology is connected.
 */
class MifareClassicReader implements IReader {

	private final MifareClassic mifareClassic;

	MifareClassicReader(MifareClassic mifareClassic) {
		this.mifareClassic = mifareClassic;
	}

	@Override
	public void connect() {
		try {
			mifareClassic.connect();
		} catch (IOException e) {
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public void close() {
		try {
			mifareClassic.close();
		} catch (IOException e) {
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public boolean isConnected() {
		return mifareClassic.isConnected();
	}

	@Override
	public long getTimeout() {
		return mifareClassic.getTimeout();
	}

	@Override
	public void setTimeout(long timeout) {
		// The long is narrowed to int, so values beyond Integer.MAX_VALUE wrap.
		mifareClassic.setTimeout((int) timeout);
	}

	@Override
	public byte[] transceive(byte[] command) {
		try {
			// Raw frames go over the same MifareClassic connection, so they share its
			// authentication state.
			return mifareClassic.transceive(command);
		} catch (IOException e) {
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public ProtocolDetails getProtocolDetails() {
		// A fresh NfcA view of the same tag supplies ATQA and SAK; historicalBytes,
		// nfcVResponseFlags and dsfid stay at their defaults.
		NfcA nfcA = NfcA.get(mifareClassic.getTag());
		ProtocolDetails details = new ProtocolDetails();
		details.uid = mifareClassic.getTag().getId();
		details.atqa = nfcA.getAtqa();
		details.sak = nfcA.getSak();
		details.maxTransceiveLength = mifareClassic.getMaxTransceiveLength();
		return details;
	}
}
