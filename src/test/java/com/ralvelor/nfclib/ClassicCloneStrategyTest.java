package com.ralvelor.nfclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.sim.SimulatedClassicCard;
import com.ralvelor.nfclib.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Classic part: the detection step that follows getCardType's licence check. */
@RunWith(RobolectricTestRunner.class)
public class ClassicCloneStrategyTest {

	/**
	 * The test begins behind the licence check: it gives the library the registered state that a
	 * refused key never gives, so that MFClassic.get hands the strategy the card.
	 */
	@Before
	public void beginBehindTheLicenceCheck() throws Exception {
		setRegistered(true);
	}

	@After
	public void leave() throws Exception {
		setRegistered(false);
	}

	private static void setRegistered(boolean registered) throws Exception {
		Field field = NxpNfcLib.class.getDeclaredField("registered");
		field.setAccessible(true);
		field.setBoolean(NxpNfcLib.getInstance(), registered);
	}

	@Test
	public void genuineCardIsClassicAndCloneIsNot() {
		SimulatedClassicCard genuine = new SimulatedClassicCard(new byte[] { 0x11, 0x22, 0x33, 0x44 }, (short) 0x08);
		assertEquals(CardType.MIFAREClassic, NxpNfcLib.getInstance().detect(genuine.tag));

		SimulatedClassicCard clone = new SimulatedClassicCard(new byte[] { 0x11, 0x22, 0x33, 0x44 }, (short) 0x08);
		// block 0 with the Fudan signature: SAK 08, ATQA 04 00, "bcdefghi"
		clone.blocks[0] = Utilities.stringToBytes("11223344000804006263646566676869");
		// the clone message is blank, so the clone path ends in the library's exception
		assertThrows(NxpNfcLibException.class, () -> NxpNfcLib.getInstance().detect(clone.tag));
	}
}
