/*
 * Wraps an Android MifareClassic handle for Classic EV1 cards and adds an originality check and a
 * load modulation setting. getClassicEV1 builds the wrapper from a discovered Tag and stores the
 * NfcA tech, the tag id and the MifareClassic handle in fields that getTagName, getType and
 * setLoadModulationStrength later read. doOriginalityCheck gets the card UID, uses readSignature
 * to read a 32-byte signature from sector 17 after authenticating with keyB, and passes both to
 * verifySignature. verifySignature rebuilds an EC public key, DER-encodes the raw r and s values,
 * and verifies the signature over the UID. Stored strings such as keyB are turned into plain text
 * by decrypt through a table lookup.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

public class MFClassicEV1 extends MFClassic implements IMFClassicEV1 {
	private static final String TAG = "MFClassicEV1";

	/**
	 * offset, direct, forward and table are read only by decrypt: direct and forward choose its
	 * branch, table is the lookup array and offset is subtracted from each entry it looks up.
	 */
	private static int offset = 238;
	private static boolean direct = true, forward = true;
	private static char[] table = new char[] {};

	public MFClassicEV1(MifareClassic mifareClassic) {
		super(mifareClassic);
	}

	/**
	 * Static initializers run in textual order, so table, offset and the flags above are already
	 * set when decrypt runs here during class loading.
	 */
	private static String keyB = decrypt("").intern();

	/**
	 * @param tag the tag discovered by Android
	 * @return Instance of this type of tag, or null if the specified tag does
	 * not contain MifareClassic.
	 */
	public static IMFClassicEV1 getClassicEV1(Tag tag) {
		// A null tag throws instead of returning null, unlike the other cases below.
		if (tag == null) {
			throw new NullPointerException();
		}

		if (!NxpNfcLib.getInstance().isActivityRegistered()) {
			return null;
		}

		// These assignments fill fields shared with the other methods, so getTagName and
		// setLoadModulationStrength depend on a prior successful call here.
		nfcaTech = NfcA.get(tag);
		if (nfcaTech == null) {
			return null;
		}

		id = nfcaTech.getTag().getId();
		mfClassic = MifareClassic.get(tag);
		if (mfClassic == null) {
			return null;
		}
		MFClassicEV1 classic = new MFClassicEV1(mfClassic);
		try {
			// The handle is closed right after construction; any method that later transceives
			// must connect first, as setLoadModulationStrength does.
			mfClassic.close();
		} catch (IOException e) {
			NxpLogUtils.e(TAG, e.getMessage(), e);
		}

		return classic;
	}

	@Override
	public CardType getType() {
		NxpLogUtils.d(TAG, "getType PARAMETERS: Type:" + mfClassic.getType());
		// Always reports the EV1 card type; the underlying MifareClassic type is only logged.
		return CardType.MIFAREClassicEV1;
	}

	/**
	 * This function verifies the signature received from the tag against the
	 * manufacturer's public key.
	 */
	@Override
	public boolean doOriginalityCheck() {
		NxpLogUtils.d(TAG, "doOriginalityCheck");
		boolean verified = false;
		// currently 4K cards not supported.
		if (size == 4096) {
			// size is the field that getTagName sets from the SAK, so once it has reported a 4K
			// card this call throws instead of checking.
			throw new UnsupportedOperationException(
					"do originality check is not supported in MIFARE EV1 Classic 4K cards");
		}
		String errMsg = "";
		try {
			byte[] uid = null;
			// get manufacturer UID
			try {
				// If the manufacturer UID can't be read, the plain UID is used as the signed
				// message, unless it is an FNUID, which needs sector 0 authentication first.
				uid = getManufacturerUID();
			} catch (Exception e) {
				// check if we have FNUID
				uid = getUID();
				if (isFNUID(uid)) {
					throw new UsageException(
							"UID found is FNUID: Authentication of sector0 is required");
				}
			}

			// readSignature returns null on any failure, which skips verification and leaves
			// verified false.
			byte[] signature = readSignature();

			if (signature != null && signature.length > 0 && uid != null) {
				ECPublicKeySpec publicKeySpec = null;

				if (uid.length > 0) {
					String pkey = decrypt("").intern();

					BigInteger p = new BigInteger("", 16);
					ECFieldFp primefield = new ECFieldFp(p);
					BigInteger a = new BigInteger("", 16);
					BigInteger b = new BigInteger("", 16);
					java.security.spec.EllipticCurve curve = new java.security.spec.EllipticCurve(
							primefield, a, b);
					BigInteger x = new BigInteger("", 16);
					BigInteger y = new BigInteger("", 16);
					ECPoint basepoint = new ECPoint(x, y);
					BigInteger order = new BigInteger("", 16);

					ECParameterSpec ecps = new ECParameterSpec(curve,
							basepoint, order, 1);
					// Only a 66-character uncompressed point key is accepted: after the "04"
					// prefix, characters 2 to 33 give x and 34 to 65 give y, 16 bytes each.
					if (pkey != null && pkey.length() == 66
							&& pkey.startsWith("04")) {
						x = new BigInteger(pkey.substring(2, 34), 16);
						y = new BigInteger(pkey.substring(34, 66), 16);
						ECPoint P = new ECPoint(x, y);
						publicKeySpec = new ECPublicKeySpec(P, ecps);
					}

					try {
						verified = verifySignature(publicKeySpec, signature, uid);
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
				}
			}

			if (verified) {
				verified = true;

				errMsg = "Signature verified with Acme Public key";

			} else {
				verified = false;
				errMsg = "Signature can't be verified";
			}

		} catch (UsageException e) {
			// Rethrown so the FNUID case reaches the caller instead of falling into the generic
			// handler below, which would just return false.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			NxpLogUtils.e(TAG, e.getMessage(), e);
			errMsg = "Tag does not support Read Signature command";
		}
		// errMsg is only logged; the boolean is the method's only result.
		NxpLogUtils.d(TAG, "doOriginalityCheck RESULT: verified" + errMsg);
		return verified;
	}

	private static boolean verifySignature(ECPublicKeySpec pubKey,
			byte[] signature, byte[] message) throws NoSuchAlgorithmException {
		KeyFactory kf = null;
		try {
			// If the first algorithm name isn't available a second is tried; if that also fails,
			// NoSuchAlgorithmException goes to doOriginalityCheck, which prints it and leaves
			// verified false.
			kf = KeyFactory.getInstance("");
		} catch (NoSuchAlgorithmException e) {
			kf = KeyFactory.getInstance("");
		}
		if (kf == null) {
			return false;
		}
		boolean verified = false;
		try {
			PublicKey publicKey = kf.generatePublic(pubKey);
			Signature sgn = Signature.getInstance("");
			sgn.initVerify(publicKey);

			// The card returns r followed by s as two 16-byte unsigned values; only the first 32
			// bytes of the signature are used.
			byte[] r = Arrays.copyOfRange(signature, 0, 16);
			byte[] s = Arrays.copyOfRange(signature, 16, 32);
			boolean bigRr = false, bigSr = false;
			if ((r[0] & 0x80) != 0) {
				bigRr = true;
			}
			if ((s[0] & 0x80) != 0) {
				bigSr = true;
			}

			// signature to DER encoding
			byte[] derEncR = new byte[r.length];
			byte[] derEncS = new byte[s.length];
			if (bigRr) {
				derEncR = new byte[r.length + 1];
			}
			if (bigSr) {
				derEncS = new byte[s.length + 1];
			}

			// Example: r with its top bit set and s without gives derEncR of 17 and derEncS of 16,
			// so derEnc has 39 bytes, derEnc[1] is 37, r sits at 5 to 20, s's tag and length at 21
			// and 22, and s at 23 to 38.
			byte[] derEnc = new byte[6 + derEncR.length + derEncS.length];

			// byte arr DER structure
			derEnc[0] = (byte) 0x30; // SEQ
			derEnc[1] = (byte) (derEnc.length - 2); // LEN - Value=4+rlen+slen
			derEnc[2] = (byte) 0x02; // INT for r
			derEnc[3] = (byte) derEncR.length; // LEN of R
			derEnc[4 + derEncR.length] = (byte) 0x02; // INT for s
			derEnc[5 + derEncR.length] = (byte) derEncS.length; // LEN for S

			// incase of 17byte R or S add 0x00 byte in value/data/contents.
			// check MSB bit if is 1 then it will be treated as -ve representing
			// with an additional 0x00 byte
			if (bigRr) {
				derEnc[4] = (byte) 0x00;
			}
			if (bigSr) {
				derEnc[6 + derEncR.length] = (byte) 0x00;
			}

			// copy r and s to DER
			System.arraycopy(r, 0, derEnc, 4 + derEncR.length - r.length,
					r.length);
			// Both values are copied right-aligned in their INTEGER slots, so a slot one byte
			// longer keeps its leading 0x00.
			System.arraycopy(s, 0, derEnc, 6 + derEncR.length + derEncS.length
					- s.length, s.length);

			sgn.update(message);
			// Java's Signature expects the DER form built above, not the raw 32 bytes.
			verified = sgn.verify(derEnc);

		} catch (SignatureException e) {
			NxpLogUtils.e(TAG, e.getMessage(), e);
			return false;
		} catch (InvalidKeySpecException e) {
			NxpLogUtils.e(TAG, e.getMessage(), e);
			return false;
		} catch (InvalidKeyException e) {
			NxpLogUtils.e(TAG, e.getMessage(), e);
			return false;
		}

		return verified;
	}

	private byte[] readSignature() {
		try {
			// Blocks 0x45 and 0x46 (69 and 70) are the second and third blocks of sector 17, which
			// spans blocks 68 to 71 at four blocks per sector, so this sector is authenticated
			// first.
			authenticateSectorWithKeyB(17,
					Utilities.stringToBytes(keyB));
			byte[] read1 = readBlock(0x45);
			byte[] read2 = readBlock(0x46);

			// Each read must return at least 16 bytes; otherwise arraycopy throws and the method
			// returns null.
			byte[] ecSign = new byte[32];
			System.arraycopy(read1, 0, ecSign, 0, 16);
			System.arraycopy(read2, 0, ecSign, 16, 16);

			return ecSign;
		} catch (Exception e) {
			NxpLogUtils.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Gives the Tag Name as MIFARE Classic EV1 1K and MIFARE Classic EV1 4K.
	 * 
	 * @return tag name
	 */
	@Override
	public String getTagName() {
		String tmpTagName = "";
		// Besides naming the tag, this sets the type and size fields as a side effect;
		// doOriginalityCheck reads size for its 4K check.
		switch (nfcaTech.getSak()) {
		case 0x01:
		case 0x08:
		case 0x28:
		case 0x88:
			type = MifareClassic.TYPE_CLASSIC;
			size = MifareClassic.SIZE_1K;

			tmpTagName = "MIFARE Classic EV1 1K";
			break;

		case 0x18:
		case 0x38:
			type = MifareClassic.TYPE_CLASSIC;
			size = MifareClassic.SIZE_4K;
			tmpTagName = "MIFARE Classic EV1 4K";
			break;

		default:
			// Any SAK outside the six values above is treated as a card that isn't a Classic EV1.
			throw new NxpNfcLibException(
					"Tag incorrectly enumerated as MIFARE Classic, SAK = "
							+ nfcaTech.getSak());
		}
		NxpLogUtils.d(TAG, "Type : " + type);
		NxpLogUtils.d(TAG, "Size : " + size);
		return tmpTagName;
	}

	/**
	 * Sets the load modulation strength of the card.
	 * @param keyA key A of sector 0
	 * @param ldMod the load modulation to set
	 * @return true if the card acknowledged the command
	 */
	@Override
	public boolean setLoadModulationStrength(byte[] keyA,
			EnumLoadModulation ldMod) {
		NxpLogUtils.d(TAG, "setLoadModulationStrength API called");
		boolean status = false;
		byte[] cmd, result;
		try {
			mfClassic.connect();
			// The second byte is 0x00 for low modulation and 0x20 for every other
			// EnumLoadModulation value.
			cmd = new byte[] { 0x43,
					ldMod == EnumLoadModulation.EnumLoadModulationLow ? (byte) 0x00
							: (byte) 0x20 };
			// Sector 0 is authenticated with keyA after connecting and before the command is sent.
			authenticateSectorWithKeyA(0, keyA);
			result = mfClassic.transceive(cmd);
			if (result != null) {
				if (result.length > 0) {
					// Success requires a first response byte of 0x0A; any other reply or an
					// exception returns false.
					if (result[0] == 0x0A) {
						status = true;
					}
				}
			}
		} catch (Exception e) {
			status = false;
			NxpLogUtils.e(TAG, e.getMessage(), e);
		} finally {
			// The connection is closed whether the command succeeded or failed.
			try {
				if (mfClassic != null) {
					if (mfClassic.isConnected()) {
						mfClassic.close();
					}
				}
			} catch (Exception ex) {
				NxpLogUtils.e(TAG, ex.getMessage(), ex);
			}
		}
		return status;
	}


	private static String decrypt(String eString) {

		try {
			byte[] stringToBytesASCII = eString.getBytes("ISO-8859-1");
			// Only this branch runs while direct stays true: input bytes are read in reverse
			// order, so output character 0 comes from the last input byte.
			if ((direct)) {
				char[] blocks;

				blocks = new char          [stringToBytesASCII.length ];
				for (int i = 0; i < blocks.length; i++) {
					// Each signed byte plus 127 indexes table; for example byte 65 reads
					// table[192], and offset is then subtracted to give the character.
					blocks[i] = (char) (table[(int) stringToBytesASCII[blocks.length
							- 1 - i] + 127] - offset);
				}
				return new String(blocks);
			} else {

				if (forward) {
					char[] blocks2 = new char[(int) stringToBytesASCII.length];
					for (int j = 0; j < blocks2.length; j++) {
						blocks2[j] = (char) (table[(int) stringToBytesASCII[blocks2.length
								- 1 - j] - 127] - offset);
					}
					return new String(blocks2);
				}
				char[] block = new char[(int) stringToBytesASCII.length];

				for (int i = 0; i < block.length; i++) {
					block[i] = (char) (table[stringToBytesASCII[block.length
							- 1 - i] - 127] - offset);
				}

				return new String(block);
			}

		} catch (java.io.UnsupportedEncodingException e) {
			// ISO-8859-1 is a charset every Java platform must support, so this wrapper is not
			// expected to run.
			throw new RuntimeException(e);
		}
	}

}
