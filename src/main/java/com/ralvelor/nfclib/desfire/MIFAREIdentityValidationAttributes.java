/*
 * Holds three byte arrays and renders them as a JSON object string for a validation request.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.utils.Utilities;

/**
 * The transaction-MAC values a card gives (UID, transaction MAC counter TMC, transaction MAC
 * value TMV), sent to the validation server as a JSON body.
 */
public class MIFAREIdentityValidationAttributes {

	private final byte[] uid;
	private final byte[] tmc;
	private final byte[] tmv;

	public MIFAREIdentityValidationAttributes(byte[] uid, byte[] tmc, byte[] tmv) {
		// The arrays are stored by reference, so later changes made by the caller appear in
		// toString.
		this.uid = uid;
		this.tmc = tmc;
		this.tmv = tmv;
	}

	/**
	 * The JSON request body, values as hex: {"uid":"…","tmc":"…","tmv":"…"}.
	 */
	@Override
	public String toString() {
		// Built by string concatenation, with the dumpBytes output inserted without escaping.
		return "{\"uid\":\"" + Utilities.dumpBytes(uid) + "\",\"tmc\":\"" + Utilities.dumpBytes(tmc)
				+ "\",\"tmv\":\"" + Utilities.dumpBytes(tmv) + "\"}";
	}
}
