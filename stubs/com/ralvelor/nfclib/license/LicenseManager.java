// Stand-in: the licence service of the NFC library. It refuses every key; no key is made here
// and no path marks a key valid. incrementCounter() counts successful card authentications.
package com.ralvelor.nfclib.license;

public final class LicenseManager {

	private static int counter;

	private LicenseManager() {
	}

	/** Always false: this stand-in holds no licence and validates no key. */
	public static boolean isKeyValid(String packageName, String licenseKey) {
		return false;
	}

	public static synchronized void incrementCounter() {
		counter++;
	}
}
