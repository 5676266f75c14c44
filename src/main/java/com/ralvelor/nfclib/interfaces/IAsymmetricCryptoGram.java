/*
 * Takes the public key as hex text; the boolean result tells whether the signature matches.
 */
package com.ralvelor.nfclib.interfaces;

/**
 * ECDSA signature check of an originality signature (raw r||s over the message).
 */
public interface IAsymmetricCryptoGram {

	boolean verifySignature(String publicKeyHex, byte[] signature, byte[] message);
}
