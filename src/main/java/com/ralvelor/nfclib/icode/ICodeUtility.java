/*
 * Both methods give the same result for the same flags and UID.
 */
package com.ralvelor.nfclib.icode;

/**
 * Helpers for building ISO 15693 frames.
 */
final class ICodeUtility {

	private ICodeUtility() {
	}

	/**
	 * The UID goes into a frame only in addressed mode (flag 0x20); otherwise nothing is added.
	 */
	static byte[] uidForFlags(byte flags, byte[] uid) {
		// Only bit 0x20 is tested: flags 0x22 give the UID back, 0x02 an empty array.
		return (flags & 0x20) != 0 ? uid : new byte[0];
	}

	static byte[] withUid(byte flags, byte[] uid) {
		return uidForFlags(flags, uid);
	}
}
