/*
 * Immutable wrapper around one key settings byte, stored exactly as given.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Key settings byte of a DESFire PICC or application (GetKeySettings, CreateApplication).
 */
class EV1KeySettings {
	final byte settings;

	EV1KeySettings(byte settings) {
		this.settings = settings;
	}
}
