/*
 * Marker interface extending ICodeOperations with no methods of its own.
 */
package com.ralvelor.nfclib.icode;

interface ICodeExtension extends ICodeOperations {

}
