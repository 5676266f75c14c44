/*
 * Stand-in: an NFC Forum Type 2 tag (NTAG or MIFARE Ultralight) on an NFC-A reader. It answers
 * GET_VERSION (60h) with the version it was made with, or refuses it when made without one, and
 * READ (30h) with four of its own pages, rolling over at the end. Every other command is refused.
 * A refusal (NAK) throws NxpNfcLibException, as NfcAReader does when Android reports it.
 */
package com.ralvelor.nfclib.sim;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

public class SimulatedType2Tag implements IReader {

	private final byte[] uid;
	private final byte[] version;
	private final byte[] pages;
	private boolean connected;
	private long timeout;

	/** version null: the tag refuses GET_VERSION. */
	public SimulatedType2Tag(byte[] uid, byte[] version, int pageCount) {
		this.uid = uid;
		this.version = version;
		this.pages = new byte[pageCount * 4];
		// Only the UID bytes are set; a real tag also holds the check bytes BCC0 in page 0 byte 3
		// and BCC1 in page 2 byte 0, which stay zero here.
		System.arraycopy(uid, 0, pages, 0, 3);
		System.arraycopy(uid, 3, pages, 4, 4);
	}

	@Override
	public byte[] transceive(byte[] command) {
		if (!connected) {
			throw new NxpNfcLibException("Tag is not connected");
		}
		if (command.length == 1 && command[0] == 0x60 && version != null) {
			return version.clone();
		}
		int pageCount = pages.length / 4;
		if (command.length == 2 && command[0] == 0x30 && (command[1] & 0xFF) < pageCount) {
			byte[] answer = new byte[16];
			for (int i = 0; i < 16; i++) {
				answer[i] = pages[((command[1] & 0xFF) * 4 + i) % pages.length];
			}
			return answer;
		}
		throw new NxpNfcLibException("Transceive failed");
	}

	@Override
	public void connect() {
		connected = true;
	}

	@Override
	public void close() {
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public long getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	@Override
	public ProtocolDetails getProtocolDetails() {
		ProtocolDetails details = new ProtocolDetails();
		details.uid = uid;
		details.atqa = new byte[] { 0x44, 0x00 };
		details.sak = 0;
		return details;
	}
}
