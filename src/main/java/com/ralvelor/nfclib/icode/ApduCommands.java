package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;

final class ApduCommands {
	/**
	 * The frame is the command, then 0x35 as the parameter, then withUid's output followed by
	 * defaultPayload. It requires ICodeSession to have been initialized.
	 */
	public static ApduCommand buildCommand(ICodeSession session,
			byte command, byte[] defaultPayload){
		final byte uid[] = session.getUid();
		final byte[] dataToSend = CustomModules.getUtility().append(new byte[][] {
				ICodeUtility.withUid(command, uid), defaultPayload });
		ApduCommand apduCommand = new ApduCommand(command,
				(byte) 0x35, dataToSend);
		return apduCommand;
	}

}
