package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;

final class ApduCommands {
	/**
	 * The frame is the flags, then 0x35 as the command code, then withUid's output followed by
	 * defaultPayload. It requires ICodeSession to have been initialized.
	 */
	public static ApduCommand buildCommand(ICodeSession session,
			byte flags, byte[] defaultPayload){
		final byte uid[] = session.getUid();
		final byte[] dataToSend = CustomModules.getUtility().append(new byte[][] {
				ICodeUtility.withUid(flags, uid), defaultPayload });
		return new ApduCommand(flags,
				(byte) 0x35, dataToSend);
	}

}
