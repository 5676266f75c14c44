package com.ralvelor.nfclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.sim.SimulatedClassicCard;
import com.ralvelor.nfclib.sim.SimulatedNtag413Dna;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Registration and dispatch behind the refused licence, and the detection step of getCardType. */
@RunWith(RobolectricTestRunner.class)
public class NxpNfcLibTest {

	private static final Tag ISO_DEP_TAG = Tag.createMockTag(new byte[] { 4, 1, 2, 3, 4, 5, 6 },
			new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0L);

	@Test
	public void refusedKeyLeavesTheLibraryClosed() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Shadows.shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NxpNfcLib lib = NxpNfcLib.getInstance();
		assertThrows(NxpNfcLibException.class, () -> lib.registerActivity(activity, "YOUR_NXP_LIBRARY_KEY"));
		assertFalse(lib.isActivityRegistered());

		lib.startForeGroundDispatch();
		assertNull(Shadows.shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity());

		IApduHandler before = lib.getCustomModules().getTransceive();
		Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ISO_DEP_TAG);
		assertThrows(NxpNfcLibException.class, () -> lib.getCardType(intent));
		assertSame(before, lib.getCustomModules().getTransceive());
	}

	@Test
	public void isoDepTagWithoutGetVersionIsUnknown() {
		// an ISO-DEP card that knows no DESFire command: 91 1C (illegal command code)
		IReader reader = new IReader() {
			public void connect() {}
			public void close() {}
			public boolean isConnected() { return true; }
			public long getTimeout() { return 0; }
			public void setTimeout(long timeout) {}
			public byte[] transceive(byte[] command) { return new byte[] { (byte) 0x91, 0x1C }; }
			public ProtocolDetails getProtocolDetails() { return new ProtocolDetails(); }
		};
		assertEquals(CardType.UnknownCard, NxpNfcLib.getInstance().detect(ISO_DEP_TAG, reader));
		assertSame(reader, NxpNfcLib.getInstance().getCustomModules().getTransceive().getReader());
	}

	@Test
	public void simulatedNtag413DnaIsDetected() {
		IReader tag = new SimulatedNtag413Dna(new byte[] { 4, 1, 2, 3, 4, 5, 6 }, new byte[16], "JID");
		assertEquals(CardType.NTag413DNA, NxpNfcLib.getInstance().detect(ISO_DEP_TAG, tag));
	}

	@Test
	public void eachReaderKeepsItsOwnTag() {
		Tag second = Tag.createMockTag(new byte[] { 4, 9, 9, 9, 9, 9, 9 }, new int[] { TagTechnology.ISO_DEP },
				new Bundle[] { new Bundle() }, 0L);
		IReader isoDep = new IsoDepReader(IsoDep.get(ISO_DEP_TAG), new byte[] { 0x44, 0 }, (short) 0x20);
		new IsoDepReader(IsoDep.get(second), new byte[] { 0x04, 0 }, (short) 0x28);
		assertArrayEquals(ISO_DEP_TAG.getId(), isoDep.getProtocolDetails().uid);
		assertEquals(0x20, isoDep.getProtocolDetails().sak);

		SimulatedClassicCard card = new SimulatedClassicCard(new byte[] { 1, 2, 3, 4 }, (short) 0x08);
		IReader nfcA = new NfcAReader(NfcA.get(card.tag));
		new NfcAReader(NfcA.get(new SimulatedClassicCard(new byte[] { 5, 6, 7, 8 }, (short) 0x18).tag));
		assertArrayEquals(card.tag.getId(), nfcA.getProtocolDetails().uid);
		assertEquals(0x08, nfcA.getProtocolDetails().sak);
	}
}
