/*
 * Wraps one Android MifareClassic and passes sector, block and value commands straight to it.
 * IOException and failed authentication become NxpNfcLibException. The MifareClassic, its NfcA and
 * the tag ID sit in static fields that each new instance overwrites, while reader, type and size
 * stay per instance. After a second card is made, the first card's block commands, getUID and
 * getATQA reach the second tag, but its getReader and getCardDetails still reach the first tag.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;
import java.util.Arrays;

/**
 * MIFARE Classic card over Android's MifareClassic. The caller connects (getReader().connect());
 * authentication, reads and writes do not connect by themselves.
 */
public class MFClassic implements IMFClassic {

	/**
	 * Static, as getClassicEV1 sets them: a new instance redirects every earlier one to its tag.
	 */
	static NfcA nfcaTech;
	static byte[] id;
	static MifareClassic mfClassic;

	/** MifareClassic.TYPE_* and the size in bytes (MifareClassic.SIZE_*). */
	int type;
	/**
	 * size is in bytes, and it is what getTotalMemory and CardDetails.totalMemory report.
	 */
	int size;

	/**
	 * Built on this instance's own MifareClassic, so personalizedUid and getCardDetails are not
	 * redirected by later instances.
	 */
	private final IReader reader;

	public MFClassic(MifareClassic mifareClassic) {
		mfClassic = mifareClassic;
		nfcaTech = NfcA.get(mifareClassic.getTag());
		id = mifareClassic.getTag().getId();
		type = mifareClassic.getType();
		size = mifareClassic.getSize();
		reader = new MifareClassicReader(mifareClassic);
	}

	/** True when the tag offers the MifareClassic technology. */
	public static boolean isClassic(Tag tag) {
		return Arrays.asList(tag.getTechList()).contains(MifareClassic.class.getName());
	}

	/**
	 * @return the card, or null if the tag is no MifareClassic or no activity is registered.
	 */
	public static IMFClassic get(Tag tag) {
		// Returns before MifareClassic.get, so an unregistered caller leaves the static fields
		// untouched.
		if (!NxpNfcLib.getInstance().isActivityRegistered()) {
			return null;
		}
		MifareClassic classic = MifareClassic.get(tag);
		// MifareClassic.get gives null for a tag without that technology; every non-null result
		// overwrites the static fields.
		return classic == null ? null : new MFClassic(classic);
	}

	@Override
	public boolean isFNUID(byte[] uid) {
		// Example: UID 3F 12 34 56 has low nibble F in byte 0, so it counts; a 7-byte UID never
		// counts.
		return uid.length == 4 && (uid[0] & 0x0F) == 0x0F;
	}

	@Override
	public boolean isRandomUID(byte[] uid) {
		// Only a 4-byte UID whose first byte is exactly 08 counts.
		return uid.length == 4 && uid[0] == 0x08;
	}

	@Override
	public int getSectorCount() {
		return mfClassic.getSectorCount();
	}

	@Override
	public int getBlockCount() {
		return mfClassic.getBlockCount();
	}

	@Override
	public int getBlockCountInSector(int sectorIndex) {
		return mfClassic.getBlockCountInSector(sectorIndex);
	}

	@Override
	public int blockToSector(int blockIndex) {
		return mfClassic.blockToSector(blockIndex);
	}

	@Override
	public int sectorToBlock(int sectorIndex) {
		return mfClassic.sectorToBlock(sectorIndex);
	}

