/*
 * Sends APDU commands through an IReader, connecting it first if needed; the same reader is handed
 * back by getReader.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.IReader;

public class AndroidApduHandler  implements IApduHandler {

	private IReader reader = null;

	public AndroidApduHandler(IReader reader) {
		this.reader = reader;
	}


	@Override
	public byte[] apduExchange(byte[] command) {
		// Connection and timeout setup run only when the reader is not connected, so the timeout
		// is tried once per connect.
		if (!reader.isConnected()) {
			reader.connect();
			// Some readers do not support timeouts; failures are ignored
			try {
				// NfcVReader throws here, and the catch lets the exchange proceed.
				reader.setTimeout(2000L);
			} catch (Throwable ignored) {
			}
		}
		return reader.transceive(command);
	}


	@Override
	public IReader getReader() {
		return reader;
	}

}
