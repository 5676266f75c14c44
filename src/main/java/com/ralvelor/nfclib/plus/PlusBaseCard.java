/*
 * Holds the activation flag shared by subclasses and routes sendCommand straight to the inherited
 * authenticate, passing the key, key block number and PCD capabilities unchanged.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * Base of the MIFARE Plus cards that also speak ISO 14443-4: the secure messaging of AbstractPlus,
 * and whether the ISO 14443-4 link has been activated.
 */
abstract class PlusBaseCard extends AbstractPlus {

	boolean activated;

	PlusBaseCard(CustomModules modules) {
		super(modules);
	}

	/** AES authentication (first authenticate) with the key at the given key address. */
	void sendCommand(IKeyData keyData, int keyBlockNo, byte[] pcdCap2) {
		authenticate(keyData, keyBlockNo, pcdCap2);
	}
}
