/*
 * Builds the expected eight-byte GET_VERSION answers of NTAG products as static arrays. version()
 * fixes the header, vendor, product-type and protocol bytes and takes the other four bytes as
 * arguments. The fields are plain mutable arrays, and two pairs of them share one array. Nothing
 * here sends a command or compares an answer.
 */
package com.ralvelor.nfclib;

/**
 * GET_VERSION (60h) answers of the NTAG family, from the public product data sheets: fixed header
 * 00h, vendor 04h (NXP), product type 04h (NTAG), subtype, major and minor product version,
 * storage size, protocol type 03h (ISO/IEC 14443-3).
 */
final class NTagVersions {

	private NTagVersions() {
	}

	/**
	 * Example: version(0x02, 0x01, 0x00, 0x0F) gives 00 04 04 02 01 00 0F 03; each int argument is
	 * cut to its low byte.
	 */
	private static byte[] version(int subtype, int major, int minor, int storage) {
		return new byte[] { 0x00, 0x04, 0x04, (byte) subtype, (byte) major, (byte) minor, (byte) storage, 0x03 };
	}

	/** NTAG210 and NTAG212: subtype 01h (17 pF). */
	static byte[] ntag210 = version(0x01, 0x01, 0x00, 0x0B);
	static byte[] ntag212 = version(0x01, 0x01, 0x00, 0x0E);
	/** NTAG213, NTAG215, NTAG216: subtype 02h (50 pF). */
	static byte[] ntag213 = version(0x02, 0x01, 0x00, 0x0F);
	static byte[] ntag215 = version(0x02, 0x01, 0x00, 0x11);
	static byte[] ntag216 = version(0x02, 0x01, 0x00, 0x13);
	/** NTAG213F and NTAG216F: subtype 04h (50 pF, field detection). */
	static byte[] ntag213f = version(0x04, 0x01, 0x00, 0x0F);
	/**
	 * ntag216fB refers to this very array, so a change made through either field shows through
	 * both.
	 */
	static byte[] ntag216fA = version(0x04, 0x01, 0x00, 0x13);
	/** The data sheet gives NTAG216F one answer, so both fields hold it. */
	static byte[] ntag216fB = ntag216fA;
	/** NTAG I2C 1k and 2k: subtype 05h, major 02h. */
	static byte[] ntagI2c1kA = version(0x05, 0x02, 0x00, 0x13);
	static byte[] ntagI2c1kB = version(0x05, 0x02, 0x01, 0x13);
	static byte[] ntagI2c2k = version(0x05, 0x02, 0x01, 0x15);
	/** NTAG I2C plus 1k and 2k: minor version 02h. */
	static byte[] ntagI2cPlus1k = version(0x05, 0x02, 0x02, 0x13);
	static byte[] ntagI2cPlus2k = version(0x05, 0x02, 0x02, 0x15);
	/** NTAG 210u (major 02h), compared without the protocol byte: 17 pF and 50 pF. */
	static byte[] ntag210uRefA = version(0x01, 0x02, 0x00, 0x0B);
	static byte[] ntag210uRefB = version(0x02, 0x02, 0x00, 0x0B);
	/** The data sheet gives NTAG 210u no further answers, so these repeat the two above. */
	static byte[] ntag210uRefC = ntag210uRefA;
	/**
	 * Like ntag210uRefC, this field shares its array with the field it names.
	 */
	static byte[] ntag210uRefD = ntag210uRefB;
	/** NTAG 213 TT: major 03h. */
	static byte[] ntag213TagTamper = version(0x02, 0x03, 0x00, 0x0F);
}
