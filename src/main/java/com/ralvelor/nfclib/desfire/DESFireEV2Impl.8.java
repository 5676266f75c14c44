package com.ralvelor.nfclib.desfire;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * DESFire EV2 layer over DESFireBase. It tracks secure messaging and keeps separate IVs for
 * commands and responses.
 */
class DESFireEV2Impl extends DESFireBase implements IDESFireEV2 {
	private static int opCounter = 1;
	private static int stateIndex = 0;

	private IDESFireEV2.SubType subType = IDESFireEV2.SubType.UNKNOWN;
	boolean secureMessaging = false;

	private int authState = 0;
	private IKeyData currentKeyData = null;
	private byte[] commandIv = null;

	private byte[] pendingData = null;

	/**
	 * Returns an 8-byte MAC of input under keyData. It uses AES CMAC when aes is set and the DES
	 * NIST CMAC otherwise.
	 */
	private byte[] computeCmac(byte[] input, IKeyData keyData, boolean aes) {
		if (aes) {
			int counter = opCounter + 51;
			stateIndex = counter % 128;
			if ((counter % 2 != 0 ? 43 : 17) != 17) {
				iv = new byte[80];
			} else {
				iv = new byte[16];
			}
			int next = opCounter + 97;
			stateIndex = next % 128;
			int nextParity = next % 2;
		} else {
			iv = new byte[8];
		}
		// Zero IV so the MAC does not chain from any earlier session IV.
		Arrays.fill(iv, (byte) 0);
		// keyData is swapped into sessionKey for the CMAC call because the crypto helpers read
		// that field. Both fields are put back before returning, so the caller's session is
		// unchanged.
		IKeyData savedSessionKey = sessionKey;
		IKeyData savedKeyData = currentKeyData;
		currentKeyData = keyData;
		sessionKey = keyData;
		byte[] cmac;
		int counter;
		if (aes) {
			iv = new byte[16];
			Arrays.fill(iv, (byte) 0);
			cmac = aesCrypto.getCMAC(sessionKey, input);
			counter = opCounter + 105;
			stateIndex = counter % 128;
		} else {
			cmac = desCrypto.getNISTCMAC(sessionKey, input, iv);
			counter = stateIndex + 13;
			opCounter = counter % 128;
		}
		int parity = counter % 2;
		if (aes) {
			// Keep only the odd-indexed bytes of the full CMAC.
			int source = 1;
			int target = 0;
			// Copies source bytes 1, 3, ..., 15 into target 0 to 7, so cmac[0..7] ends up holding
			// the eight odd-indexed bytes.
			while ((source < 16 ? 0 : 1) != 1) {
				cmac[target] = cmac[source];
				source += 2;
				target++;
			}
		}
		// For AES this is the odd-byte truncation above. For DES it is the first 8 bytes of the
		// NIST CMAC.
		byte[] mac = Arrays.copyOfRange(cmac, 0, 8);
		sessionKey = savedSessionKey;
		currentKeyData = savedKeyData;
		int last = stateIndex + 87;
		opCounter = last % 128;
		if (last % 2 == 0) {
			try {
				int length = ((Object[]) null).length;
				return mac;
			} catch (Throwable e) {
				throw e;
			}
		}
		return mac;
	}

