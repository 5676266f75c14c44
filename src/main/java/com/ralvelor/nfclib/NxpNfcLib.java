/*
 * Keeps one lazily created instance that gates tag work on a licence-checked activity: until
 * registerActivity succeeds, dispatch does nothing and getCardType throws. getCardType picks a
 * reader for the tag's technology and installs it as the transceive module of the shared
 * CustomModules. It then asks either a DESFire GetVersion exchange or the ordered detection
 * strategies for the card type.
 */
package com.ralvelor.nfclib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.Build;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Entry point of NfcLib: registers the application's activity under its licence key, runs NFC
 * foreground dispatch for it, and tells the card type of a discovered tag. One instance, holding
 * the one CustomModules of the process.
 */
public class NxpNfcLib {

	private static final String TAG = "NxpNfcLib";
	/**
	 * GetVersion (native 60h) wrapped in an ISO 7816-4 APDU with class 90h, no data and Le 00.
	 */
	private static final byte[] GET_VERSION = { (byte) 0x90, 0x60, 0x00, 0x00, 0x00 };
	/**
	 * Asks the card for its next answer frame (native AFh), in the same wrapping.
	 */
	private static final byte[] ADDITIONAL_FRAME = { (byte) 0x90, (byte) 0xAF, 0x00, 0x00, 0x00 };

	private static NxpNfcLib instance;

	private final LibraryManager libraryManager = new LibraryManager();
	private final EntryList entries = new EntryList();
	private Activity activity;
	private boolean registered;

	private NxpNfcLib() {
		// The NFC-A detection strategies, tried in the order added: ClassicCloneStrategy first (it
		// does no I/O on a tag that is not a MIFARE Classic), then UltralightStrategy.
		entries.add(new ClassicCloneStrategy());
		entries.add(new UltralightStrategy());
	}

	public static synchronized NxpNfcLib getInstance() {
		if (instance == null) {
			instance = new NxpNfcLib();
		}
		return instance;
	}

	/**
	 * Registers the activity when the licence service accepts the key.
	 *
	 * @throws NxpNfcLibException when the key is refused; the activity stays unregistered
	 */
	public void registerActivity(Activity activity, String licenseKey) throws NxpNfcLibException {
		// A refused key throws before any field changes, so an earlier registration stays in
		// force; nothing in this class ever clears registered.
		if (!LicenseManager.isKeyValid(activity.getPackageName(), licenseKey)) {
			throw new NxpNfcLibException("License key is not valid; the activity is not registered.");
		}
		this.activity = activity;
		registered = true;
	}

	public boolean isActivityRegistered() {
		return registered;
	}

