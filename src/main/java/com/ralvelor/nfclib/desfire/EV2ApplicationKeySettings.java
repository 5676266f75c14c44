/*
 * Copies the raw settings bytes both in and out, so outside arrays never alter it.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

/**
 * Application key settings: KeySett1, KeySett2 (key type bits 7..6, ISO file id bit 5, key count),
 * and with key sets KeySett3 and its extra bytes.
 */
class EV2ApplicationKeySettings extends EV1KeySettings {
	private final byte[] bytes;

	EV2ApplicationKeySettings(byte[] bytes) {
		// A null or empty array throws at bytes[0].
		super(bytes[0]);
		this.bytes = bytes.clone();
	}

	static EV2ApplicationKeySettings fromBytes(byte[] bytes) {
		return new EV2ApplicationKeySettings(bytes);
	}

	byte[] toByteArray() {
		return Arrays.copyOf(bytes, bytes.length);
	}

	boolean isIsoFileIdentifierPresent() {
		// A single byte gives false. If byte 1 is 0x25, bit 0x20 is set, so the result is true.
		return bytes.length > 1 && (bytes[1] & 0x20) == 0x20;
	}
}
