/*
 * apduExchange sends raw bytes and returns the answer; getReader exposes the underlying
 * connection.
 */
package com.ralvelor.nfclib.interfaces;

/**
 * Transceive module of NfcLib.
 */
public interface IApduHandler {

	byte[] apduExchange(byte[] command);

	IReader getReader();
}
