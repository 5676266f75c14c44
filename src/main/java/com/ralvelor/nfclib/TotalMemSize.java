/*
 * Names three total memory sizes as plain enum constants.
 */
package com.ralvelor.nfclib;

/**
 * Total memory size of a card.
 */
public enum TotalMemSize {
	OneK, TwoK, FourK
}
