/*
 * Abstract base that keeps the CustomModules it is given and supplies two commands, each sent
 * through the inherited sendCommand with protocol parameter 0x20 and an empty payload.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;

abstract class ICodeBase extends ICode implements ICodeOperations {

	/**
	 * 
	 * @param modules Custom Modules
	 */
	public ICodeBase(CustomModules modules) {
		super( modules);
		// Subclasses log through this inherited field.
		this.modules = modules;
	}

	@Override
	public byte[] getRandomNumber() {
		final byte commandId = (byte) 0xB2;
		final byte defaultPayload[] = new byte[0];
		return sendCommand(commandId, (byte) 0x20, defaultPayload);
	}

	public byte[] passwordProtectEas() {
		return sendCommand((byte) 0xA6, (byte) 0x20, new byte[0]);
	}
}
