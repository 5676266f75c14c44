package com.ralvelor.nfclib;

import com.ralvelor.nfclib.defaultimpl.Crypto;
import com.ralvelor.nfclib.defaultimpl.NxpLogger;
import com.ralvelor.nfclib.defaultimpl.Utilities;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * CustomModules is used to specify different transceive, crypto and utility modules to NfcLib. 
 * <li>CustomModules' setTransceive() can be used to specify custom transceive module.</li>
 * <li>If user wants to supply crypto functionality, then he can implement crypto methods and use them 
 * by setting crypto using setCrypto().</li>
 * <li>setUtility() can be used to specify a custom utility module.</li>
 *
 */
public class CustomModules {
	
	private IApduHandler transceiver = null;
	private ICrypto crypto = null;
	private ILogger logger = null;
	private ILogger secondLogger = null;
	/**
	 * Static, so setUtility() changes the utility for every CustomModules and LibraryManager
	 * instance.
	 */
	private static IUtility utility = null;
	
	/**
	 * The crypto module takes the utility current at construction. A later setUtility() does not
	 * reach this crypto instance.
	 */
	public CustomModules() {
		logger = new NxpLogger();
		crypto = new Crypto(getUtility());
		secondLogger = new NxpLogger();
	}

	/**
	 * To specify transceive module
	 * 
	 * @param transceive implementation of IApduHandler
	 */
	public void setTransceive(IApduHandler transceive) {
		this.transceiver = transceive;
	}
	
	/**
	 * To specify crypto module
	 * 
	 * @param crypto to set crypto object
	 */
	public void setCrypto(ICrypto crypto) {
		this.crypto = crypto;
	}
	
	/**
	 * To specify utility module
	 * 
	 * @param setutility to set util object
	 */
	public static void setUtility(IUtility setutility) {
		utility = setutility;
	}

	/**
	 * Null until setTransceive() is called.
	 */
	public IApduHandler getTransceive() {
		return transceiver;
	}
	
	public ICrypto getCrypto() {
		return crypto;
	}
	
	public ILogger getLogger() {
		return logger;
	}
	
	/**
	 * Creates the default Utilities on first use when none was set.
	 */
	public static IUtility getUtility() {
		if(utility == null)
			utility = new Utilities();
		return utility;
	}
}