	/**
	 * Sends every discovered tag to the registered activity (call from onResume). Does nothing
	 * while no activity is registered.
	 */
	public void startForeGroundDispatch() {
		NfcAdapter adapter = registeredAdapter();
		if (adapter != null) {
			// SINGLE_TOP lets the activity that is already running receive the tag intent, instead
			// of a new instance being started.
			Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// From API 31 a PendingIntent needs an explicit mutability flag; it must be mutable so
			// the system can add the tag extras.
			int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
			adapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, flags), null,
					null);
		}
	}

	/**
	 * Stops the foreground dispatch (call from onPause). Does nothing while no activity is
	 * registered.
	 */
	public void stopForeGroundDispatch() {
		NfcAdapter adapter = registeredAdapter();
		if (adapter != null) {
			adapter.disableForegroundDispatch(activity);
		}
	}

	/**
	 * Null when no activity is registered or the device has no NFC adapter, so both dispatch
	 * methods then do nothing.
	 */
	private NfcAdapter registeredAdapter() {
		if (!registered) {
			NxpLogUtils.d(TAG, "No registered activity: foreground dispatch is not used.");
			return null;
		}
		return NfcAdapter.getDefaultAdapter(activity);
	}

	public CustomModules getCustomModules() {
		return libraryManager.getSupportModules();
	}

	/**
	 * The type of the card in a tag intent; its reader becomes the transceive module.
	 *
	 * @throws NxpNfcLibException while no activity is registered (before the tag is touched), when
	 *             the intent holds no tag, or when detection fails
	 */
	public CardType getCardType(Intent intent) throws NxpNfcLibException {
		if (!registered) {
			throw new NxpNfcLibException("No activity is registered with a valid license key.");
		}
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) {
			throw new NxpNfcLibException("The intent holds no tag.");
		}
		return detect(tag);
	}

	/** The step after the licence check: the reader for the tag's technology, then detection. */
	CardType detect(Tag tag) {
		// IsoDep wins over NfcV and NfcA. A tag that also lists NfcA gives its IsoDepReader the
		// NfcA ATQA and SAK; without NfcA the reader gets null and -1.
		IsoDep isoDep = IsoDep.get(tag);
		NfcA nfcA = NfcA.get(tag);
		NfcV nfcV = NfcV.get(tag);
		IReader reader;
		if (isoDep != null) {
			reader = new IsoDepReader(isoDep, nfcA != null ? nfcA.getAtqa() : null,
					nfcA != null ? nfcA.getSak() : (short) -1);
		} else if (nfcV != null) {
			reader = new NfcVReader(nfcV);
		} else if (nfcA != null) {
			reader = new NfcAReader(nfcA);
		} else {
			// No usable technology: the transceive module keeps whatever reader it had before.
			return CardType.UnknownCard;
		}
		return detect(tag, reader);
	}

	/**
	 * Sets the reader as the transceive module first, then detects: ISO-DEP by GetVersion, NFC-A
	 * through the strategies, else UnknownCard.
	 */
	CardType detect(Tag tag, IReader reader) {
		// Installed before any detection, because detectByGetVersion and the strategies reach the
		// card only through the modules.
		libraryManager.setApduHandler(new AndroidApduHandler(reader));
		List<String> techs = Arrays.asList(tag.getTechList());
		// An IsoDep tag is decided by GetVersion alone; the strategies are not tried, even when
		// NfcA is also listed.
		if (techs.contains(IsoDep.class.getName())) {
			return detectByGetVersion(getCustomModules().getTransceive());
		}
		if (techs.contains(NfcA.class.getName())) {
			for (NfcTagCallback entry : entries.getEntries()) {
				// Each strategy gets the tag just before its detect call. A strategy that throws,
				// or returns UnknownCard, passes the turn to the next one, unless handleException
				// rethrows.
				entry.setTag(tag);
				CardType cardType = CardType.UnknownCard;
				try {
					cardType = entry.detect(getCustomModules());
				} catch (RuntimeException e) {
					entry.handleException(e);
				}
				if (cardType != CardType.UnknownCard) {
					return cardType;
				}
			}
		}
		return CardType.UnknownCard;
	}

	/**
	 * DESFire GetVersion: the hardware part is vendor, type, subtype, major, minor, storage,
	 * protocol, then status 91 AF; two more frames follow, the last ending in 91 00.
	 */
	private static CardType detectByGetVersion(IApduHandler handler) {
		byte[] hardware = handler.apduExchange(GET_VERSION);
		byte[] answer = hardware;
		// At most two extra frames are fetched; an answer that still ends in 91 AF after them
		// fails the 91 00 test below.
		for (int frame = 0; frame < 2 && hasStatus(answer, (byte) 0xAF); frame++) {
			answer = handler.apduExchange(ADDITIONAL_FRAME);
		}
		// Nine bytes are the seven hardware bytes plus the status word. A null first answer is
		// also the last answer, so hasStatus rejects it before hardware.length is read.
		if (!hasStatus(answer, (byte) 0x00) || hardware.length < 9 || hardware[0] != 0x04) {
			return CardType.UnknownCard;
		}
		// Example: a first answer 04 01 01 12 00 … 91 AF, with later frames ending in 91 AF and 91
		// 00, has type 01 and major 12, so DESFireEV2.
		byte type = hardware[1];
		byte major = hardware[3];
		if (type == 0x01 && major == 0x01) {
			return CardType.DESFireEV1;
		} else if (type == 0x01 && major == 0x12) {
			return CardType.DESFireEV2;
		} else if (type == 0x08) {
			return CardType.DESFireLight;
		} else if (type == 0x04 && major == 0x10) {
			return CardType.NTag413DNA;
		} else if (type == 0x04 && major == 0x30) {
			return CardType.NTAG424DNA;
		}
		return CardType.UnknownCard;
	}

	private static boolean hasStatus(byte[] answer, byte status) {
		// Reads the last two bytes as a 91 xx status word; null answers and answers shorter than
		// two bytes never match.
		return answer != null && answer.length >= 2 && answer[answer.length - 2] == (byte) 0x91
				&& answer[answer.length - 1] == status;
	}
}
