package com.ralvelor.nfclib.defaultimpl;

import static com.ralvelor.nfclib.utils.Utilities.dumpBytes;
import static com.ralvelor.nfclib.utils.Utilities.stringToBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** CMAC key diversification. */
@RunWith(RobolectricTestRunner.class)
public class SecureKeyGeneratorTest {

	private static final byte[] AES_KEY = stringToBytes("00112233445566778899AABBCCDDEEFF");
	private static final byte[] M = stringToBytes("04782E21801D803042F54E585020416275");
	private static final byte[] TWO_KEY = stringToBytes("00112233445566778899AABBCCDDEEFF0011223344556677");
	private static final byte[] THREE_KEY = stringToBytes("00112233445566778899AABBCCDDEEFF0102030405060708");

	private final SecureKeyGenerator generator = SecureKeyGenerator.getInstance(new CustomModules());

	@Test
	public void diversifiesAes128KeyAsInTheApplicationNote() {
		assertEquals("A8DD63A3B89D54B37CA802473FDA9175",
				dumpBytes(generator.getCMACDiversifiedKeyBytesFromKeyBytes(AES_KEY, M, KeyType.AES128)));
	}

	@Test
	public void diversifiesTripleDesKeysKeepingTheKeyVersionBits() {
		byte[] m = Arrays.copyOf(M, 15);
		byte[] twoKey = generator.getCMACDiversifiedKeyBytesFromKeyBytes(TWO_KEY, m, KeyType.TWO_KEY_THREEDES);
		byte[] threeKey = generator.getCMACDiversifiedKeyBytesFromKeyBytes(THREE_KEY, m, KeyType.THREE_KEY_THREEDES);
		assertEquals(16, twoKey.length);
		assertEquals(24, threeKey.length);
		for (int i = 0; i < 8; i++) {
			assertEquals(TWO_KEY[i] & 1, twoKey[i] & 1);
			assertEquals(THREE_KEY[i] & 1, threeKey[i] & 1);
		}
	}

	@Test
	public void rejectsWrongKeyLengthsAndLongDiversificationInput() {
		assertThrows(UsageException.class,
				() -> generator.getCMACDiversifiedKeyBytesFromKeyBytes(TWO_KEY, M, KeyType.AES128));
		assertThrows(UsageException.class,
				() -> generator.getCMACDiversifiedKeyBytesFromKeyBytes(AES_KEY, M, KeyType.THREE_KEY_THREEDES));
		assertThrows(UsageException.class,
				() -> generator.getCMACDiversifiedKeyBytesFromKeyBytes(AES_KEY, new byte[32], KeyType.AES128));
		assertThrows(UsageException.class,
				() -> generator.getCMACDiversifiedKeyBytesFromKeyBytes(TWO_KEY, new byte[16], KeyType.TWO_KEY_THREEDES));
	}
}
