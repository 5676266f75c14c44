/*
 * Adds to the inherited IMFClassic operations an originality check with a given key and an
 * exchange of an empty APDU.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * A MIFARE Plus card in security level 1: MIFARE Classic operations, plus the AES card
 * authentication over ISO 14443-4.
 */
public interface IPlusSL1 extends IPlus, IMFClassic {

	boolean doOriginalityCheck(IKeyData sl1CardAuthenticationKey);

	byte[] sendEmptyApdu();
}
