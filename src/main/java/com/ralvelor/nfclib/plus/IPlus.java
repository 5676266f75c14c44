/*
 * Card type for this family, with enums naming its product variant and security level.
 */
package com.ralvelor.nfclib.plus;

/**
 * A MIFARE Plus card.
 */
public interface IPlus {

	/** Product variant, told apart by the historical bytes of the ATS. */
	enum SubType {
		PLUS_S, PLUS_X, PLUS_SE, UNKNOWN
	}

	/** Security level the card is in. */
	enum SecurityLevel {
		SL0, SL3
	}
}
