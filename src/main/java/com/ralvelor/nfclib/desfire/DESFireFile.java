/*
 * Models the file settings sent when a DESFire file is created and read back from one.
 * FileSettings holds the access nibbles and the communication type, and builds the common
 * three-byte head. Each subclass appends its own fields through typeBytes, so toByteArray returns
 * the head followed by the body. Subclasses fix the FileType in their constructors, and the short
 * constructors leave out additional access rights. Transaction MAC files are serialised by their
 * own static toByteArray, which adds the key option, the key and the key version.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.IDESFireEV1.CommunicationType;

/**
 * File types and file settings of a DESFire application, in the byte layout of CreateFile and
 * GetFileSettings: option, access rights (RW|Chg, R|W), then the type's own fields, LSB first.
 */
class DESFireFile {

	enum FileType {
		DataStandard(0x00), DataBackup(0x01), Value(0x02), RecordLinear(0x03), RecordCyclic(0x04), TransactionMac(0x05);

		final byte code;

		FileType(int code) {
			this.code = (byte) code;
		}

		/**
		 * Searches values() in order. A code with no constant, such as 0x06, returns null, so
		 * callers must check the result before using it.
		 */
		static FileType get(byte code) {
			for (FileType type : values()) {
				if (type.code == code) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * Each access field fills one nibble of the output, and toByteArray keeps only the low four
	 * bits of each.
	 */
	abstract static class FileSettings {
		FileType fileType;
		CommunicationType communicationType;
		byte readAccess;
		byte writeAccess;
		byte readWriteAccess;
		byte changeAccess;
		/** The read-write access nibble; 0x0E means free access. */
		byte accessFlags;

		FileSettings(FileType fileType, CommunicationType communicationType, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess) {
			this.fileType = fileType;
			this.communicationType = communicationType;
			this.readAccess = readAccess;
			this.writeAccess = writeAccess;
			this.readWriteAccess = readWriteAccess;
			this.changeAccess = changeAccess;
			// Copied once at construction, so later changes to readWriteAccess do not update
			// accessFlags.
			this.accessFlags = readWriteAccess;
		}

		/** Bytes after the access rights. */
		abstract byte[] typeBytes();

		static byte[] toByteArray(FileSettings settings) {
			// Enciphered maps to 0x03 and MACed to 0x01. Plain or a null type maps to 0x00. This
			// matches CommunicationType.fromByte.
			byte option = settings.communicationType == CommunicationType.Enciphered ? (byte) 0x03
					: settings.communicationType == CommunicationType.MACed ? (byte) 0x01 : (byte) 0x00;
			// Worked example: rw 0x0E, chg 0x00, r 0x01 and w 0x02 give access bytes 0xE0 and
			// 0x12. The shift and the byte cast drop any bits of rw and r above their low nibble.
			return CustomModules.getUtility().append(new byte[][] { { option,
					(byte) ((settings.readWriteAccess << 4) | (settings.changeAccess & 0x0F)),
					(byte) ((settings.readAccess << 4) | (settings.writeAccess & 0x0F)) }, settings.typeBytes() });
		}
	}

	/** Settings that may carry additional access rights (EV2). */
	abstract static class ExtendedFileSettings extends FileSettings {
		/**
		 * Held only for callers. Neither typeBytes nor toByteArray writes these additional rights
		 * into the output.
		 */
		private final byte additionalAccessConditions;
		private final byte[] additionalAccessRights;

		ExtendedFileSettings(FileType fileType, CommunicationType communicationType, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, byte nrAdditional, byte[] additionalRights) {
			super(fileType, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess);
			this.additionalAccessConditions = nrAdditional;
			this.additionalAccessRights = additionalRights;
		}

		byte[] getNumberOfAdditionalAccessRights() {
			return additionalAccessRights;
		}

		byte getNumberOfAdditionalAccessConditions() {
			return additionalAccessConditions;
		}
	}

	abstract static class DataFileSettings extends ExtendedFileSettings {
		final int fileSize;

		DataFileSettings(FileType fileType, CommunicationType communicationType, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int fileSize, byte nrAdditional, byte[] additionalRights) {
			super(fileType, communicationType, readAccess, writeAccess, readWriteAccess, changeAccess, nrAdditional,
					additionalRights);
			this.fileSize = fileSize;
		}

		@Override
		byte[] typeBytes() {
			// The size always goes out as exactly three bytes from intToBytes, so the body of a
			// data file is three bytes long whatever the size.
			return CustomModules.getUtility().intToBytes(fileSize, 3);
		}
	}

	static class StdDataFileSettings extends DataFileSettings {
		StdDataFileSettings(CommunicationType c, byte r, byte w, byte rw, byte chg, int size) {
			// Like every short constructor here, passes a count of 0 and a null array, meaning no
			// additional access rights.
			this(c, r, w, rw, chg, size, (byte) 0, null);
		}

		StdDataFileSettings(CommunicationType c, byte r, byte w, byte rw, byte chg, int size, byte nrAdd, byte[] add) {
			super(FileType.DataStandard, c, r, w, rw, chg, size, nrAdd, add);
		}
	}

	static class BackupDataFileSettings extends DataFileSettings {
		BackupDataFileSettings(CommunicationType c, byte r, byte w, byte rw, byte chg, int size) {
			this(c, r, w, rw, chg, size, (byte) 0, null);
		}

		BackupDataFileSettings(CommunicationType c, byte r, byte w, byte rw, byte chg, int size, byte nrAdd, byte[] add) {
			super(FileType.DataBackup, c, r, w, rw, chg, size, nrAdd, add);
		}
	}

	static class ValueFileSettings extends ExtendedFileSettings {
		final int lowerLimit;
		final int upperLimit;
		final int limitValue;
		final boolean limitedCredit;
		final boolean freeGet;

		ValueFileSettings(CommunicationType c, byte r, byte w, byte rw, byte chg, int lower, int upper, int limit,
				boolean limitedCredit, boolean freeGet) {
			this(c, r, w, rw, chg, lower, upper, limit, limitedCredit, freeGet, (byte) 0, null);
		}

		ValueFileSettings(CommunicationType c, byte r, byte w, byte rw, byte chg, int lower, int upper, int limit,
				boolean limitedCredit, boolean freeGet, byte nrAdd, byte[] add) {
			super(FileType.Value, c, r, w, rw, chg, nrAdd, add);
			this.lowerLimit = lower;
			this.upperLimit = upper;
			this.limitValue = limit;
			this.limitedCredit = limitedCredit;
			this.freeGet = freeGet;
		}

		@Override
		byte[] typeBytes() {
			// The body is 13 bytes: the lower, upper and limit values at 4 bytes each, then a flag
			// byte. Bit 0 of the flag byte is limited credit and bit 1 is free get, so both set
			// gives 0x03.
			return CustomModules.getUtility().append(new byte[][] { CustomModules.getUtility().intToBytes(lowerLimit, 4),
					CustomModules.getUtility().intToBytes(upperLimit, 4), CustomModules.getUtility().intToBytes(limitValue, 4),
					{ (byte) ((limitedCredit ? 0x01 : 0) | (freeGet ? 0x02 : 0)) } });
		}
	}

	abstract static class RecordFileSettings extends ExtendedFileSettings {
		final int recordSize;
		final int maxNoOfRecords;
		/**
		 * Held for callers only. typeBytes writes the record size and the maximum count, never the
		 * current count.
		 */
		final int currNoOfRecords;

		RecordFileSettings(FileType fileType, CommunicationType c, byte r, byte w, byte rw, byte chg, int recordSize,
				int maxNoOfRecords, int currNoOfRecords, byte nrAdd, byte[] add) {
			super(fileType, c, r, w, rw, chg, nrAdd, add);
			this.recordSize = recordSize;
			this.maxNoOfRecords = maxNoOfRecords;
			this.currNoOfRecords = currNoOfRecords;
		}

		@Override
		byte[] typeBytes() {
			// The body is six bytes: the record size, then the maximum record count, three bytes
			// each.
			return CustomModules.getUtility().append(new byte[][] { CustomModules.getUtility().intToBytes(recordSize, 3),
					CustomModules.getUtility().intToBytes(maxNoOfRecords, 3) });
		}
	}

	static class LinearRecordFileSettings extends RecordFileSettings {
		LinearRecordFileSettings(CommunicationType c, byte r, byte w, byte rw, byte chg, int size, int max, int cur) {
			this(c, r, w, rw, chg, size, max, cur, (byte) 0, null);
		}

		LinearRecordFileSettings(CommunicationType c, byte r, byte w, byte rw, byte chg, int size, int max, int cur,
				byte nrAdd, byte[] add) {
			super(FileType.RecordLinear, c, r, w, rw, chg, size, max, cur, nrAdd, add);
		}
	}

	static class CyclicRecordFileSettings extends RecordFileSettings {
		CyclicRecordFileSettings(CommunicationType c, byte r, byte w, byte rw, byte chg, int size, int max, int cur) {
			this(c, r, w, rw, chg, size, max, cur, (byte) 0, null);
		}

		CyclicRecordFileSettings(CommunicationType c, byte r, byte w, byte rw, byte chg, int size, int max, int cur,
				byte nrAdd, byte[] add) {
			super(FileType.RecordCyclic, c, r, w, rw, chg, size, max, cur, nrAdd, add);
		}
	}

	/** Transaction MAC file: key option (the TM key type) and TM key version. */
	static class Ev2TransactionMacFileSettings extends FileSettings {
		final byte keyOption;
		final byte keyVersion;
		/** The TM key itself, sent enciphered after the settings when the file is created. */
		byte[] tmKey = new byte[16];

		Ev2TransactionMacFileSettings(CommunicationType c, byte r, byte w, byte rw, byte chg, byte keyOption, byte keyVersion) {
			super(FileType.TransactionMac, c, r, w, rw, chg);
			this.keyOption = keyOption;
			this.keyVersion = keyVersion;
		}

		/** The key option follows the access rights only where a caller puts it. */
		@Override
		byte[] typeBytes() {
			// Empty, so the inherited toByteArray yields only the three-byte head for this type.
			return new byte[0];
		}

		/** Option, access rights and key option (4 bytes), then TMKey and its version. */
		static byte[] toByteArray(FileSettings settings) {
			// The cast is unchecked, so passing any other settings type throws ClassCastException.
			Ev2TransactionMacFileSettings tm = (Ev2TransactionMacFileSettings) settings;
			// Use this for TM files instead of FileSettings.toByteArray: static methods are not
			// overridden, and the base version stops after the access bytes. The result is 4 +
			// tmKey.length + 1 bytes, so 21 with a 16-byte key.
			return CustomModules.getUtility().append(new byte[][] { FileSettings.toByteArray(settings),
					{ tm.keyOption }, tm.tmKey, { tm.keyVersion } });
		}
	}
}
