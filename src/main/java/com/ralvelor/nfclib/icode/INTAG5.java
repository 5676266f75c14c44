/*
 * Declares the public operations of this card type, combining ICard, NDEF and Type 5 NDEF support
 * with block, extended block, configuration, SRAM, I2C, EAS, AFI, DSFID, password, signature and
 * authentication commands. Every method except getReader takes an addressedMode byte first. The
 * extended variants take block numbers and counts as byte arrays instead of single bytes.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefOperations;
import com.ralvelor.nfclib.ndef.IType5NdefSupport;

public interface INTAG5 extends ICard, INdefOperations,
		IType5NdefSupport {

	/**
	 * The public and abstract modifiers on these members are redundant, since interface methods
	 * without a body are already both.
	 */
	public abstract IReader getReader();

	public abstract void authenticateTAM(byte addressedMode, IKeyData keyData,
			byte keyNo);

	public abstract byte[] readSignature(byte addressedMode);

	public abstract void authenticateMAM(byte addressedMode, IKeyData keyData,
			byte keyNo);

	public abstract byte[] getRandomNumberWithUidZero(byte addressedMode);

	public abstract byte[] writeSRAM(byte addressedMode, byte startAddress,
			byte numberOfBlocks, byte[] exchangeData);

	public abstract byte[] readBuffer(byte addressedMode, IKeyData keyData);

	public abstract byte[] readSRAM(byte addressedMode, byte startAddress,
			byte numberOfBlocks);

	public abstract byte[] readConfiguration(byte addressedMode,
			byte configPage, byte numberOfBlocks);

	public abstract void writeConfiguration(byte addressedMode,
			byte configPage, byte[] configData);

	public abstract void pickRamdomId(byte addressedMode);

	public abstract void destroy(byte addressedMode, byte[] password);

	public abstract void enablePrivacy(byte addressedMode, byte[] password);

	public abstract void lockBlock(byte addressedMode, byte blockNumber);

	public abstract byte[] readSingleBlock(byte addressedMode, byte blockNumber);

	public abstract void writeSingleBlock(byte addressedMode,
			byte blockNumber, byte[] blockdata);

	public abstract byte[] readMultipleBlocks(byte addressedMode,
			byte blockNumber, byte numberOfBlocks);

	public abstract void writeMultipleBlock(byte addressedMode,
			byte blockNumber, byte[] blockData);

	public abstract void lockAFI(byte addressedMode);

	public abstract void writeAFI(byte addressedMode, byte AFIValue);

	/**
	 * Declared without abstract, yet it is implicitly abstract just like its neighbours.
	 */
	public void lockDSFID(byte addressedMode);

	public abstract void writeDSFID(byte addressedMode, byte DSFIDValue);

	public abstract byte[] getSystemInfo(byte addressedMode);

	public abstract byte[] getMultipleBlockSecurityStatus(
			byte addressedMode, byte firstBlockNumber, byte numberOfBlocks);

	public abstract byte[] getNXPSystemInfo(byte addressedMode);

	public abstract void resetEAS(byte addressedMode);

	public abstract void setEAS(byte addressedMode);

	public abstract void lockEAS(byte addressedMode);

	/**
	 * Takes the same mask length and mask arguments as ICodeLCommon.easAlarm and likewise returns
	 * bytes.
	 */
	public abstract byte[] setEASAlarm(byte addressedMode, byte easIdMaskLength,
			byte[] easIdMask);

	public abstract byte[] getLockPageProtectionPage(byte addressedMode,
			byte protocolParameters);

	public abstract byte[] getSystemInfoExtended(byte addressedMode,
			byte[] protocolParameter);

	public abstract byte[] readMultiBlocksExtended(byte addressedMode,
			byte[] firstBlockNumber, byte[] numberOfBlocks);

	public abstract byte[] getExtendedMultipleBlockSecurityStatus(
			byte addressedMode, byte[] firstBlockNumber, byte[] numberOfBlocks);

	public abstract void writeSingleBlockExtended(byte addressedMode,
			byte[] blockNumber, byte[] data);

	public abstract void lockBlockExtended(byte addressedMode, byte[] blockNumber);

	public abstract byte[] readSingleBlockExtended(byte addressedMode,
			byte[] blockNumber);

	public abstract byte[] fastReadMultiBlockExtended(byte addressedMode,
			byte[] firstBlockNumber, byte[] numberOfBlocks);

	public abstract byte[] getRandomNumber(byte addressedMode);

	/**
	 * Unlike ICodeSCommon's method of the same name, this takes an addressedMode and byte
	 * arguments.
	 */
	public abstract byte[] getMultipleBlockProtectionStatus(
			byte addressedMode, byte firstBlockNumber, byte numberOfBlocks);

	public abstract void protectPage(byte addressedMode, byte pageAddress,
			byte protectionStatus);

	/**
	 * Returns void here, whereas ICodeSCommon.lockPageProtectionCondition returns the response
	 * bytes.
	 */
	public abstract void lockPageProtectionCondition(byte addressedMode,
			byte pageAddress);

	public abstract void setPasswordProtectEASAFI(byte addressedMode);

	public abstract void enable64BitPasswordProtection(byte addressedMode);

	/**
	 * setPassword, writePassword and lockPassword take the password identifier as a parameter
	 * instead of having one method for each identifier.
	 */
	public void setPassword(byte addressedMode, byte passwordId,
			byte[] password);

	public void writePassword(byte addressedMode, byte passwordId,
			byte[] password);

	public void lockPassword(byte addressedMode, byte passwordId);

	public abstract void challenge(byte addressedMode, byte keyNo);

	public abstract byte[] fastReadMultiBlocks(byte addressedMode,
			byte firstBlockNumber, byte numberOfBlocks);

	/**
	 * Returns void, whereas ICodeLCommon.writeEASId returns the response bytes.
	 */
	public abstract void writeEASId(byte addressedMode, byte[] easData);

	public abstract byte[] readI2C(byte addressedMode, byte startAdd,
			byte numberOfBytes);

	/**
	 * The byte count is passed separately from dataToWrite.
	 */
	public abstract void writeI2C(byte addressedMode, byte startAdd,
			byte numberOfBytes, byte[] dataToWrite);

}
