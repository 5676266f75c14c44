/*
 * Converts between byte arrays and upper-case hex text.
 */
package com.ralvelor.nfclib.utils;

/**
 * Static helpers of NfcLib. The IUtility module (defaultimpl.Utilities) uses these for the same
 * operations.
 */
public final class Utilities {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Utilities() {
	}

	/**
	 * Upper-case hex text without separators; an empty string for null.
	 */
	public static String dumpBytes(byte[] data) {
		if (data == null) {
			return "";
		}
		char[] text = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The shift sign-extends negative bytes, so the mask is needed: 0xAB gives HEX[0xA]
			// then HEX[0xB], "AB".
			text[2 * i] = HEX[(data[i] >> 4) & 0x0F];
			text[2 * i + 1] = HEX[data[i] & 0x0F];
		}
		return new String(text);
	}

	/**
	 * Hex text (two digits a byte, either case) to bytes; "" gives an empty array.
	 */
	public static byte[] stringToBytes(String hex) {
		// An odd length drops the last digit, null throws, and a non-hex pair throws
		// NumberFormatException; "0aFF" gives 0x0A, 0xFF.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
