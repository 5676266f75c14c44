package com.ralvelor.nfclib.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.sim.SimulatedClassicCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MFClassicEV1Test {
	private static final byte[] KEY = { -1, -1, -1, -1, -1, -1 };
	private static final byte[] UID = { 0x11, 0x22, 0x33, 0x44 };

	private static MFClassicEV1 card(short sak) {
		MFClassicEV1 card = new MFClassicEV1(MifareClassic.get(new SimulatedClassicCard(UID, sak).tag));
		card.getReader().connect();
		return card;
	}

	@Test
	public void factoriesGiveNullWhileNoActivityIsRegistered() {
		SimulatedClassicCard sim = new SimulatedClassicCard(UID, (short) 0x08);
		assertNull(MFClassic.get(sim.tag));
		assertNull(MFClassicEV1.getClassicEV1(sim.tag));
	}

	@Test
	public void writesReadsAndCountsInAnAuthenticatedSector() {
		MFClassicEV1 card = card((short) 0x08);
		card.authenticateSectorWithKeyA(1, KEY);
		byte[] data = new byte[16];
		Arrays.fill(data, (byte) 0x5A);
		card.writeBlock(4, data);
		assertArrayEquals(data, card.readBlock(4));

		ByteBuffer value = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		value.putInt(100).putInt(~100).putInt(100).put(new byte[] { 5, ~5, 5, ~5 });
		card.writeBlock(5, value.array());
		card.increment(5, 25);
		card.transfer(5);
		assertEquals(125, ByteBuffer.wrap(card.readBlock(5)).order(ByteOrder.LITTLE_ENDIAN).getInt());

		assertEquals("MIFARE Classic EV1 1K", card.getTagName());
		assertTrue(card.setLoadModulationStrength(KEY, EnumLoadModulation.EnumLoadModulationLow));
	}

	@Test
	public void wrongKeyIsRefusedAndLeavesTheSectorClosed() {
		MFClassicEV1 card = card((short) 0x08);
		assertThrows(NxpNfcLibException.class, () -> card.authenticateSectorWithKeyB(1, new byte[6]));
		assertThrows(NxpNfcLibException.class, () -> card.readBlock(4));
	}

	@Test
	public void tagNameFollowsTheSak() {
		assertEquals("MIFARE Classic EV1 4K", card((short) 0x18).getTagName());
		assertThrows(NxpNfcLibException.class, () -> card((short) 0x09).getTagName());
	}
}
