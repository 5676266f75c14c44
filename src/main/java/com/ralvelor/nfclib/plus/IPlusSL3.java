/*
 * Security-level-3 card contract, which here declares only the options for how read and write
 * commands protect their data.
 */
package com.ralvelor.nfclib.plus;

/**
 * A MIFARE Plus card in security level 3.
 */
public interface IPlusSL3 extends IPlus {

	/** Read commands: plain or encrypted data, with or without a MAC on command and response. */
	enum ReadMode {
		/**
		 * Each name gives the data encoding, then whether the response is MACed, then whether the
		 * command is; write modes have no command part.
		 */
		Plain_ResponseNonMACed_CommandMACed,
		Plain_ResponseMACed_CommandMACed,
		Plain_ResponseNonMACed_CommandNonMACed,
		Plain_ResponseMACed_CommandNonMACed,
		Encrypted_ResponseNonMACed_CommandMACed,
		Encrypted_ResponseMACed_CommandMACed,
		Encrypted_ResponseNonMACed_CommandNonMACed,
		Encrypted_ResponseMACed_CommandNonMACed
	}

	/** Write commands: plain or encrypted data, with or without a MAC on the response. */
	enum WriteMode {
		Plain_ResponseNonMACed,
		Plain_ResponseMACed,
		Encrypted_ResponseNonMACed,
		Encrypted_ResponseMACed
	}
}
