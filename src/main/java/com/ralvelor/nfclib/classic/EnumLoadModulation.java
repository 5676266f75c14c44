/*
 * Two load modulation settings, low and high, as enum constants.
 */
package com.ralvelor.nfclib.classic;

/**
 * Load modulation strength of a MIFARE Classic EV1 card.
 */
public enum EnumLoadModulation {
	EnumLoadModulationLow, EnumLoadModulationHigh
}
