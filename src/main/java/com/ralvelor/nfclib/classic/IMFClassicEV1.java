package com.ralvelor.nfclib.classic;

/**
 * A MIFARE Classic EV1 card.
 */
public interface IMFClassicEV1 extends IMFClassic {

	/** Checks the originality signature of the card. */
	boolean doOriginalityCheck();

	/** Tag name, from the SAK. */
	String getTagName();

	/** Sets the load modulation strength; sector 0 is authenticated with keyA first. */
	boolean setLoadModulationStrength(byte[] keyA, EnumLoadModulation loadModulation);
}
