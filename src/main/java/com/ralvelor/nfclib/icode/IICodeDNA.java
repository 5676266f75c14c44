/*
 * Adds operations found only on the DNA on top of every IICodeSLIX2 method. The two authenticate
 * methods take flags, a key object and a key number.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * ICODE DNA tag: the ICODE SLIX2 commands plus configuration blocks, AES authentication (TAM and
 * MAM) and counter protection.
 */
public interface IICodeDNA extends IICodeSLIX2 {

	/**
	 * Takes the first block and the block count as single bytes.
	 */
	byte[] readConfigurationBlock(byte flags, byte blockNumber, byte numberOfBlocks);

	void writeConfigurationBlock(byte flags, byte blockNumber, byte[] data);

	void authenticateTAM(byte flags, IKeyData key, byte keyNumber);

	void authenticateMAM(byte flags, IKeyData key, byte keyNumber);

	void protectEAS();

	byte[] getNXPSystemInformation();

	byte[] protectAfi();

	void enableCounterProtection();

	void disableCounterProtection();
}
