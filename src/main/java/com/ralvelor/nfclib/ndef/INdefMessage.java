/*
 * NdefMessageWrapper implements it, and ICode wraps the bytes from toByteArray in an NDEF TLV.
 */
package com.ralvelor.nfclib.ndef;

/**
 * An NDEF message as raw bytes.
 */
public interface INdefMessage {

	byte[] toByteArray();
}
