/*
 * Mutable holder. Callers set the package-visible fields directly, and nothing here checks or
 * serialises them.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * SetConfiguration data of EV2 options; option 6 carries two parameters and a CMAC under keyData.
 */
class EV2PICCConfigurationSettings extends EV1PICCConfigurationSettings {
	byte option;
	byte[] firstParameter;
	byte[] secondParameter;
	IKeyData keyData;
	KeyType keyType;
}
