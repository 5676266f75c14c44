package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.interfaces.IApduHandler;

final class ApduCommand {
	private byte command;
	private byte param;
	private byte[] payload;
	
	
	ApduCommand(byte command, byte param, byte[] payload) {
		this.command = command;
		this.param = param;
		this.payload = payload;
	}

	/**
	 * A null or empty payload yields just the command and parameter bytes. Otherwise the payload
	 * follows from index 2.
	 */
	final byte[] toBytes() {
		final int payloadLength = (payload == null || payload.length == 0)?0:payload.length;
		final byte[] command = new byte[2 + payloadLength];
		command[0] = this.command;
		command[1] = this.param;
		if(payload != null && payload.length != 0)
			System.arraycopy(payload, 0, command, 2, payload.length);
		return command;
	}

	ApduCommand() {}
	
	/**
	 * Throws PICCException when the status byte has bit 0 set. The message shows the error code as
	 * a signed decimal, so 0xFF appears as -1.
	 */
	public static ApduResponse transceive(IApduHandler handler, ApduCommand command) {
		final ApduResponse response = ApduResponse.parse(handler.apduExchange(command.toBytes()), command);
		if(!response.isSuccess()) {
			throw new PICCException("Error code is:" + String.valueOf(response.getErrorCode()));
		}
		return response;
	}
}
