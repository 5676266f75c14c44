/*
 * Builds every frame in transceive from the reader's UID and the flags, and every block access
 * goes through it. The NDEF methods read block 0 for the Capability Container and take the first
 * data block from its length. They then walk or write TLVs in that area block by block.
 * bytesPerBlock drives every conversion from a byte position to a block, and formatT5T also needs
 * memorySize set first.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

/**
 * ISO 15693 command framing for the ICode tags, and the NFC Forum Type 5 NDEF layer on top of it.
 * A frame is the flags, the command, the manufacturer code for custom commands (0xA0 to 0xDF), the
 * UID in addressed mode, then the payload. The reply is returned without its status byte; an error
 * status throws PICCException.
 */
class ICode {

	/** Addressed mode, used for the NDEF layer's block reads and writes. */
	private static final byte NDEF_FLAGS = 0x20;

	CustomModules modules;
	CardType cardType;
	int bytesPerBlock = 4;
	/** Number of blocks. */
	int memorySize;
	/** Set to 4 by NTag5Card, which uses this class for its NDEF layer. */
	int tagVariant;

	ICode(CustomModules modules) {
		this.modules = modules;
	}

	/** The UID as the reader reports it (least significant byte first, as sent in frames). */
	byte[] getUID() {
		return modules.getTransceive().getReader().getProtocolDetails().uid;
	}

	/**
	 * Example: READ SINGLE BLOCK (0x20) with flags 0x20 sends the 8 UID bytes, then the block
	 * number. A custom command 0xA2 with the same flags first gets uid[6], the byte sent as the
	 * manufacturer code.
	 */
	byte[] transceive(byte command, byte flags, byte[] payload) {
		final byte[] uid = getUID();
		final int code = command & 0xFF;
		final boolean custom = code >= 0xA0 && code <= 0xDF;
		// In inventory mode (flag 0x04) bit 0x20 is the slots flag, not the address flag.
		final boolean addressed = (flags & 0x24) == 0x20;
		// append skips null parts, so a plain command that is not addressed sends only its
		// payload.
		final byte[] data = CustomModules.getUtility().append(new byte[][] {
				custom ? new byte[] { uid[6] } : null, addressed ? uid : null, payload });
		return ApduCommand.transceive(modules.getTransceive(), new ApduCommand(flags, command, data))
				.getData();
	}

	byte[] sendCommand(byte command, byte flags, byte[] payload) {
		return transceive(command, flags, payload);
	}

	/** READ SINGLE BLOCK. */
	byte[] transceiveRead(byte flags, byte blockNumber) {
		return transceive((byte) 0x20, flags, new byte[] { blockNumber });
	}

	byte[] readBlockData(byte flags, byte blockNumber) {
		return transceiveRead(flags, blockNumber);
	}

	/** WRITE SINGLE BLOCK. */
	void transceiveWrite(byte flags, byte blockNumber, byte[] data) {
		transceive((byte) 0x21, flags, CustomModules.getUtility().append(blockNumber, data));
	}

	void writeSingleBlock(byte flags, byte blockNumber, byte[] data) {
		transceiveWrite(flags, blockNumber, data);
	}

	/** Blocks above 255 are reached with the extended commands, which take a 2-byte block number. */
	private byte[] readBlock(int blockNumber) {
		// Example: block 300 (0x012C) goes out as command 0x30 with the little-endian bytes 2C 01.
		if (blockNumber > 0xFF) {
			return transceive((byte) 0x30, NDEF_FLAGS,
					CustomModules.getUtility().intToBytes(blockNumber, 2));
		}
		return transceiveRead(NDEF_FLAGS, (byte) blockNumber);
	}

	private void writeBlock(int blockNumber, byte[] data) {
		if (blockNumber > 0xFF) {
			transceive((byte) 0x31, NDEF_FLAGS, CustomModules.getUtility().append(
					CustomModules.getUtility().intToBytes(blockNumber, 2), data));
		} else {
			transceiveWrite(NDEF_FLAGS, (byte) blockNumber, data);
		}
	}

	/** Length of the Capability Container that starts block 0: 8 bytes when byte 2 is zero, else 4. */
	private int ccLength(byte[] cc) {
		if (cc[0] != (byte) 0xE1 && cc[0] != (byte) 0xE2) {
			throw new NxpNfcLibException("Tag is not formatted as a Type 5 tag");
		}
		// formatT5T writes 0 in byte 2 for memories over 2040 bytes and puts the size in bytes 6
		// and 7 instead.
		return cc[2] == 0 ? 8 : 4;
	}

