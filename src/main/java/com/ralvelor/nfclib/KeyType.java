/*
 * Lists the DES, triple-DES and AES key kinds as plain enum constants.
 */
package com.ralvelor.nfclib;

/**
 * Types of keys.
 */
public enum KeyType {
	DES, THREEDES, TWO_KEY_THREEDES, THREE_KEY_THREEDES, TKTDES, AES128, AES256
}
