package com.ralvelor.nfclib;

import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * LibraryManager provides an entry point to NfcLib. It holds the custom modules
 * and provides utility functions.
 * 
 */
public class LibraryManager {

	/**
	 * Null when the second constructor is given null. setApduHandler() then throws
	 * NullPointerException.
	 */
	private CustomModules modules = null;
	
	/**
	 * Default LibraryManager constructor that instantiate default custom module for NfcLib.
	 */
	public LibraryManager() {
		modules = new CustomModules();
	}
	
	/**
	 * To set CustomModule defined module to LibraryManager
	 * @param modules CustomModules that has CRYPTO, TRANSCEIVE or UTILITY module
	 */
	public LibraryManager(CustomModules modules) {
		this.modules = modules;
	}
	
	/**
	 * Method to get modules of LibraryManager
	 * 
	 * @return CustomModules
	 */
	public CustomModules getSupportModules() {
		return modules;
	}

	/**
	 * Used to get utility functions
	 */
	public IUtility getUtility(){
		// This is the static shared utility, not one tied to this manager's modules.
		return CustomModules.getUtility();
	}

	public void setApduHandler(IApduHandler handler) {
		modules.setTransceive(handler);
	}

	/**
	 * Gets Tap Linx Version
	 * 
	 * @return Version of TapLinx
	 */
	public static String getTaplinxVersion() {
		// This is a fixed string, not read from any build data.
		return "1.5";
	}
}
