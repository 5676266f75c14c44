/*
 * Adapts an Android NfcV (ISO 15693) connection to IReader for connect, close and transceive,
 * wrapping IOExceptions in NxpNfcLibException. Both timeout calls always throw. getProtocolDetails
 * reports the response flags and DSFID instead of an ATQA and SAK.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcV;

import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

public class NfcVReader implements IReader {
	
	/**
	 * Static, so every NfcVReader shares one connection; each new instance replaces it for all the
	 * existing ones.
	 */
	private static NfcV nfcV;	
	
	public NfcVReader(NfcV nfcV) {NfcVReader.nfcV = nfcV;}

	@Override
	public void connect() {
		try
		{
			nfcV.connect();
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
			nfcV.close();
		}
		catch (IOException e)
		{
			throw	new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public boolean isConnected() {return nfcV.isConnected();}

	@Override
	public long getTimeout() {
          // Throws NxpNfcLibException, while setTimeout throws NotSupportedException.
          throw new NxpNfcLibException("NFC V Reader does not support getTimeOut functionality");
	 }

	@Override
	public void setTimeout(long timeout) {
          // AndroidApduHandler catches this, so an exchange still goes ahead without a timeout.
          throw new NotSupportedException("NFC V Reader does not support setTimeOut functionality");
	 }

	@Override
	public byte[] transceive(byte[] cmd) {
		try
		{
			return nfcV.transceive(cmd);
		}
		catch (IOException e)
		{
			throw	new NxpNfcLibException(e.getMessage());
		}
	}

	private ProtocolDetails protocolDetails = null;

	@Override
	public ProtocolDetails getProtocolDetails() {
		// Cached after the first call; ATQA and SAK are never set here.
		if(protocolDetails == null ) {
			protocolDetails = new ProtocolDetails();
			protocolDetails.maxTransceiveLength = nfcV.getMaxTransceiveLength();
			// The response flags and DSFID are values only NfcV provides.
			protocolDetails.nfcVResponseFlags = nfcV.getResponseFlags();
			protocolDetails.historicalBytes = null;
			protocolDetails.dsfid = nfcV.getDsfId();
			protocolDetails.uid = nfcV.getTag().getId();
		}
		return protocolDetails;
	}
}
