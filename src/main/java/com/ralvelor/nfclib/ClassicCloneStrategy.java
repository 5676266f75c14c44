/*
 * Sorts a tag already known to be MIFARE Classic into MIFAREClassic, MIFAREClassicEV1 or
 * UnknownCard. detect checks MFClassic.isClassic and gets an NfcA handle. detectClassic then
 * connects, authenticates sector 0 with defaultKey, reads block 0 and the UID, and runs the
 * ClassicCloneDetection tests; a hit gives UnknownCard. Otherwise isClassicEV1 opens its own
 * connection through the EV1 model and decides by memory size, then by an originality check or a
 * byte of block 0. Both helpers close the reader before they return, so the next step can connect
 * again.
 */
package com.ralvelor.nfclib;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.lorrivel.BitPermutation;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.classic.MFClassicEV1;
import com.ralvelor.nfclib.clonedetection.ClassicCloneDetection;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

final class ClassicCloneStrategy extends NfcTagHolder {
    @Override
    public final CardType detect(CustomModules customModules) throws NxpNfcLibException {
        CardType cardType = CardType.UnknownCard;
        if (MFClassic.isClassic(getTag())) {
            NfcA nfca = NfcA.get(getTag());
            // A Classic tag with no NfcA handle cannot be probed and stays UnknownCard.
            return nfca != null ? detectClassic(nfca, getTag()) : cardType;
        }
        return cardType;
    }

    private static CardType detectClassic(NfcA nfca, Tag nfcTag) throws CloneDetectedException {
        IMFClassic classicdatamodel = MFClassic.get(nfcTag);
        boolean cloneDetected = false;

        try {
            try {

                classicdatamodel.getReader().connect();
                try {
                    // Sector 0 must be authenticated before block 0 can be read. Key B with the
                    // same default key is tried only if key A fails. If both fail, the outer catch
                    // handles it.
                    classicdatamodel.authenticateSectorWithKeyA(0, defaultKey);
                } catch (Exception e) {
                    classicdatamodel.authenticateSectorWithKeyB(0, defaultKey);
                }
                byte[] block0 = classicdatamodel.readBlock(0);
                byte[] uID = classicdatamodel.getUID();
                NxpLogUtils.d("ClassicUID", Utilities.dumpBytes(uID));
                // There are two independent clone tests: a 7-byte UID checked by checkNxpCard, and
                // the contents of block 0 checked by detectCloneCard. Either one sets the flag.
                if (uID.length == 7 && ClassicCloneDetection.checkNxpCard(uID)) {
                    try {
                        classicdatamodel.getReader().close();
                    } catch (Exception exp) {
                        NxpLogUtils.d("ClassicDetectionStrategy", exp.getMessage(), exp);
                    }
                    cloneDetected = true;
                }

                if (ClassicCloneDetection.detectCloneCard(block0)) {
                    try {
                        classicdatamodel.getReader().close();
                    } catch (Exception exp) {
                        NxpLogUtils.d("ClassicDetectionStrategy", exp.getMessage(), exp);
                    }
                    cloneDetected = true;
                }
                try {
                    classicdatamodel.getReader().close();
                } catch (Exception exp) {
                    NxpLogUtils.d("ClassicDetectionStrategy", exp.getMessage(), exp);
                }
            } catch (Exception exp) {
                try {
                    classicdatamodel.getReader().close();
                } catch (Exception exp1) {
                    NxpLogUtils.d("ClassicDetectionStrategy", exp1.getMessage(), exp1);
                }
                NxpLogUtils.d("ClassicDetectionStrategy", exp.getMessage(), exp);
            }
            // The clone exception is thrown and caught within this method, so callers never see
            // it. An analytics event is sent first, and the result is UnknownCard.
            if (cloneDetected) {
                AnalyticsTracker.getInstance()
                        .sendEvent("Tag Operation!@#$%^&*!@#$%^&*Clone Detected!@#$%^&*!@#$%^&*Classic Clone");
                throw new CloneDetectedException(decodeString("").intern());
            }
        } catch (CloneDetectedException exp) {
            // a detected clone is reported as an unknown card
            return CardType.UnknownCard;
        }


        // Reached only when no clone was flagged. The reader has been closed by this point, and
        // isClassicEV1 opens its own connection.
        if(isClassicEV1(nfca, nfcTag)) {
            return CardType.MIFAREClassicEV1;
        }

        return CardType.MIFAREClassic;
    }

