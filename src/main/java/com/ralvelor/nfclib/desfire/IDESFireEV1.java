/*
 * Declares the EV1 command surface: authentication, key management, applications and files, data,
 * value and record access, transactions, and ISO 7816-4 file commands. The nested enums carry the
 * options these calls take, and CommunicationType also decodes a file option byte. Most data and
 * value methods come in pairs: one short form, and one that takes an explicit CommunicationType
 * and, for reads, a key number.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * MIFARE DESFire EV1 operations.
 */
interface IDESFireEV1 {

	/** Authenticate command: Native 0x0A, ISO 0x1A, AES 0xAA. */
	enum AuthType {
		Native, AES, ISO
	}

	/** Native frames, or native commands wrapped in ISO 7816-4 APDUs (CLA 0x90). */
	enum CommandSet {
		Native, ISO
	}

	enum CommunicationType {
		Plain, MACed, Enciphered;

		/** The low two bits of a file option byte: 0 plain, 1 MACed, 3 enciphered. */
		static CommunicationType fromByte(byte option) {
			// Only the low two bits count. 0x07 gives 3, which is Enciphered. 0x02 has no constant
			// and falls through to Plain, as does 0x00.
			switch (option & 0x03) {
				case 0x01:
					return MACed;
				case 0x03:
					return Enciphered;
				default:
					return Plain;
			}
		}
	}

	enum PICCFrameSize {
		PICC_FRAME_SIZE_16(16), PICC_FRAME_SIZE_24(24), PICC_FRAME_SIZE_32(32), PICC_FRAME_SIZE_40(40),
		PICC_FRAME_SIZE_48(48), PICC_FRAME_SIZE_64(64), PICC_FRAME_SIZE_96(96), PICC_FRAME_SIZE_128(128),
		PICC_FRAME_SIZE_256(256);

		private final int size;

		PICCFrameSize(int size) {
			this.size = size;
		}

		/**
		 * A static rather than an instance method, so a null frameSize throws
		 * NullPointerException. Example: PICC_FRAME_SIZE_64 gives 64.
		 */
		static int getValue(PICCFrameSize frameSize) {
			return frameSize.size;
		}
	}

	void authenticate(int cardKeyNo, AuthType authType, KeyType keyType, IKeyData keyData);

	EV1KeySettings getKeySettings();

	byte getKeyVersionFor(int keyNo);

	void changeKey(int keyNumber, KeyType keyType, byte[] newKey, byte[] oldKey, byte keyVersion);

	void selectApplication(int appID);

	void selectApplication(byte[] appID);

	/**
	 * The settings object fixes the file type and its serialised body. The second overload also
	 * passes an ISO file id.
	 */
	void createFile(int fileNo, DESFireFile.FileSettings fileSettings);

	void createFile(int fileNo, byte[] isoFileID, DESFireFile.FileSettings fileSettings);

	DESFireFile.FileSettings getFileSettings(int fileNo);

	byte[] readData(int fileNo, int offset, int length);

	byte[] readData(int fileNo, int offset, int length, CommunicationType commType, int keyNo);

	void writeData(int fileNo, int offset, byte[] data);

	void writeData(int fileNo, int offset, byte[] data, CommunicationType commType);

	int getValue(int fileNo);

	int getValue(int fileNo, CommunicationType commType);

	void credit(int fileNo, int value);

	void credit(int fileNo, int value, CommunicationType commType);

	void debit(int fileNo, int value);

	void debit(int fileNo, int value, CommunicationType commType);

	void limitedCredit(int fileNo, int value);

	void limitedCredit(int fileNo, int value, CommunicationType commType);

	byte[] readRecords(int fileNo, int recordNo, int numRecords);

	/**
	 * Unlike the short overload, this one takes the record size and key number along with the
	 * communication type.
	 */
	byte[] readRecords(int fileNo, int recordNo, int numRecords, int recordSize, CommunicationType commType, int keyNo);

	void writeRecord(int fileNo, int offset, byte[] data);

	void writeRecord(int fileNo, int offset, byte[] data, CommunicationType commType);

	void clearRecordFile(int fileNo);

	void clearRecordFile(int fileNo, CommunicationType commType);

	void commitTransaction();

	byte[] getVersion();

	byte[] isoSelectFile(boolean isAid, byte selector, boolean returnFci, byte[] data);

	void isoSelectFile(byte[] fileId, byte selector);

	void isoSelectMasterFile();

	void isoSelectFileEFunderDF(byte[] fileId);

	byte[] isoReadBinary(int offset, int length);

	/**
	 * Takes a file id and a selector in place of an offset, unlike the other isoReadBinary.
	 */
	byte[] isoReadBinary(byte[] fileId, int selector, int length);

	void isoUpdateBinary(byte[] fileId, int offset, byte[] data);

	byte[] isoReadRecords(byte recordNoOrOffset, byte mode, int length);

	void isoAppendRecord(byte mode, byte recordNoOrOffset, byte[] data);
}
