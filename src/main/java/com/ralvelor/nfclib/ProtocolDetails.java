/*
 * Carries tag protocol values in public fields; each reader fills only those its technology has.
 */
package com.ralvelor.nfclib;

/**
 * What the reader knows of the tag's protocol: ISO 14443-A activation data, or NFC-V data.
 */
public class ProtocolDetails {
	public byte[] atqa;
	public short sak;
	public byte[] historicalBytes;
	public byte[] uid;
	public int maxTransceiveLength;
	public byte nfcVResponseFlags;
	public byte dsfid;
}