    /**
     * Returns true only when the EV1 model exists, reports 1024 or 4096 bytes of memory, and
     * passes the test for that size. Any exception, including the CloneDetectedException thrown
     * for a 4K clone, is caught below and gives false.
     */
    private static boolean isClassicEV1(NfcA nfca, Tag nfcTag) throws CloneDetectedException {
        IMFClassicEV1 mfcEV1 = MFClassicEV1.getClassicEV1(nfcTag);
        boolean isEV1 = false;
        try {
            if (mfcEV1 != null) {
                mfcEV1.getReader().connect();

                int totalMemory = mfcEV1.getTotalMemory();

                switch (totalMemory) {
                    case 1024:
                        // For 1K the decision rests on doOriginalityCheck alone, after sector 0 is
                        // authenticated with key A only; a failed authentication ends in the catch
                        // and gives false.
                        mfcEV1.authenticateSectorWithKeyA(0, defaultKey);
                        boolean isOriginal = mfcEV1.doOriginalityCheck();
                        if (!isOriginal) {
                            break;
                        }
                        NxpLogUtils.d("ClassicDetectionStrategy", "Classic EV1 1K Card detected");
                        isEV1 = true;
                        break;

                    case 4096:
                        // The UID length decides where the size byte sits in block 0: index 8 for
                        // a 4-byte UID, and index 10 for any other length.
                        int uidLength = nfca.getTag().getId().length;
                        mfcEV1.authenticateSectorWithKeyA(0, defaultKey);
                        byte[] block0 = mfcEV1.readBlock(0);
                        // This throw is caught by the catch at the end of the method, so a 4K
                        // clone makes the method return false rather than pass the exception on.
                        if (ClassicCloneDetection.detectCloneCard(block0))
                            throw new CloneDetectedException(decodeString("").intern());
                        int cardSizeFourBit = 0x00;
                        // A null or short block 0 leaves the size byte at zero. Zero matches
                        // neither accepted value, so such a card is not reported as EV1.
                        if (block0 != null && block0.length >= 16) {
                            // the card size byte depends on the UID length
                            if (uidLength == 4) {
                                cardSizeFourBit = block0[8] & 0xFF;
                            } else {
                                cardSizeFourBit = block0[10] & 0xFF;
                            }

                        }

                        if (cardSizeFourBit == 0xe3 || cardSizeFourBit == 0xe5) {
                            NxpLogUtils.d("ClassicDetectionStrategy", "Classic EV1 4K Card detected");
                            isEV1 = true;
                        }
                        break;

                    default:
                        break;
                }
            } else {
                NxpLogUtils.d("ClassicDetectionStrategy", "mfcEV1 object is null");
            }
        } catch (Exception exp) {
            NxpLogUtils.d("ClassicDetectionStrategy", exp.getMessage(), exp);
        }
        // Runs after both the normal path and the catch, closing the reader whenever it is still
        // connected.
        try {
            if (mfcEV1 != null && mfcEV1.getReader().isConnected()) {
                mfcEV1.getReader().close();
            }
        } catch (Exception e) {
            NxpLogUtils.d("ClassicDetectionStrategy", e.getMessage(), e);
        }
        return isEV1;
    }

    /**
     * The Key to check on the card
     */
    private static byte[] defaultKey = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff};
    /**
     * Seed used both by the permutation and by the per-character mixing in decodeString.
     */
    private static long seed = 5383631956354338279L;
    /**
     * Permutes the characters with BitPermutation under seed. From index 4 on, it XORs each char
     * with the char at i % 4 and with (i - 4) * seed, cut to a char. The first four chars only
     * feed that mixing and are left out of the returned string.
     */
    private static String decodeString(final String string) {
        char[] decoded = BitPermutation.permute(seed, string.toCharArray());
        for (int i = 4; i < decoded.length; i++) {
            decoded[i] = (char) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * seed);
        }
        return new String(decoded, 4, decoded.length - 4);
    }
}
