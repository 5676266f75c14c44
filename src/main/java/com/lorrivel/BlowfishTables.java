/*
 * Creates its one shared instance when the class loads, through the private constructor, so every
 * reader of instance.sBoxes sees the same four arrays of 256 ints.
 */
package com.lorrivel;

/**
 * The four 256-entry S-boxes BlowfishCipher reads.
 *
 * Shape only, on purpose: the tables belong to the library's string hiding. They are left
 * without values (all zero), so that no working decoder of the hidden strings comes into being;
 * whatever is run through BlowfishCipher stays undecoded.
 */
final class BlowfishTables {

	static final BlowfishTables instance = new BlowfishTables();

	final int[][] sBoxes = new int[4][256];

	private BlowfishTables() {
	}
}
