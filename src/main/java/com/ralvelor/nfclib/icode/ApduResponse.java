/*
 * Decodes a reply frame: the low bit of its first byte decides error or success. An error reply
 * keeps its second byte as the error code, and a success reply keeps every byte after the first as
 * data. isSuccess re-tests the same bit on the stored status, which ApduCommand.transceive relies
 * on.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;

import java.util.Arrays;

final class ApduResponse {
	private byte status;
	/**
	 * Null for error replies.
	 */
	private byte[] data;
	/**
	 * 0xFF for successful replies, otherwise the reply's second byte.
	 */
	private byte errorCode;
	private ApduCommand command;
	
	ApduResponse(){}
	private ApduResponse(byte status, byte[] data, byte errorCode, ApduCommand command) {
		this.status = status;
		this.data = data;
		this.errorCode = errorCode;
		this.command = command;
	}
	
	final boolean isSuccess() {
		final boolean error = (status & 0x01) == 0x01;
		return !error;
	}
	public final byte getErrorCode() {
		return errorCode;
	}
	public final byte[] getData() {
		return data;
	}	
	
	/**
	 * An empty or null response, or an error reply without its error code, throws
	 * InvalidResponseLengthException.
	 */
	static ApduResponse parse(byte[] response, ApduCommand command) {
		ApduResponse apduResponse;
		if(response == null || response.length == 0)
			throw new InvalidResponseLengthException("");
		
		// Example: a first byte of 0x01 or 0x03 is an error, while 0x00 or 0x02 is a success.
		boolean error = (response[0] & 0x01) == 0x01;
		if(error) {
			if(response.length < 2)
				throw new InvalidResponseLengthException("");
			apduResponse = new ApduResponse(response[0], null, response[1], command);
		}else {
			byte[] data = Arrays.copyOfRange(response, 1, response.length);
			// A one-byte successful reply gives an empty data array, not null.
			apduResponse = new ApduResponse(response[0], data, (byte) 0xFF, command);
		}		
		return apduResponse;
	}

}
