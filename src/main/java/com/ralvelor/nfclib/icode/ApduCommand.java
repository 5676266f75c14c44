/*
 * Holds one request frame of a flags byte, a command code byte and an optional payload, serializes
 * it with toBytes, and transceive sends those bytes through an IApduHandler. The reply is parsed
 * by ApduResponse.parse, and a reply whose status marks an error becomes a PICCException, so
 * callers only ever receive successful responses.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.interfaces.IApduHandler;

final class ApduCommand {
	private byte flags;
	private byte commandCode;
	/**
	 * May be null; toBytes treats null the same as an empty array.
	 */
	private byte[] payload;
	
	
	ApduCommand(byte flags, byte commandCode, byte[] payload) {
		this.flags = flags;
		this.commandCode = commandCode;
		this.payload = payload;
	}

	/**
	 * A null or empty payload yields just the flags and command code bytes. Otherwise the payload
	 * follows from index 2.
	 */
	final byte[] toBytes() {
		final int payloadLength = (payload == null || payload.length == 0)?0:payload.length;
		final byte[] command = new byte[2 + payloadLength];
		command[0] = this.flags;
		command[1] = this.commandCode;
		if(payload != null && payload.length != 0)
			System.arraycopy(payload, 0, command, 2, payload.length);
		return command;
	}

	/**
	 * Leaves flags and commandCode at 0 and payload null, so toBytes would yield the two bytes 00
	 * 00.
	 */
	ApduCommand() {}
	
	public static ApduResponse transceive(IApduHandler handler, ApduCommand command) {
		// The command is handed to parse so that the response keeps the request that produced it.
		final ApduResponse response = ApduResponse.parse(handler.apduExchange(command.toBytes()), command);
		if(!response.isSuccess()) {
			// String.valueOf on a byte prints it signed, so an error code of 0x81 shows as -127.
			throw new PICCException("Error code is:" + String.valueOf(response.getErrorCode()));
		}
		return response;
	}
}
