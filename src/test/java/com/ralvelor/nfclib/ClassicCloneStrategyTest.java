package com.ralvelor.nfclib;

import static org.junit.Assert.assertEquals;

import com.ralvelor.nfclib.sim.SimulatedClassicCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L2, Classic part: the detection step that follows getCardType's licence check. */
@RunWith(RobolectricTestRunner.class)
public class ClassicCloneStrategyTest {

	@Test
	public void classicCardIsReportedByTheFirstStrategy() {
		SimulatedClassicCard card = new SimulatedClassicCard(new byte[] { 0x11, 0x22, 0x33, 0x44 }, (short) 0x08);
		// MFClassic.get gives null while no activity is registered, so the strategy reports the
		// Classic technology without reading block 0.
		assertEquals(CardType.MIFAREClassic, NxpNfcLib.getInstance().detect(card.tag));
	}
}
