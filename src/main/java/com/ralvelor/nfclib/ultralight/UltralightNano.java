/*
 * Identifies a small NFC tag from its GET_VERSION reply and provides signature commands for it.
 * The constructor sends the version command, closes the reader if it is still connected, then
 * compares the reply with four stored version arrays to set the card type, page ranges and memory
 * sizes, and throws if none match. The originality checks take a key or build a default one, read
 * the tag's signature and UID, and pass all three to an ECDSA verifier. Signature writes and locks
 * send raw command frames through the transceive module.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * The Class UltralightNano implements IUltralightNano.
 */
public class UltralightNano extends Ultralight implements IUltralightNano {

	/**
	 * Bytes carried by each 0xA9 signature-write frame.
	 */
	private static final int DATA_LENGTH = 4;
	/**
	 * Expected key size in bytes; the String overload compares it with half the hex length, so a
	 * 66-character hex key passes.
	 */
	private static int KEY_LENGTH = 33;
	/**
	 * The four version arrays differ only at index 3 and index 4; the constructor sorts them into
	 * two layouts by index 4 (0x02 or 0x03).
	 */
	private static final byte[] versionBytes40_17pf = { 0x00, 0x04, 0x03, 0x01,0x02, 0x00, 0x0B, 0x03 };
	private static final byte[] versionBytes40_50pf = { 0x00, 0x04, 0x03, 0x02,0x02, 0x00, 0x0B, 0x03 };
	private static final byte[] versionBytes48_17pf = { 0x00, 0x04, 0x03, 0x01,0x03, 0x00, 0x0B, 0x03 };
	private static final byte[] versionBytes48_50pf = { 0x00, 0x04, 0x03, 0x02,0x03, 0x00, 0x0B, 0x03 };

	private int reserved = 0;

    static { 
        // Static initializers run in textual order, so this assignment runs before the declaration
        // further down, which has no initializer and leaves the array in place.
        encodedKeyTable = new byte[]{21, 56, -32, 5, 13, 2, 15, 42, -35, 6, 2, 17, 3, 62, 7, 13, -42, 11, 9, 13, 8, 3,
                61, -33, 9, 12, 8, 2, 62, -45, 16, 3, 16, 7, 12, 57, -38, 3, 7, 16, 2, 54, 15, -45, 64, -46, 2, 5, 63,
                -45, 52, -37, 2, 54, -31, 52, 3, 17, 4, -31, 2, 12, -5, 25, 7, 6};
    };
    
    private static int charBase;
    static {
    	charBase = 292212545;
    };
    
    private static int signatureBaseOffset;
    static {
    	signatureBaseOffset = 45;
    };
    
	private static byte[] encodedKeyTable;
	private static int indexBias;

	static {
		indexBias = -431570187;
	};
	
	/**
	 * Instantiates a new UltralightNano object.
	 * 
	 * @param customModules
	 *            the customModules
	 */
	UltralightNano(CustomModules customModules) {
		super(customModules);
		if (customModules == null) {
			throw new UsageException("customModule is null!");
		} else {
			this.customModules = customModules;
		}
		// The version must be read while the reader is still connected; the reply must equal one
		// of the stored arrays byte for byte.
		byte[] responseData = getVersion();

		if (getReader().isConnected()) {
			getReader().close();
		}

		if (Arrays.equals(responseData, versionBytes40_17pf)
				|| Arrays.equals(responseData, versionBytes40_50pf)) {
			cardType = CardType.UltralightNano_40;
			// Pages 0..13 give 14 four-byte pages, so 56 bytes in total; user pages 4..13 give 10
			// pages, so 40 bytes.
			firstPage = 0;
			lastPage = 13;
			writeStartPage = 2;
			writeEndPage = 13;
			userStartPage = 4;
			userEndPage = 13;
			totalMemorySize = 56;
			userMemorySize = 40;
			if(responseData[4]==0x02) {
				tagName = "MF0UN00";
			}
		} else if(Arrays.equals(responseData, versionBytes48_17pf)
				|| Arrays.equals(responseData, versionBytes48_50pf)){
			cardType = CardType.UltralightNano_48;
			// Pages 0..15 give 16 pages, so 64 bytes; user pages 4..15 give 12 pages, so 48 bytes.
			firstPage = 0;
			lastPage = 15;
			writeStartPage = 2;
			writeEndPage = 15;
			userStartPage = 4;
			userEndPage = 15;
			totalMemorySize = 64;
			userMemorySize = 48;
			if(responseData[4]==0x03) {
				tagName = "MF0UN10";
			} 
		} else {
			throw new NxpNfcLibException("Unknown UltraLight Nano Tag Type");
		}
	}
	
