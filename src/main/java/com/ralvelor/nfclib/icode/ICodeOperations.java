/*
 * Declares only getRandomNumber, the same signature IICodeSLIX2 declares.
 */
package com.ralvelor.nfclib.icode;

/**
 * Operations common to the ICode tags.
 */
interface ICodeOperations {

	byte[] getRandomNumber();
}
