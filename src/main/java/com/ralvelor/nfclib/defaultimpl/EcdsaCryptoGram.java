/*
 * Verifies ECDSA signatures on a curve chosen by name, and turns any RuntimeException during
 * verification into false.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.utils.Utilities;

import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.signers.ECDSASigner;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * ECDSA signature check on a SEC 2 curve (secp128r1, secp224r1) through spongycastle.
 */
final class EcdsaCryptoGram implements IAsymmetricCryptoGram {

	private final ECDomainParameters domain;

	EcdsaCryptoGram(String curveName) {
		X9ECParameters curve = SECNamedCurves.getByName(curveName);
		// The domain is built once per instance and reused by every verification.
		domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
	}

	/**
	 * The key is the hex of an encoded point (04|X|Y), the signature is r|s (two equal halves),
	 * and the message is taken as it is, without hashing. A key that does not decode verifies
	 * nothing.
	 */
	@Override
	public boolean verifySignature(String publicKeyHex, byte[] signature, byte[] message) {
		try {
			ECDSASigner signer = new ECDSASigner();
			signer.init(false, new ECPublicKeyParameters(
					domain.getCurve().decodePoint(Utilities.stringToBytes(publicKeyHex)), domain));
			// Example: a 56-byte signature gives r from bytes 0 to 27 and s from bytes 28 to 55;
			// with an odd length, s takes the extra byte.
			int half = signature.length / 2;
			// BigInteger(1, ...) reads both halves as unsigned numbers.
			return signer.verifySignature(message, new BigInteger(1, Arrays.copyOf(signature, half)),
					new BigInteger(1, Arrays.copyOfRange(signature, half, signature.length)));
		} catch (RuntimeException e) {
			// A point that cannot be decoded, or a null signature, ends here as false.
			return false;
		}
	}
}
