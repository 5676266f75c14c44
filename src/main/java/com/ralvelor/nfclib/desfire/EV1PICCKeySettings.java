/*
 * Adds no state. It only types the byte as PICC-level settings.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Key settings of the PICC master key.
 */
class EV1PICCKeySettings extends EV1KeySettings {
	EV1PICCKeySettings(byte settings) {
		super(settings);
	}
}