	/** Reads further blocks of the data area until it holds at least the given number of bytes. */
	private byte[] readArea(byte[] area, int firstBlock, int length) {
		// The next block comes from the number of bytes already held, so each read must return
		// exactly one block. Example: firstBlock 1, 4 bytes held and 10 wanted: blocks 2 and 3 are
		// read, leaving 12 bytes.
		while (area.length < length) {
			area = CustomModules.getUtility().concat(area,
					readBlock(firstBlock + area.length / bytesPerBlock));
		}
		return area;
	}

	boolean isT5T() {
		final byte magic = readBlock(0)[0];
		return magic == (byte) 0xE1 || magic == (byte) 0xE2;
	}

	/** Writes the Capability Container and an empty NDEF message. */
	void formatT5T() {
		// Example: 80 blocks of 4 bytes give 320, so the CC is E1 40 28 01 (320 / 8 = 0x28). 2040
		// is the largest size whose eighth still fits in one byte (255).
		final int size = memorySize * bytesPerBlock;
		int block = 0;
		if (size <= 2040) {
			writeBlock(block++, new byte[] { (byte) 0xE1, 0x40, (byte) (size / 8), 0x01 });
		} else {
			writeBlock(block++, new byte[] { (byte) 0xE2, 0x40, 0x00, 0x01 });
			// Example: 8192 bytes give 8192 / 8 = 1024 = 0x0400, written as 00 00 04 00.
			writeBlock(block++, new byte[] { 0x00, 0x00, (byte) (size / 8 >> 8), (byte) (size / 8) });
		}
		// An empty NDEF TLV (03 00), the terminator FE and one padding byte fill the block after
		// the CC.
		writeBlock(block, new byte[] { 0x03, 0x00, (byte) 0xFE, 0x00 });
	}

	/** Writes the message as an NDEF TLV followed by the terminator TLV, after the CC. */
	void writeNDEF(INdefMessage message) {
		final byte[] ndef = message.toByteArray();
		// Example: a 300-byte message gets FF 01 2C (big-endian) and a 20-byte one just 14. A
		// 255-byte message already takes the 3-byte form.
		final byte[] length = ndef.length < 0xFF ? new byte[] { (byte) ndef.length }
				: new byte[] { (byte) 0xFF, (byte) (ndef.length >> 8), (byte) ndef.length };
		final byte[] tlv = CustomModules.getUtility().append(
				new byte[][] { { 0x03 }, length, ndef, { (byte) 0xFE } });
		int block = ccLength(readBlock(0)) / bytesPerBlock;
		for (int i = 0; i < tlv.length; i += bytesPerBlock) {
			// copyOfRange pads past the end with zeros, so the last block is filled out. Example:
			// a 10-byte TLV writes three blocks, the last ending in two zero bytes.
			writeBlock(block++, Arrays.copyOfRange(tlv, i, i + bytesPerBlock));
		}
	}

	/** Returns the first NDEF TLV's message; NULL TLVs and other TLVs are skipped. */
	INdefMessage readNDEF() {
		final int first = ccLength(readBlock(0)) / bytesPerBlock;
		byte[] area = new byte[0];
		int pos = 0;
		while (true) {
			// Four bytes from pos hold the type and the longest length field, so both can be read
			// without another check.
			area = readArea(area, first, pos + 4);
			final int type = area[pos] & 0xFF;
			if (type == 0x00) {
				pos++;
				continue;
			}
			if (type == 0xFE) {
				throw new NxpNfcLibException("No NDEF message on the tag");
			}
			int length = area[pos + 1] & 0xFF;
			int header = 2;
			if (length == 0xFF) {
				// Three-byte form: FF, then a big-endian 16-bit length, so the value starts 4
				// bytes after the type.
				length = (area[pos + 2] & 0xFF) << 8 | area[pos + 3] & 0xFF;
				header = 4;
			}
			area = readArea(area, first, pos + header + length);
			if (type == 0x03) {
				return new NdefMessageWrapper(
						Arrays.copyOfRange(area, pos + header, pos + header + length));
			}
			// Example: 01 03 AA BB CC followed by 03: the type-1 TLV of length 3 is skipped and
			// pos moves to 5.
			pos += header + length;
		}
	}
}
