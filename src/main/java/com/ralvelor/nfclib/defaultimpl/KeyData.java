/*
 * Holds one Key in a mutable field; getKey returns null until setKey is called.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IKeyData;

import java.security.Key;

/**
 * Holds a key for the crypto module.
 */
public class KeyData implements IKeyData {

	private Key key;

	@Override
	public Key getKey() {
		return key;
	}

	@Override
	public void setKey(Key key) {
		this.key = key;
	}
}
