/*
 * Wraps a java.security.Key that can be read and replaced after creation.
 */
package com.ralvelor.nfclib.interfaces;

import java.security.Key;

/**
 * Holds a key for the crypto module.
 */
public interface IKeyData {

	Key getKey();

	void setKey(Key key);
}
