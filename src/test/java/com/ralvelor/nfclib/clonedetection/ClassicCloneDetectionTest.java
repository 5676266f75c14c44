package com.ralvelor.nfclib.clonedetection;

import static com.ralvelor.nfclib.utils.Utilities.stringToBytes;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.exceptions.UsageException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Clone detection on a MIFARE Classic block 0. */
@RunWith(RobolectricTestRunner.class)
public class ClassicCloneDetectionTest {

	@Test
	public void detectsVendorSignatureInBlockZero() {
		// UID 11 22 33 44, BCC, then the Fudan signature: SAK 08, ATQA 04 00, "bcdefghi"
		assertTrue(ClassicCloneDetection.detectCloneCard(stringToBytes("11223344000804006263646566676869")));
		// the same bytes after SAK 20
		assertTrue(ClassicCloneDetection.detectCloneCard(stringToBytes("11223344002004006263646566676869")));
		assertFalse(ClassicCloneDetection.detectCloneCard(stringToBytes("A1B2C3D4DE080400034B198E27A2501D")));
		assertThrows(UsageException.class, () -> ClassicCloneDetection.detectCloneCard(new byte[15]));
	}

	@Test
	public void checkNxpCardIsTrueForAnotherManufacturer() {
		assertFalse(ClassicCloneDetection.checkNxpCard(stringToBytes("04112233445566")));
		assertTrue(ClassicCloneDetection.checkNxpCard(stringToBytes("05112233445566")));
	}
}
