/*
 * NxpNfcLib.detect calls setTag, then detect. A RuntimeException from detect goes to
 * handleException, which may rethrow it as NxpNfcLibException or return so detection continues.
 */
package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

/**
 * A card-detection strategy: it is given the tag, detects the card type over the modules, and
 * turns runtime failures into NxpNfcLibException.
 */
interface NfcTagCallback {

	void setTag(Tag tag);

	void handleException(RuntimeException exception) throws NxpNfcLibException;

	CardType detect(CustomModules modules) throws NxpNfcLibException;
}
