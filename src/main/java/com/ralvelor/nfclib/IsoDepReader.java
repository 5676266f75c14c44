/*
 * Adapts an Android IsoDep connection to IReader so AndroidApduHandler can connect, transceive and
 * set timeouts on the tag. IOExceptions from connect, close and transceive are rethrown as
 * unchecked NxpNfcLibException. The ATQA and SAK are given to the constructor, and
 * getProtocolDetails reports them together with the UID, historical bytes and transceive limit
 * read from the IsoDep.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

public class IsoDepReader implements IReader {
	
	/**
	 * The connection, ATQA and SAK of this reader's own tag.
	 */
	private final IsoDep isoDep;	
	private final byte[] atqa;
	private final short sak;

	public IsoDepReader(IsoDep isoDep, byte[] atqa, short sak)
	{
		this.isoDep = isoDep;
		this.atqa = atqa;
		this.sak = sak;
	}
		
	@Override
	public void connect() {
		try
		{
			isoDep.connect();
		}
		catch (IOException e)
		{
			// Only connect keeps the IOException as the cause; close and transceive pass on just
			// its message.
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public void close() {
		try
		{
			isoDep.close();
		}
		catch (IOException e)
		{
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public boolean isConnected() {
		return isoDep.isConnected();
	}

	@Override
	public long getTimeout() {
		return isoDep.getTimeout();
	}

	@Override
	public void setTimeout(long timeout) {
		// The long is narrowed to int because IsoDep takes its timeout in milliseconds as an int.
		isoDep.setTimeout((int)timeout);
		
	}

	@Override
	public byte[] transceive(byte[] cmd) {
		try
		{
			return isoDep.transceive(cmd);
		}
		catch (IOException e)
		{
			throw new NxpNfcLibException(e.getMessage());
		}
	}
	
	/**
	 * Stays null until the first getProtocolDetails call fills it.
	 */
	private ProtocolDetails protocolDetails = null;

	@Override
	public ProtocolDetails getProtocolDetails() {
		// Filled once per instance from its fields at first call, and never refreshed
		// afterwards.
		if(protocolDetails== null) {
			protocolDetails = new ProtocolDetails();
			protocolDetails.atqa = atqa;
			protocolDetails.historicalBytes = isoDep.getHistoricalBytes();
			// The UID comes from the Tag behind the connection, not from the constructor.
			protocolDetails.uid = isoDep.getTag().getId();
			protocolDetails.maxTransceiveLength = isoDep.getMaxTransceiveLength();
			protocolDetails.sak = sak;
		}
		return protocolDetails;
	}
}
