package com.ralvelor.nfclib;

import static org.junit.Assert.assertEquals;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.ralvelor.nfclib.sim.SimulatedType2Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NFC-A: the detection step behind the licence check, through UltralightStrategy. */
@RunWith(RobolectricTestRunner.class)
public class UltralightStrategyTest {

	private static final byte[] UID = { 0x04, 0x5A, 0x13, 0x22, 0x6B, 0x48, (byte) 0x80 };

	private static CardType detect(byte[] version, int pageCount) {
		Bundle nfcA = new Bundle();
		nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
		nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] { 0x44, 0x00 });
		Tag tag = Tag.createMockTag(UID, new int[] { TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT },
				new Bundle[] { nfcA, new Bundle() }, 0L);
		return NxpNfcLib.getInstance().detect(tag, new SimulatedType2Tag(UID, version, pageCount));
	}

	@Test
	public void ntagFromGetVersionOrFromReadingPage20h() {
		// GET_VERSION answer of the NTAG213 data sheet
		assertEquals(CardType.NTag213, detect(new byte[] { 0, 4, 4, 2, 1, 0, 0x0F, 3 }, 45));
		// NTAG203 refuses GET_VERSION and the Ultralight C command, but reads page 20h
		assertEquals(CardType.NTag203X, detect(null, 42));
	}
}
