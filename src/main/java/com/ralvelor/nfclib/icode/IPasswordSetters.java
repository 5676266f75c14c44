/*
 * Adds read and write password setters, which ICodeSCommon implements with identifiers 0x01 and
 * 0x02.
 */
package com.ralvelor.nfclib.icode;

interface IPasswordSetters extends ICodeExtension{
	public abstract void setPasswordWrite(byte[] password);
	public abstract void setPasswordRead( byte[] password);
}
