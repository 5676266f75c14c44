/*
 * Provides helpers for building byte arrays, XOR, byte order, little-endian integers, hex text and
 * CRCs. The hex forms go through utils.Utilities.dumpBytes and stringToBytes. The two check
 * methods reuse crc32, crc16 and bytesToInt.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IUtility;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Default utility module. Integers are little-endian and unsigned; hex text comes from
 * utils.Utilities.
 */
public class Utilities implements IUtility {

	@Override
	public byte[] append(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			// Null parts are skipped; with no non-null parts, the result is empty.
			if (part != null) {
				out.write(part, 0, part.length);
			}
		}
		return out.toByteArray();
	}

	@Override
	public byte[] append(byte first, byte[]... parts) {
		// The single byte comes first, then the parts in order.
		return append(new byte[] { first }, append(parts));
	}

	@Override
	public byte[] append(byte first, byte second) {
		return new byte[] { first, second };
	}

	@Override
	public byte[] append(byte first, byte second, byte[] data) {
		return append(new byte[] { first, second }, data);
	}

	@Override
	public byte[] append(byte[] data, byte last) {
		return append(data, new byte[] { last });
	}

	@Override
	public byte[] concat(byte[] first, byte[] second) {
		return append(first, second);
	}

	@Override
	public byte[] xor(byte[] first, byte[] second) {
		// The result has the length of the shorter input; the extra bytes of the longer one are
		// dropped.
		byte[] result = new byte[Math.min(first.length, second.length)];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (first[i] ^ second[i]);
		}
		return result;
	}

	@Override
	public byte[] rotateOneByteLeft(byte[] data) {
		byte[] result = new byte[data.length];
		// Example: 01 02 03 becomes 02 03 01; an empty array throws here.
		System.arraycopy(data, 1, result, 0, data.length - 1);
		result[data.length - 1] = data[0];
		return result;
	}

	@Override
	public byte[] reverseBytes(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = data[data.length - 1 - i];
		}
		return result;
	}

	@Override
	public int bytesToInt(byte[] data) {
		int value = 0;
		for (int i = 0; i < data.length; i++) {
			// Byte i lands at bits 8i, so 34 12 gives 0x1234; four bytes whose last has its top
			// bit set give a negative int.
			value |= (data[i] & 0xFF) << (8 * i);
		}
		return value;
	}

	@Override
	public byte[] intToBytes(int value, int length) {
		byte[] result = new byte[length];
		// Lengths over 4 leave the extra bytes zero, and lengths under 4 drop high bytes. Example:
		// intToBytes(0x1234, 3) gives 34 12 00.
		for (int i = 0; i < length && i < 4; i++) {
			result[i] = (byte) (value >>> (8 * i));
		}
		return result;
	}

	@Override
	public byte[] stringToBytes(String hex) {
		return com.ralvelor.nfclib.utils.Utilities.stringToBytes(hex);
	}

	@Override
	public String byteToHexString(byte[] data) {
		return com.ralvelor.nfclib.utils.Utilities.dumpBytes(data);
	}

	@Override
	public String dumpBytes(byte[] data) {
		return com.ralvelor.nfclib.utils.Utilities.dumpBytes(data);
	}

	/**
	 * Each byte as prefix and two hex digits, the bytes joined by separator.
	 */
	@Override
	public String dumpHex(byte[] data, String prefix, String separator) {
		String hex = com.ralvelor.nfclib.utils.Utilities.dumpBytes(data);
		StringBuilder text = new StringBuilder();
		// Steps through the dumpBytes text two characters, one byte, at a time, and puts separator
		// only between bytes.
		for (int i = 0; i < hex.length(); i += 2) {
			if (i > 0) {
				text.append(separator);
			}
			text.append(prefix).append(hex, i, i + 2);
		}
		return text.toString();
	}

	/**
	 * DESFire CRC32: IEEE polynomial, reflected, preset FFFFFFFF, no final XOR (so the complement
	 * of java.util.zip.CRC32). Sent least significant byte first.
	 */
	@Override
	public int crc32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		// Complementing undoes the final XOR of CRC32; empty data gives FFFFFFFF.
		return ~(int) crc.getValue();
	}

	/**
	 * The last 4 bytes are the CRC32 of the bytes before them.
	 */
	@Override
	public boolean checkCRC32(byte[] dataWithCrc) {
		int length = dataWithCrc.length - 4;
		// Fewer than 4 bytes gives false; the stored CRC is read little-endian.
		return length >= 0 && crc32(Arrays.copyOf(dataWithCrc, length))
				== bytesToInt(Arrays.copyOfRange(dataWithCrc, length, dataWithCrc.length));
	}

	/**
	 * CRC_A of ISO/IEC 14443-3: preset 6363, reflected polynomial 8408. Sent least significant
	 * byte first.
	 */
	@Override
	public int crc16(byte[] data) {
		int crc = 0x6363;
		// Empty data returns the preset 0x6363 untouched.
		for (byte b : data) {
			crc ^= b & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		return crc;
	}

	/**
	 * The last 2 bytes are the CRC_A of the bytes before them.
	 */
	@Override
	public boolean checkCRC16(byte[] dataWithCrc) {
		int length = dataWithCrc.length - 2;
		// Fewer than 2 bytes gives false; the two CRC bytes are read little-endian, low byte
		// first.
		return length >= 0 && crc16(Arrays.copyOf(dataWithCrc, length))
				== bytesToInt(Arrays.copyOfRange(dataWithCrc, length, dataWithCrc.length));
	}
}
