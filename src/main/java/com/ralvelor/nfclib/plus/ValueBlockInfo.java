/*
 * Immutable pair of a value block's integer value and its address byte, set once in the
 * constructor and only read back.
 */
package com.ralvelor.nfclib.plus;

/**
 * Contents of a value block: the value and the address byte.
 */
public class ValueBlockInfo {

	private final int dataValue;
	private final byte addressByte;

	public ValueBlockInfo(int dataValue, byte addressByte) {
		this.dataValue = dataValue;
		this.addressByte = addressByte;
	}

	public int getDataValue() {
		return dataValue;
	}

	public byte getAddressByte() {
		return addressByte;
	}
}