	@Override
	public byte[] generateEncryptedMISmartAppDefaultKey(IKeyData keyData, KeyType keyType, byte[] key, byte keyVersion) {
		int counter = stateIndex + 55;
		opCounter = counter % 128;
		int parity = counter % 2;
		byte[] keyWithVersion = utility.append(key, keyVersion);
		byte[] randomBytes = randomGenerator.generateRandom(7);
		// Fixed 32-byte block laid out as 7 random bytes, the key, the version byte, then zero
		// fill. For example, a 16-byte key fills 7 + 16 + 1 = 24 bytes and leaves 8 zeros. A
		// joined length over 32 makes arraycopy throw.
		byte[] input = new byte[32];
		Arrays.fill(input, (byte) 0);
		byte[] joined = utility.append(new byte[][]{randomBytes, keyWithVersion});
		System.arraycopy(joined, 0, input, 0, joined.length);
		byte[] savedIv = new byte[0];
		IDESFireEV1.AuthType savedAuthType = IDESFireEV1.AuthType.Native;
		IKeyData savedSessionKey;
		boolean savedAuthenticated;
		boolean savedSecureMessaging;
		int savedKeyNo;
		IKeyData savedKeyData;
		// Save the session state so it can be restored after encrypting with the given key.
		stateSaved: {
			mustSave: {
				if ((!authenticated ? 1 : 0) == 1) {
					int check = stateIndex + 83;
					opCounter = check % 128;
					if ((check % 2 == 0 ? 1 : 0) != 1) {
						if (secureMessaging) {
							break mustSave;
						}
					} else {
						boolean messaging = secureMessaging;
						try {
							int trap = 61 / 0;
						} catch (Throwable e) {
							throw e;
						}
						if (messaging) {
							break mustSave;
						}
					}
					savedSessionKey = null;
					savedKeyData = null;
					savedAuthenticated = false;
					savedSecureMessaging = false;
					savedKeyNo = -1;
					break stateSaved;
				}
			}
			// A copy, so changes made to iv during encryption cannot reach the saved value.
			savedIv = Arrays.copyOfRange(iv, 0, iv.length);
			savedSessionKey = sessionKey;
			savedAuthenticated = authenticated;
			savedSecureMessaging = secureMessaging;
			savedKeyNo = authenticatedKeyNo;
			savedAuthType = authType;
			savedKeyData = currentKeyData;
		}
		if (keyType == KeyType.AES128) {
			int check = stateIndex + 83;
			opCounter = check % 128;
			if ((check % 2 == 0 ? 0 : 1) != 1) {
				iv = new byte[83];
			} else {
				iv = new byte[16];
			}
		} else {
			iv = new byte[8];
		}
		// Zero IV so the encryption uses keyData alone and does not chain from the session.
		Arrays.fill(iv, (byte) 0);
		sessionKey = keyData;
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "DESFireEV2", "DAM ENCK Input: Length 32");
		// The transform follows the current authType. Any other type leaves input unencrypted.
		switch (authType) {
			case Native:
				input = super.transformDataNative(input, DESFireBase.Direction.COMMAND);
				break;
			case AES:
				input = super.transformData(input, DESFireBase.Direction.COMMAND);
				break;
			case ISO:
				input = super.transformDataIso(input, DESFireBase.Direction.COMMAND);
				break;
			default:
				break;
		}
		if ((!authenticated ? 74 : 22) == 74) {
			int check = stateIndex + 29;
			opCounter = check % 128;
			if ((check % 2 == 0 ? 79 : 81) != 79) {
				if (!secureMessaging) {
					return input;
				}
			} else {
				boolean messaging = secureMessaging;
				try {
					int length = ((Object[]) null).length;
				} catch (Throwable e) {
					throw e;
				}
				if (!messaging) {
					return input;
				}
			}
		}
		// Restores every saved field, including authenticated and authType, which the transforms
		// may rely on.
		iv = Arrays.copyOfRange(savedIv, 0, savedIv.length);
		sessionKey = savedSessionKey;
		authenticated = savedAuthenticated;
		authenticatedKeyNo = savedKeyNo;
		authType = savedAuthType;
		secureMessaging = savedSecureMessaging;
		currentKeyData = savedKeyData;
		return input;
	}

	@Override
	public void authenticateEV2First(int keyNo, IKeyData keyData, byte[] pcdCapabilities) {
		int counter = stateIndex + 69;
		opCounter = counter % 128;
		int parity = counter % 2;
		authenticateEV2(false, keyNo, keyData, pcdCapabilities);
	}

	@Override
	@Deprecated
	public void authenticateEV2NonFirst(int keyNo, IKeyData keyData, byte[] pcdCapabilities) {
		int counter = opCounter + 79;
		stateIndex = counter % 128;
		int marker = counter % 2 != 0 ? 42 : 48;
		int zero = 0;
		if (marker != 48) {
			authenticateEV2NonFirst(keyNo, keyData);
			try {
				int trap = 22 / 0;
			} catch (Throwable e) {
				throw e;
			}
		} else {
			authenticateEV2NonFirst(keyNo, keyData);
		}
		int next = stateIndex + 71;
		opCounter = next % 128;
		if ((next % 2 != 0 ? 1 : zero) != 0) {
			return;
		}
		try {
			((DESFireEV2Impl) null).superHashCode();
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public void authenticateEV2NonFirst(int keyNo, IKeyData keyData) {
		int counter = stateIndex + 77;
		opCounter = counter % 128;
		invalidKey: {
			if (counter % 2 == 0) {
				int marker;
				try {
					int trap = 39 / 0;
					marker = keyNo >= 0 ? 37 : 9;
				} catch (Throwable e) {
					throw e;
				}
				if (marker == 9) {
					break invalidKey;
				}
			} else if (keyNo < 0) {
				break invalidKey;
			}
			int next = stateIndex + 107;
			opCounter = next % 128;
			int parity = next % 2;
			if (keyNo <= 14) {
				if (keyData == null) {
					throw new UsageException("KeyData cannot be null");
				}
				authenticateEV2(true, keyNo, keyData, null);
				int last = stateIndex + 85;
				opCounter = last % 128;
				if ((last % 2 == 0 ? 93 : 48) != 93) {
					return;
				}
				try {
					int trap = 67 / 0;
					return;
				} catch (Throwable e) {
					throw e;
				}
			}
		}
		throw new UsageException("Invalid key number");
	}

	@Override
	public void changePICCKeys(int keyNo, KeyType keyType, byte[] oldKey, byte[] newKey, byte keyVersion) {
		int counter = opCounter + 39;
		stateIndex = counter % 128;
		if ((counter % 2 != 0 ? 4 : 87) != 4) {
			currentAid = -1;
			changeKey(keyNo, keyType, oldKey, newKey, keyVersion);
		} else {
			currentAid = -1;
			changeKey(keyNo, keyType, oldKey, newKey, keyVersion);
			try {
				int trap = 26 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	final byte[] transformData(byte[] data, int direction) {
		int counter = stateIndex + 97;
		opCounter = counter % 128;
		int parity = counter % 2;
		boolean messaging = secureMessaging;
		int zero = 0;
		if ((messaging ? 1 : 0) == 1) {
			int next = opCounter + 101;
			stateIndex = next % 128;
			if (next % 2 != 0) {
				int commandDirection = DESFireBase.Direction.COMMAND;
				try {
					int length = ((Object[]) null).length;
				} catch (Throwable e) {
					throw e;
				}
				if (direction != commandDirection) {
					iv = pendingData;
					return super.transformData(data, direction);
				}
			} else if ((direction != DESFireBase.Direction.COMMAND ? 1 : zero) != 0) {
				iv = pendingData;
				return super.transformData(data, direction);
			}
			iv = commandIv;
			int last = stateIndex + 69;
			opCounter = last % 128;
			int lastParity = last % 2;
		}
		return super.transformData(data, direction);
	}

	@Override
	public IKeyData getDerivedSymmetricOriginalityKey(IKeyData keyData, byte originalityKeyNo, byte[] uid) {
		int counter = stateIndex + 13;
		opCounter = counter % 128;
		int parity = counter % 2;
		// Accepts only originality key numbers 1 to 4.
		if ((originalityKeyNo > 0 ? 0 : 1) == 1 || originalityKeyNo > 4) {
			throw new UsageException("originality key number(OriginalityKeyNo) parameter should be 1 to 4 both the numbers inclusive.");
		}
		if (uid.length != 7) {
			throw new UsageException("uid must be 7 bytes length.");
		}
		byte[] marker = {-128};
		// Builds 1 + 7 + 1 + 23 = 32 bytes: key number, UID, 0x80 marker, then zeros. The CMAC
		// uses a 16-byte zero IV, and the result becomes the returned key.
		byte[] input = utility.append(new byte[][]{{originalityKeyNo}, uid, marker,
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}});
		byte[] padded = cryptoGram.addPadding(input, ICryptoGram.PaddingMethod.METHOD1, 0);
		byte[] cmac = cryptoGram.getCMAC(keyData, padded, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		IKeyData keyInfo = cryptoGram.getKeyInfo(cmac);
		int next = opCounter + 71;
		stateIndex = next % 128;
		int nextParity = next % 2;
		return keyInfo;
	}

	@Override
	public IDESFireEV2.SubType getSubType() {
		int counter = stateIndex + 23;
		opCounter = counter % 128;
		int parity = counter % 2;
		if ((subType == IDESFireEV2.SubType.UNKNOWN ? 73 : 56) != 56) {
			if (customModules.getTransceive() == null) {
				throw new UsageException("Please set the transceiver.");
			}
			if ((DESFireFactory.getInstance().isCardMIFAREIdentity(customModules) ? 0 : 1) != 1) {
				subType = IDESFireEV2.SubType.MIFAREIdentity;
				int next = stateIndex + 67;
				opCounter = next % 128;
				int nextParity = next % 2;
			}
		}
		return subType;
	}

	@Override
	final void applyKeyData(byte[] data, IKeyData keyData, KeyType keyType) {
		int counter = stateIndex + 1;
		opCounter = counter % 128;
		int parity = counter % 2;
		if ((!secureMessaging ? 51 : 32) != 32) {
			int next = stateIndex + 63;
			opCounter = next % 128;
			int nextParity = next % 2;
			super.applyKeyData(data, keyData, keyType);
			return;
		}
		super.applySecureMessagingKeyData(data, keyData);
		int next = stateIndex + 75;
		opCounter = next % 128;
		int nextParity = next % 2;
	}

	@Override
	final void dispatchByCommandSet() {
		int counter = opCounter + 105;
		stateIndex = counter % 128;
		if ((counter % 2 != 0 ? 92 : 76) != 76) {
			IDESFireEV1.CommandSet iso = IDESFireEV1.CommandSet.ISO;
			IDESFireEV1.CommandSet commandSet = getCommandSet();
			try {
				((DESFireEV2Impl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
			if (iso == commandSet) {
				super.dispatchByCommandSet();
				return;
			}
		} else if (IDESFireEV1.CommandSet.ISO == getCommandSet()) {
			super.dispatchByCommandSet();
			return;
		}
		super.dispatchNativeCommandSet();
		int next = stateIndex + 51;
		opCounter = next % 128;
		if ((next % 2 == 0 ? 10 : 12) != 10) {
			return;
		}
		try {
			int trap = 73 / 0;
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public void setPICCFrameSize(PICCFrameSize size) {
		int counter = stateIndex + 111;
		opCounter = counter % 128;
		int parity = counter % 2;
		int zero = 0;
		int payloadSize;
		if ((parity == 0 ? 1 : 0) != 1) {
			piccFrameSize = size;
			frameSize = PICCFrameSize.getValue(size);
			payloadSize = frameSize - 4;
		} else {
			piccFrameSize = size;
			frameSize = PICCFrameSize.getValue(size);
			payloadSize = frameSize * 2;
		}
		maxPayloadSize = payloadSize;
		int next = stateIndex + 67;
		opCounter = next % 128;
		if ((next % 2 != 0 ? 1 : zero) != 1) {
			try {
				int length = ((Object[]) null).length;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public byte[] getKeySetVersion(byte keyNo, byte keySetNo, boolean retrieveAll) {
		int counter = stateIndex + 109;
		opCounter = counter % 128;
		int parity = counter % 2;
		try {
			byte keyNumber;
			// Bit 7 of the key byte is set only when an application is selected and authState is
			// 1. Bit 6 is always set, so keyNo 3 gives 0x43, or 0xC3 with bit 7.
			if ((currentAid != 0 ? 33 : 60) == 33) {
				int next = stateIndex + 43;
				opCounter = next % 128;
				int nextParity = next % 2;
				if ((authState == 1 ? 0 : 1) != 1) {
					keyNumber = (byte) (keyNo | 0x80);
				} else {
					keyNumber = keyNo;
				}
			} else {
				keyNumber = keyNo;
			}
			byte keyByte = (byte) (keyNumber | 0x40);
			customModules.getLogger()
					.log(ILogger.LogLevel.DEBUG, "DESFireEV2",
					"getKeySetVersion parameters: keyNo: ".concat(String.valueOf(keyByte)));
			keyCheck: {
				// The 0 to 14 range is enforced only inside an application. At currentAid 0, keyNo
				// is sent unchecked.
				if (currentAid == 0) {
					break keyCheck;
				}
				int check = stateIndex + 123;
				opCounter = check % 128;
				outOfRange: {
					if ((check % 2 == 0 ? 16 : 7) != 16) {
						if (keyNo < 0) {
							break outOfRange;
						}
					} else {
						int sign;
						try {
							((DESFireEV2Impl) null).superHashCode();
							sign = keyNo >= 0 ? 59 : 13;
						} catch (Throwable e) {
							throw e;
						}
						if (sign == 13) {
							break outOfRange;
						}
					}
					if (keyNo <= 14) {
						break keyCheck;
					}
				}
				throw new UsageException("Key number [keyNo] has to be between 0 and 14.");
			}
			if ((retrieveAll ? 52 : 63) != 63) {
				int next = stateIndex + 109;
				opCounter = next % 128;
				int nextParity = next % 2;
				// Bit 7 of the key set number asks for all key sets.
				keySetNo |= 0x80;
			}
			// Command code 100 (0x64) with a plain request and a MACed response.
			CommandFrame command = new CommandFrame((byte) 100, new byte[]{keyByte, keySetNo},
					IDESFireEV1.CommunicationType.Plain, getCommandSet());
			ApduExchange response = new ApduExchange(IDESFireEV1.CommunicationType.MACed, getCommandSet());
			sendCommand(command, response);
			response.verifyResponse();
			byte[] result = response.responseData;
			customModules.getLogger()
					.log(ILogger.LogLevel.DEBUG, "DESFireEV2",
					new StringBuilder("getKeySetVersion RESULT:").append(utility.byteToHexString(result)).toString());
			return result;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException("Incomplete response received from PICC.");
		}
	}

	@Override
	final byte[] encodeFileSettings(DESFireFile.FileSettings settings) {
		byte[] encoded = DESFireFile.FileSettings.toByteArray(settings);
		if ((settings.fileType == DESFireFile.FileType.TransactionMac ? 48 : 3) != 48) {
			if ((settings.fileType != DESFireFile.FileType.DataBackup ? 70 : 7) != 7
					&& settings.fileType != DESFireFile.FileType.DataStandard) {
				recordFile: {
					if (settings.fileType != DESFireFile.FileType.RecordCyclic) {
						int counter = opCounter + 75;
						stateIndex = counter % 128;
						if (counter % 2 != 0) {
							DESFireFile.FileType type = settings.fileType;
							DESFireFile.FileType linear = DESFireFile.FileType.RecordLinear;
							int marker;
							try {
								((DESFireEV2Impl) null).superHashCode();
								marker = type == linear ? 17 : 67;
							} catch (Throwable e) {
								throw e;
							}
							if (marker != 67) {
								break recordFile;
							}
						} else if ((settings.fileType == DESFireFile.FileType.RecordLinear ? 74 : 81) != 81) {
							break recordFile;
						}
						if (settings.fileType != DESFireFile.FileType.Value) {
							throw new NxpNfcLibException("Unknown File type");
						}
						DESFireFile.ValueFileSettings valueSettings = (DESFireFile.ValueFileSettings) settings;
						if (valueSettings.getNumberOfAdditionalAccessRights() != null) {
							int next = opCounter + 67;
							stateIndex = next % 128;
							int nextParity = next % 2;
							// OR-ing the int constant into a byte keeps only its low 8 bits, which
							// is 0x80.
							encoded[0] |= 0xffffff80;
							encoded = CustomModules.getUtility()
									.append(new byte[][]{encoded, {valueSettings.getNumberOfAdditionalAccessConditions()},
									valueSettings.getNumberOfAdditionalAccessRights()});
						}
						return encoded;
					}
				}
				DESFireFile.RecordFileSettings recordSettings = (DESFireFile.RecordFileSettings) settings;
				if (recordSettings.getNumberOfAdditionalAccessRights() != null) {
					int next = stateIndex + 45;
					opCounter = next % 128;
					int nextParity = next % 2;
					encoded[0] |= 0xffffff80;
					encoded = CustomModules.getUtility()
							.append(new byte[][]{encoded, {recordSettings.getNumberOfAdditionalAccessConditions()},
							recordSettings.getNumberOfAdditionalAccessRights()});
				}
				return encoded;
			}
			DESFireFile.DataFileSettings dataSettings = (DESFireFile.DataFileSettings) settings;
			if (dataSettings.getNumberOfAdditionalAccessRights() != null) {
				encoded[0] |= 0xffffff80;
				encoded = CustomModules.getUtility()
						.append(new byte[][]{encoded, {dataSettings.getNumberOfAdditionalAccessConditions()},
						dataSettings.getNumberOfAdditionalAccessRights()});
			}
		}
		return encoded;
	}

	@Override
	public byte[] getVersion() {
		IDESFireEV1.CommunicationType type;
		if ((secureMessaging ? 30 : 57) != 57) {
			int counter = stateIndex + 61;
			opCounter = counter % 128;
			if (counter % 2 == 0) {
				type = IDESFireEV1.CommunicationType.MACed;
				try {
					int length = ((Object[]) null).length;
				} catch (Throwable e) {
					throw e;
				}
			} else {
				type = IDESFireEV1.CommunicationType.MACed;
			}
		} else {
			type = IDESFireEV1.CommunicationType.Plain;
			int counter = stateIndex + 59;
			opCounter = counter % 128;
			int parity = counter % 2;
		}
		return super.readVersion(type, type);
	}

	/**
	 * Pairs a key number with its payload. The array is stored as given, not copied.
	 */
	static final class BytePair {
		public final byte keyNumber;
		public final byte[] payload;

		BytePair(byte keyNumber, byte[] payload) {
			this.keyNumber = keyNumber;
			this.payload = payload;
		}
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
