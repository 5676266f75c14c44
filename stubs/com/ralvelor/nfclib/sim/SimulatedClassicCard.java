// Stand-in: a MIFARE Classic 1K/4K card (a device) in the field of Android's NFC controller. It is
// the tag service (android.nfc.INfcTag, as a java.lang.reflect.Proxy) behind an android.nfc.Tag, so
// Android's own MifareClassic talks to it. It answers only the calls made: authentication 60/61 with
// the key of the sector trailer, READ 30, WRITE A0, DECREMENT C0, INCREMENT C1, RESTORE C2,
// TRANSFER B0 and the EV1 load-modulation command 43, as the public Classic command set says. The
// controller does Crypto1, so commands arrive in plain text.
package com.ralvelor.nfclib.sim;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class SimulatedClassicCard implements InvocationHandler {
	private static final int NFC_A = 1, MIFARE_CLASSIC = 8;
	private static final byte[] TRAILER = { -1, -1, -1, -1, -1, -1, (byte) 0xFF, 0x07, (byte) 0x80, 0x69, -1, -1, -1, -1,
			-1, -1 };

	/** The blocks; every sector trailer holds key A FF..FF, the transport access bits and key B FF..FF. */
	public final byte[][] blocks;
	public final Tag tag;
	private int authenticatedSector = -1;
	private int valueBuffer;
	private byte[] valueSource;

	/** SAK 18 makes a 4K card (256 blocks), any other SAK a 1K card (64 blocks). */
	public SimulatedClassicCard(byte[] uid, short sak) {
		byte[] atqa = sak == 0x18 ? new byte[] { 0x02, 0x00 } : new byte[] { 0x04, 0x00 };
		blocks = new byte[sak == 0x18 ? 256 : 64][];
		for (int b = 0; b < blocks.length; b++) {
			blocks[b] = b == trailerOf(sectorOf(b)) ? TRAILER.clone() : new byte[16];
		}
		ByteBuffer block0 = ByteBuffer.wrap(blocks[0]).put(uid);
		if (uid.length == 4) {
			block0.put((byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]));
		}
		block0.put((byte) sak).put(atqa);
		while (block0.hasRemaining()) {
			block0.put((byte) (0x11 * block0.position()));
		}
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", sak);
		nfcA.putByteArray("atqa", atqa);
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
				new Class<?>[] { INfcTag.class }, this);
		tag = new Tag(uid, new int[] { NFC_A, MIFARE_CLASSIC }, new Bundle[] { nfcA, new Bundle() }, 1, 0L, service);
		// Robolectric's connect() only sets a flag, so the tag is marked connected here.
		tag.setConnectedTechnology(MIFARE_CLASSIC);
	}

	private static int sectorOf(int block) {
		return block < 128 ? block / 4 : 32 + (block - 128) / 16;
	}

	private static int trailerOf(int sector) {
		return sector < 32 ? sector * 4 + 3 : 128 + (sector - 32) * 16 + 15;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
		case "isTagUpToDate":
			return true;
		case "getMaxTransceiveLength":
			return 253;
		case "transceive":
			return answer((byte[]) args[1]);
		default:
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(this, args);
			}
			Class<?> r = method.getReturnType();
			return r == boolean.class ? false : r == int.class ? 0 : null;
		}
	}

	private TransceiveResult answer(byte[] cmd) {
		int cmdCode = cmd[0] & 0xFF;
		int block = cmd.length > 1 ? cmd[1] & 0xFF : 0;
		if (cmdCode == 0x60 || cmdCode == 0x61) {
			byte[] trailer = blocks[trailerOf(sectorOf(block))];
			int keyAt = cmdCode == 0x60 ? 0 : 10;
			// Only the sector's key decides access here; a real card also checks the trailer's
			// access bits on each later command.
			boolean ok = Arrays.equals(Arrays.copyOfRange(cmd, 6, 12), Arrays.copyOfRange(trailer, keyAt, keyAt + 6));
			authenticatedSector = ok ? sectorOf(block) : -1;
			return ok ? done(new byte[0]) : failed();
		}
		if (cmdCode == 0x43) {
			return done(new byte[] { 0x0A });
		}
		if (authenticatedSector < 0 || sectorOf(block) != authenticatedSector) {
			return failed();
		}
		switch (cmdCode) {
		case 0x30:
			// Trailers come back whole, keys included; a real card returns key A as zeros, and key
			// B too where the access bits hide it.
			return done(blocks[block].clone());
		case 0xA0:
			blocks[block] = Arrays.copyOfRange(cmd, 2, 18);
			return done(new byte[0]);
		case 0xC0:
		case 0xC1:
		case 0xC2:
			// A real card refuses value commands on a block not in value block format; here the
			// first four bytes are taken as the value whatever the rest holds.
			int value = ByteBuffer.wrap(blocks[block]).order(ByteOrder.LITTLE_ENDIAN).getInt();
			int operand = cmdCode == 0xC2 ? 0 : ByteBuffer.wrap(cmd, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			valueBuffer = cmdCode == 0xC0 ? value - operand : value + operand;
			valueSource = blocks[block];
			return done(new byte[0]);
		case 0xB0:
			ByteBuffer v = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
			v.putInt(valueBuffer).putInt(~valueBuffer).putInt(valueBuffer).put(valueSource, 12, 4);
			blocks[block] = v.array();
			return done(new byte[0]);
		default:
			return failed();
		}
	}

	private static TransceiveResult done(byte[] response) {
		return new TransceiveResult(0, response);
	}

	private static TransceiveResult failed() {
		return new TransceiveResult(1, null);
	}
}