	@Override
	public boolean doOriginalityCheck() {
		StringBuilder s = new StringBuilder();

		// Decodes the string held in encodedKeyTable
		int lengthBytes = signatureBaseOffset - 46;
		
		boolean predicate = lengthBytes == -1;
		if (predicate) {
			// With the offset at 45, lengthBytes starts at 45 - 46 = -1 and the table index works
			// out to 0, so the string length comes from the first table entry plus the offset.
			lengthBytes = (byte)(encodedKeyTable[indexBias + 431570187] + signatureBaseOffset);
		}

		if (lengthBytes > 0) {
			// Here the index is lengthBytes - 2 + 1, so the loop reads entries lengthBytes-1 down
			// to 1; entry 0 serves only as the length.
			int index = 431570187 + lengthBytes - 2 + indexBias + (predicate ? 1 : 0);
			
			// The first character comes from charBase, and each later one is the previous
			// character plus a delta taken from the table.
			char value = (char)(charBase - 292212497);
			s.append(value);

			for (int i = 1; i < lengthBytes; i++) {
				// The sum is cut to a signed byte before the XOR, and adding it to a char wraps
				// modulo 65536.
				value += (byte) (encodedKeyTable[index--] + 118) ^ 0x78;
				s.append(value);
			}
		}
		
		return doOriginalityCheck(s.toString().intern());
	}

	@Override
	public boolean doOriginalityCheck(String key) {

		// Integer division lets a 67-character string pass as well; a null key throws a
		// NullPointerException before the log call.
		if (KEY_LENGTH != key.length() / 2) {
			throw new UsageException("Key length Should be 33 bytes");
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"Ultralight NANO", "doOriginalityCheck...");
		boolean isVerified = false;

		String result = "Tag does not support Read Signature command";

		// Only an NxpNfcLibException from the read or the verify is caught, which leaves
		// isVerified false; other runtime exceptions propagate.
		try {
			byte[] signature = readSignature();
		
			byte[] cardUid = getUID();
			isVerified = customModules.getCrypto().getECDSASecp128CryptoGram()
					.verifySignature(key, signature, cardUid);
			
			if (false == isVerified) {
				result = "Signature can't verified";
			} else {
				result = "signature verified with NXP Public key";
			}
			
		} catch (NxpNfcLibException e) {
			// signature could not be read; the check fails
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight NANO",
				"doOriginalityCheck RESULT: verified" + result);
		return isVerified;
		
	}

	@Override
	public byte[] readSignature() {
		// Sends the two-byte frame 0x3C 0x00 and returns the reply unchanged.
		return customModules.getTransceive().apduExchange(
				CustomModules.getUtility().append((byte) 0x3C, (byte) 0x00));
	}

	@Override
	public void writeSignature(byte[] data) {
		
		int noOfWrites = 0;
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight NANO",
				"write PARAMETERS: signature: " + CustomModules.getUtility().dumpBytes(data));
		if (data == null || data.length != 32) {
			throw new UsageException("Data length Should be 4 bytes");
		}
		// the 32-byte signature is written in 8 blocks of 4 bytes
		for (noOfWrites = 0; noOfWrites < 8; noOfWrites++) {
			
			// For example, noOfWrites 3 sends A9 03 followed by data bytes 12..15. Each reply is
			// ignored, and the success line is logged after every exchange.
			byte block = (byte) noOfWrites;
			int startPostion = noOfWrites * 4;
			byte[] dataToWrite = Arrays.copyOfRange(data, startPostion, startPostion
					+ DATA_LENGTH);

			byte[] command = CustomModules.getUtility().append(new byte[][] { 
					new byte[] { (byte) 0xA9, block }, dataToWrite });
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight NANO",
					CustomModules.getUtility().dumpBytes(command));
			customModules.getTransceive().apduExchange(command);

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight NANO",
					"write RESULT: SUCCESS ");

		}

	}

	@Override
	public void lockSignature(LockSignatureType type) {
		
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight NANO",
				"write PARAMETERS: signature: " + type);
		
		// A null type reaches this line, because string concatenation accepts null, and then
		// throws when code is read.
		byte[] command = CustomModules.getUtility().append((byte) 0xAC, type.code);
		customModules.getTransceive().apduExchange(command);

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight NANO",
				"write RESULT: SUCCESS ");
		
	}

	@Override
	public byte[] getVersion() {
		return customModules.getTransceive().apduExchange(new byte[] { 0x60 });
	}

	@Override
	public boolean doOriginalityCheck(byte[] key) {
		
		// Hex encoding with no separators turns 33 bytes into 66 characters, which satisfies the
		// String overload's check.
		if (KEY_LENGTH != key.length) {
			throw new UsageException("Key length Should be 33 bytes");
		}
		
		return doOriginalityCheck(CustomModules.getUtility().dumpHex(key, "", ""));
	}

	/**
	 * Returns the stored array itself, so changes to it also change what the constructor matches.
	 */
	public static byte[] getUltralightNanoVersion_40_17pf() {
		return versionBytes40_17pf;
	}

	public static byte[] getUltralightNanoVersion_48_17pf() {
		return versionBytes48_17pf;
	}

	public static byte[] getUltralightNanoVersion_40_50pf() {
		return versionBytes40_50pf;
	}

	public static byte[] getUltralightNanoVersion_48_50pf() {
		return versionBytes48_50pf;
	}

	/**
	 * Each code is sent as the second byte of the 0xAC lock frame.
	 */
	public enum LockSignatureType {
		Unlock((byte) 0),
		Lock((byte) 1),
		Permanentlylock((byte) 2);

		byte code;

		LockSignatureType(byte code) {
			this.code = code;
		}
	}

}
