/*
 * Helpers for building byte arrays, hex text, integer conversion and CRCs, reached through
 * CustomModules.getUtility().
 */
package com.ralvelor.nfclib.interfaces;

/**
 * Utility module of NfcLib. Integers are little-endian (least significant byte first).
 */
public interface IUtility {

	/** Joins the parts; null parts are skipped. */
	byte[] append(byte[]... parts);

	byte[] append(byte first, byte[]... parts);

	/**
	 * These overloads put single bytes before or after an array; ICode.transceiveWrite uses
	 * append(byte, byte[]...) to put the block number in front of the data.
	 */
	byte[] append(byte first, byte second);

	byte[] append(byte first, byte second, byte[] data);

	byte[] append(byte[] data, byte last);

	byte[] concat(byte[] first, byte[] second);

	byte[] xor(byte[] first, byte[] second);

	byte[] rotateOneByteLeft(byte[] data);

	/** Returns a new array holding the bytes in reverse order. */
	byte[] reverseBytes(byte[] data);

	int bytesToInt(byte[] data);

	/**
	 * Example: intToBytes(300, 2) gives {0x2C, 0x01}.
	 */
	byte[] intToBytes(int value, int length);

	byte[] stringToBytes(String hex);

	String byteToHexString(byte[] data);

	String dumpBytes(byte[] data);

	String dumpHex(byte[] data, String prefix, String separator);

	int crc32(byte[] data);

	int crc16(byte[] data);

	boolean checkCRC32(byte[] dataWithCrc);

	boolean checkCRC16(byte[] dataWithCrc);
}
