/*
 * Single shared session that reads the reader's UID once when initialize first runs, then hands
 * that UID, the CustomModules and their transceive handler to command builders. Later initialize
 * calls keep the first instance, and getInstance returns null until initialize has run.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IApduHandler;

final class ICodeSession {
	
	private CustomModules modules;
	
	private final byte[] uid;
	
	private static ICodeSession instance;
	
	private ICodeSession( CustomModules modules){
		this.modules = modules;
		// The UID is captured once here and never refreshed while the instance lives.
		this.uid = modules.getTransceive().getReader().getProtocolDetails().uid;
	}
	
	final static void initialize(CustomModules modules) {
		if(instance == null) {
			instance = new ICodeSession(modules);
		}
	}
	
	static ICodeSession getInstance() {
		return instance;
	}

	final IApduHandler getApduHandler(){
		return modules.getTransceive();
	}
	final byte[] getUid() {
		return uid;
	}
	public final CustomModules getModules() {
		return modules;
	}


}
