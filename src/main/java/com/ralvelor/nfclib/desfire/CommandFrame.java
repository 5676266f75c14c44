/*
 * Holds one outgoing DESFire command from the time it is built until it is transmitted. The
 * secure-messaging code reads params and rewrites data and payload. transceiveFrame then calls
 * nextFrame until hasMoreFrames is false. params keeps the command set's prefix ahead of the
 * header, so MAC and CRC code skip 5 bytes of it (ISO) or 1 byte (native).
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommandSet;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommunicationType;

import java.util.Arrays;

/**
 * A DESFire command on its way out: command byte, header (MACed, never enciphered), data (enciphered
 * in Enciphered mode) and payload (the MAC). nextFrame cuts it into frames, continuation frames
 * carrying 0xAF.
 */
final class CommandFrame {
	/** Native: cmd‖header. ISO: 90 cmd 00 00 Lc‖header. */
	byte[] params;
	byte[] data;
	byte[] payload;
	final CommandSet commandSet;
	final CommunicationType commType;
	/** The command byte as an unsigned int. */
	final int instruction;
	boolean needsMac;
	boolean forceMac;
	/**
	 * Starts true, so a command with nothing after its command byte is still sent once.
	 */
	boolean hasMoreFrames = true;
	private final byte command;
	private final byte[] header;
	private byte[] pending;

	CommandFrame(byte command, CommunicationType commType, CommandSet commandSet) {
		this(command, null, null, commType, commandSet);
	}

	CommandFrame(byte command, byte[] data, CommunicationType commType, CommandSet commandSet) {
		this(command, null, data, commType, commandSet);
	}

	CommandFrame(byte command, byte[] header, byte[] data, CommunicationType commType, CommandSet commandSet) {
		this.command = command;
		this.header = header == null ? new byte[0] : header;
		this.data = data;
		this.commType = commType;
		this.commandSet = commandSet;
		this.instruction = command & 0xFF;
		this.params = commandSet == CommandSet.ISO
				? CustomModules.getUtility().append(new byte[][] { { (byte) 0x90, command, 0, 0, (byte) this.header.length }, this.header })
				: CustomModules.getUtility().append(command, new byte[][] { this.header });
	}

	byte getHeader() {
		return command;
	}

	/** The next frame of at most frameSize bytes of header, data and MAC. */
	byte[] nextFrame(int frameSize) {
		boolean first = pending == null;
		if (first) {
			// header‖data‖payload is captured on the first call, so data and payload must be final
			// before then.
			pending = CustomModules.getUtility().append(new byte[][] { header, data, payload });
		}
		int overhead = commandSet == CommandSet.ISO ? 6 : 1;
		// ISO frames spend 6 bytes on 90 INS P1 P2 Lc Le, and native frames spend 1 on the command
		// byte; each frame carries at least one byte. For example, 100 bytes with frameSize 64
		// over ISO go out as 58 then 42.
		int size = Math.min(pending.length, Math.max(frameSize - overhead, 1));
		byte[] chunk = Arrays.copyOfRange(pending, 0, size);
		pending = Arrays.copyOfRange(pending, size, pending.length);
		hasMoreFrames = pending.length > 0;
		// Only the first frame carries the command byte; continuation frames carry 0xAF.
		byte ins = first ? command : (byte) 0xAF;
		if (commandSet == CommandSet.ISO) {
			// An empty chunk gets no Lc, and Le 00 always ends the frame.
			return CustomModules.getUtility().append(new byte[][] {
					chunk.length == 0 ? new byte[] { (byte) 0x90, ins, 0, 0 } : new byte[] { (byte) 0x90, ins, 0, 0, (byte) chunk.length },
					chunk, { 0x00 } });
		}
		return CustomModules.getUtility().append(ins, new byte[][] { chunk });
	}
}