	@Override
	public void authenticateSectorWithKeyA(int sectorIndex, byte[] key) {
		try {
			// A false return means the card refused the key, and an IOException means the exchange
			// itself failed; both surface as NxpNfcLibException.
			if (!mfClassic.authenticateSectorWithKeyA(sectorIndex, key)) {
				throw new NxpNfcLibException("Authentication of sector " + sectorIndex + " with key A failed");
			}
		} catch (IOException e) {
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public void authenticateSectorWithKeyB(int sectorIndex, byte[] key) {
		try {
			if (!mfClassic.authenticateSectorWithKeyB(sectorIndex, key)) {
				throw new NxpNfcLibException("Authentication of sector " + sectorIndex + " with key B failed");
			}
		} catch (IOException e) {
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public byte[] readBlock(int blockIndex) {
		try {
			return mfClassic.readBlock(blockIndex);
		} catch (IOException e) {
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public void writeBlock(int blockIndex, byte[] data) {
		try {
			mfClassic.writeBlock(blockIndex, data);
		} catch (IOException e) {
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public void increment(int blockIndex, int value) {
		try {
			// The result stays in the card's transfer buffer until transfer writes it to a block.
			mfClassic.increment(blockIndex, value);
		} catch (IOException e) {
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public void decrement(int blockIndex, int value) {
		try {
			mfClassic.decrement(blockIndex, value);
		} catch (IOException e) {
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public void transfer(int blockIndex) {
		try {
			mfClassic.transfer(blockIndex);
		} catch (IOException e) {
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public void restore(int blockIndex) {
		try {
			mfClassic.restore(blockIndex);
		} catch (IOException e) {
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public int getMaxTransceiveLength() {
		return mfClassic.getMaxTransceiveLength();
	}

	/** MIFARE Classic has no authentication configuration. */
	@Override
	public void setAuthConfig(int option, byte[] firstValue, byte[] secondValue, byte[] thirdValue) {
		throw new NotSupportedException("Authentication configuration is not supported by MIFARE Classic");
	}

	/** Personalize UID Usage (40h); sector 0 must be authenticated. The card acknowledges with 0A. */
	@Override
	public void personalizedUid(byte uidOption) {
		// Sent raw through reader, whose MifareClassic is the one this instance was built on, so
		// sector 0 must have been authenticated on that connection.
		byte[] resp = reader.transceive(new byte[] { 0x40, uidOption });
		// A null answer, an empty answer or any other first byte throws.
		if (resp == null || resp.length == 0 || resp[0] != 0x0A) {
			throw new NxpNfcLibException("Personalize UID Usage was not acknowledged");
		}
	}

	@Override
	public byte[] getUID() {
		// Returns the stored array itself, from the most recently created instance.
		return id;
	}

	/** UID stored in block 0: 4 bytes when byte 4 is their check byte (BCC), else 7 bytes. */
	@Override
	public byte[] getManufacturerUID() {
		byte[] block0 = readBlock(0);
		// Example: block 0 starting 11 22 33 44 44 gives 11^22^33^44 = 44, which equals byte 4, so
		// the UID is 11 22 33 44.
		return Arrays.copyOf(block0, uidLength(block0));
	}

	@Override
	public byte[] getManufacturerData() {
		byte[] block0 = readBlock(0);
		int uidLength = uidLength(block0);
		// The data always runs to byte 15: bytes 5 to 15 after a 4-byte UID and its check byte, or
		// bytes 7 to 15 after a 7-byte UID.
		return Arrays.copyOfRange(block0, uidLength == 4 ? 5 : 7, 16);
	}

	private static int uidLength(byte[] block0) {
		return (block0[0] ^ block0[1] ^ block0[2] ^ block0[3]) == block0[4] ? 4 : 7;
	}

	/** A 7-byte UID starting with NXP's manufacturer code 04. */
	@Override
	public boolean isNXP() {
		// Uses the static id, so the answer describes the most recently created instance's tag.
		return id.length == 7 && id[0] == 0x04;
	}

	@Override
	public byte[] getATQA() {
		return nfcaTech.getAtqa();
	}

	@Override
	public short getSAK() {
		return nfcaTech.getSak();
	}

	@Override
	public CardDetails getCardDetails() {
		CardDetails details = new CardDetails();
		// The name comes from the card type, not from the type field; the other values come fresh
		// from the reader's NfcA.
		details.cardName = getType().getTagName();
		details.totalMemory = size;
		ProtocolDetails protocol = reader.getProtocolDetails();
		details.uid = protocol.uid;
		details.atqa = protocol.atqa;
		details.sak = protocol.sak;
		details.maxTransceiveLength = protocol.maxTransceiveLength;
		return details;
	}

	@Override
	public IReader getReader() {
		return reader;
	}

	/** MIFARE Classic has no delivery types. */
	@Override
	public String getDeliveryType() {
		return "";
	}

	@Override
	public int getTotalMemory() {
		return size;
	}

	@Override
	public CardType getType() {
		// Always MIFAREClassic, whatever type holds.
		return CardType.MIFAREClassic;
	}
}
