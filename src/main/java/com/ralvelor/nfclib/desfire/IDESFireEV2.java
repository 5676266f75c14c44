/*
 * Extends the EV1 surface with EV2 features: EV2 authentication, key sets and their versions,
 * delegated (MISmart) applications, secondary applications, transaction MAC commits, originality
 * checks and frame size. DelegatedInfo is an immutable result holder. SubType names the card
 * variant that getSubType reports.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * MIFARE DESFire EV2 operations: EV2 secure messaging, key sets, delegated applications,
 * secondary applications, transaction MAC and virtual card selection.
 */
interface IDESFireEV2 extends IDESFireEV1 {

	enum SubType {
		UNKNOWN, MIFAREIdentity
	}

	/** Answer of GetDelegatedInfo: DAM slot version, quota limit, free memory and AID. */
	final class DelegatedInfo {
		final byte damSlotVersion;
		/**
		 * Both shorts are signed, so values above 32767 read as negative. Mask with 0xFFFF to get
		 * the unsigned amount.
		 */
		final short quotaLimit;
		final short freeMemory;
		final int aid;

		/**
		 * The fields are final and set only here, so an instance never changes after construction.
		 */
		DelegatedInfo(byte damSlotVersion, short quotaLimit, short freeMemory, int aid) {
			this.damSlotVersion = damSlotVersion;
			this.quotaLimit = quotaLimit;
			this.freeMemory = freeMemory;
			this.aid = aid;
		}
	}

	void authenticateEV2First(int keyNo, IKeyData keyData, byte[] pcdCapabilities);

	void authenticateEV2NonFirst(int keyNo, IKeyData keyData, byte[] pcdCapabilities);

	/**
	 * Same as the overload above, but without PCD capabilities.
	 */
	void authenticateEV2NonFirst(int keyNo, IKeyData keyData);

	byte getKeyVersionFromKeySet(byte keyNumber, byte keySet);

	byte[] getAllKeySetVersion();

	byte[] getKeySetVersion(byte keyNo, byte keySetNo, boolean retrieveAll);

	void changeMISMARTKey(int mismartKeyNumber, KeyType keyType, byte[] currentKey, byte[] newKey, byte keyVersion);

	void changeVCKey(int vcKeyNumber, byte[] currentKey, byte[] newKey, byte keyVersion);

	void changePICCKeys(int keyNo, KeyType keyType, byte[] oldKey, byte[] newKey, byte keyVersion);

	/**
	 * Adds a key set number before the key number. Here newKey comes before oldKey: the reverse of
	 * changePICCKeys and the same as the EV1 changeKey.
	 */
	void ev2ChangeKey(int keySetNumber, int keyNumber, KeyType keyType, byte[] newKey, byte[] oldKey, byte cardKeyVersion);

	byte[] selectVirtualCard(byte[] vcSelectName, IKeyData vcSelectEncKey, IKeyData vcSelectMacKey);

	void createApplication(byte[] aid, EV2ApplicationKeySettings keySettings);

	/**
	 * Adds an ISO file id and a DF name to the plain form above.
	 */
	void createApplication(byte[] aid, EV2ApplicationKeySettings keySettings, byte[] isoFileId, byte[] dfName);

	void initializeKeySet(byte keySetNo, KeyType keyType);

	void finalizeKeySet(byte keySetNo, byte keySetVersion);

	void rollKeySet(byte keySetNo);

	void createMISmartApplication(byte[] aid, EV2ApplicationKeySettings keySettings,
			MISmartApplicationSettings miSmartApplicationSettings, byte[] encKey, byte[] miSmartMac);

	void createMISmartApplication(byte[] aid, EV2ApplicationKeySettings keySettings,
			MISmartApplicationSettings miSmartApplicationSettings, byte[] encKey, byte[] miSmartMac, byte[] isoFID,
			byte[] dfName);

	/**
	 * The parameters mirror createMISmartApplication, with key and keyType in place of miSmartMac,
	 * and a byte array is returned.
	 */
	byte[] generateMISmartAppMAC(byte[] aid, EV2ApplicationKeySettings keySettings,
			MISmartApplicationSettings miSmartApplicationSettings, byte[] encKey, IKeyData key, KeyType keyType);

	/**
	 * Adds isoFID and dfName, like the second createMISmartApplication overload.
	 */
	byte[] generateMISmartAppMAC(byte[] aid, EV2ApplicationKeySettings keySettings,
			MISmartApplicationSettings miSmartApplicationSettings, byte[] encKey, IKeyData key, KeyType keyType,
			byte[] isoFID, byte[] dfName);

	byte[] generateEncryptedMISmartAppDefaultKey(IKeyData keyData, KeyType keyType, byte[] key, byte keyVersion);

	DelegatedInfo getDelegatedInfo(short delegatedID);

	void selectApplication(int appID, int secondaryAppID);

	boolean activateSecondaryApplication();

	boolean deActivateSecondaryApplication();

	byte[] commitAndGetTransactionMac();

	byte[] commitReaderId(byte[] encReaderId);

	boolean doAsymmetricOriginalityCheck(byte[] uid);

	byte[] readSignature();

	IKeyData getDerivedSymmetricOriginalityKey(IKeyData keyData, byte originalityKeyNo, byte[] uid);

	SubType getSubType();

	/**
	 * Takes one of the fixed EV1 frame sizes, so an arbitrary byte count cannot be passed.
	 */
	void setPICCFrameSize(PICCFrameSize size);
}
