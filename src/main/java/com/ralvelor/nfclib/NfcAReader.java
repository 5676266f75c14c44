/*
 * Adapts an Android NfcA connection to IReader, rethrowing IOExceptions from connect, close and
 * transceive as NxpNfcLibException that carries only the message. Unlike IsoDepReader, it reads
 * the ATQA and SAK from the NfcA object itself.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

public class NfcAReader implements IReader {
	
	/**
	 * The connection of this reader's own tag.
	 */
	private final NfcA nfcA;	
	
	public NfcAReader(NfcA nfcA)
	{
		this.nfcA = nfcA;
	}
	
	@Override
	public void connect() {
		try
		{
			nfcA.connect();
		}
		catch (IOException e)
		{
			throw	new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public void close() {
		try
		{
			nfcA.close();
		}
		catch (IOException e)
		{
			throw	new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public boolean isConnected() {
		return nfcA.isConnected();
	}

	@Override
	public long getTimeout() {
		return nfcA.getTimeout();
	}

	@Override
	public void setTimeout(long timeout) {
		// Narrowed to int for NfcA, which takes milliseconds.
		nfcA.setTimeout((int)timeout);
	}

	@Override
	public byte[] transceive(byte[] cmd) {
		try
		{
			return nfcA.transceive(cmd);
		}
		catch (IOException e)
		{
			throw	new NxpNfcLibException(e.getMessage());
		}
	}

	private ProtocolDetails protocolDetails = null;

	@Override
	public ProtocolDetails getProtocolDetails() {
		// Built once per instance on the first call; later calls return the same object, even if
		// the tag changes.
		if(protocolDetails == null ) {
			protocolDetails = new ProtocolDetails();
			protocolDetails.atqa = nfcA.getAtqa();
			protocolDetails.maxTransceiveLength = nfcA.getMaxTransceiveLength();
			// There are no historical bytes here, so callers must accept null.
			protocolDetails.historicalBytes = null;
			protocolDetails.uid = nfcA.getTag().getId();
			// The SAK is read from NfcA as a short.
			protocolDetails.sak = nfcA.getSak();
		}
		return protocolDetails;
	}
}
