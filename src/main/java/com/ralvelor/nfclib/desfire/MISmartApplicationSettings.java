/*
 * Final fields hold the settings as passed, and the getters return them unchanged.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Delegated application settings: DAM slot number (2 bytes), slot version and quota limit (2 bytes).
 */
class MISmartApplicationSettings {
	private final byte[] damSlotNo;
	private final byte damSlotVersion;
	private final byte[] quotaLimit;

	MISmartApplicationSettings(byte[] damSlotNo, byte damSlotVersion, byte[] quotaLimit) {
		// The arrays are neither copied nor length-checked, so a getter returns the caller's own
		// array at whatever size it had.
		this.damSlotNo = damSlotNo;
		this.damSlotVersion = damSlotVersion;
		this.quotaLimit = quotaLimit;
	}

	byte[] getDamSlotNo() {
		return damSlotNo;
	}

	byte getDamSlotVersion() {
		return damSlotVersion;
	}

	byte[] getQuotaLimit() {
		return quotaLimit;
	}
}
