/*
 * Groups fixed byte sequences; interface fields are implicitly public, static and final.
 */
package com.ralvelor.nfclib.icode;

interface ICodeConstants {
	public final byte[] BYTES_96_C5 = { (byte) 0x96, (byte) 0xC5 };
	public final byte[] BYTES_DA_83 = { (byte) 0xDA, (byte) 0x83};
	public final byte[] BYTES_A7 = { (byte) 0xA7 };
}
