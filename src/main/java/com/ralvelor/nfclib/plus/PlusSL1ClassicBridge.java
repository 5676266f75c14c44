/*
 * Presents a MIFARE Plus card in security level 1 through the IPlusSL1 interface, mostly by
 * forwarding each call to an IMFClassic instance given at construction. Without that instance the
 * forwarding methods throw NotSupportedException. transceive, getReader, getType, getPlusType,
 * doOriginalityCheck and sendEmptyApdu still work through the superclass or the CustomModules
 * transceive channel. Nearly every method also rewrites two static counters shared by all
 * instances: each new value is an old counter plus a constant, reduced modulo 128. The originality
 * check first activates ISO 14443-4 with an empty APDU exchange and only then sends its command.
 */
package com.ralvelor.nfclib.plus;

import android.nfc.tech.NfcA;

import com.lorrivel.BlowfishCipher;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * Card operations are usable only once an IMFClassic has been passed to the two-argument
 * constructor. classicCard is assigned nowhere else in this class, so an instance built without it
 * stays limited for its whole life.
 */
final class PlusSL1ClassicBridge extends PlusBaseCard implements IPlusSL1 {
    // Counters that only steer control-flow noise; some branches deliberately fail at runtime.
    private static int stateSeedA;
    /**
     * Empty array set in the static block; its clone is the key handed to BlowfishCipher.crypt.
     */
    private static int[] scratchWords;
    private static int stateSeedB;
    /**
     * Target of all Classic delegation. It is null when the one-argument constructor was used, and
     * the delegating methods then throw NotSupportedException.
     */
    private IMFClassic classicCard = null;
    private NfcA nfcTag = null;

    static {
        stateSeedB = 1;
        scratchWords = new int[]{};
        int[] encoded = {};
        char[] block = new char[4];
        char[] decoded = new char[32];
        int[] key = scratchWords.clone();
        // With stateSeedA still at its default 0, next is 85, so stateSeedB becomes 85 here.
        int next = stateSeedA + 85;
        stateSeedB = next % 128;
        int parity = next % 2;
        // Decodes the encoded table four chars at a time.
        for (int i = 0; (i < 16 ? 65 : 39) == 65; i += 2) {
            // The loop condition reduces to i below 16 with i stepping by 2, giving eight passes
            // with i = 0, 2, ..., 14.
            int step = stateSeedA + 53;
            stateSeedB = step % 128;
            int stepParity = step % 2;
            // Each int in encoded carries two chars: the right shift puts its high 16 bits in one
            // slot, and the narrowing cast keeps its low 16 bits for the next.
            block[0] = (char) (encoded[i] >> 16);
            block[1] = (char) encoded[i];
            int nextIndex = i + 1;
            block[2] = (char) (encoded[nextIndex] >> 16);
            block[3] = (char) encoded[nextIndex];
            // The four-char block is transformed in place with the cloned key; false is the mode
            // flag passed to BlowfishCipher.crypt.
            BlowfishCipher.crypt(block, key, false);
            // Two ints yield four chars, so the output offset is twice the input index. For i = 14
            // the offset is 28, which fills decoded[28..31], the last four of its 32 slots.
            int offset = i << 1;
            decoded[offset] = block[0];
            decoded[offset + 1] = block[1];
            decoded[offset + 2] = block[2];
            decoded[offset + 3] = block[3];
        }
    }

    /**
     * Leaves classicCard null, so only the methods that do not forward to IMFClassic can succeed.
     */
    public PlusSL1ClassicBridge(final CustomModules customModules) {
        super(customModules);
    }

    /**
     * The given IMFClassic backs all Classic-style operations; passing null gives the same
     * behaviour as the one-argument constructor.
     */
    public PlusSL1ClassicBridge(final CustomModules customModules, final IMFClassic classicCard) {
        super(customModules);
        this.classicCard = classicCard;
    }

    /**
     * Asks the Classic implementation whether the supplied UID is an FNUID. The uid array is
     * passed on unchanged, and the counters are updated after the call returns.
     */
    @Override
    public final boolean isFNUID(final byte[] uid) {
        // Counter example: if stateSeedA is 40, next is 137 and stateSeedB becomes 137 % 128 = 9.
        final int next = stateSeedA + 97;
        stateSeedB = next % 128;
        final int parity = next % 2;
        final IMFClassic classic = this.classicCard;
        if (classic == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final boolean fnuid = classic.isFNUID(uid);
        final int after = stateSeedB + 3;
        stateSeedA = after % 128;
        final int afterParity = after % 2;
        return fnuid;
    }

    /**
     * Delegates the random-UID test on the supplied bytes. The same forwarded answer is returned
     * on both exit paths.
     */
    @Override
    public final boolean isRandomUID(final byte[] uid) {
        final int next = stateSeedB + 15;
        stateSeedA = next % 128;
        final int parity = next % 2;
        final IMFClassic classic = this.classicCard;
        if (classic == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final boolean randomUID = classic.isRandomUID(uid);
        final int after = stateSeedA + 57;
        stateSeedB = after % 128;
        if ((after % 2 == 0 ? 55 : 58) != 58) {
            final int trap = 40 / 0;
            return randomUID;
        }
        return randomUID;
    }

    /**
     * The sector count comes straight from the Classic implementation, so it reflects whatever
     * layout that object detected for the card.
     */
    @Override
    public final int getSectorCount() {
        final int next = stateSeedA + 17;
        stateSeedB = next % 128;
        if (next % 2 == 0) {
            ((PlusSL1ClassicBridge) null).superHashCode();
        }
        if (this.classicCard == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final int sectorCount = this.classicCard.getSectorCount();
        final int after = stateSeedB + 99;
        stateSeedA = after % 128;
        final int afterParity = after % 2;
        return sectorCount;
    }

    /**
     * Forwards the total block count. With getSectorCount and getBlockCountInSector it lets
     * callers walk the card sector by sector.
     */
    @Override
    public final int getBlockCount() {
        final int next = stateSeedA + 55;
        stateSeedB = next % 128;
        if (next % 2 == 0) {
            ((PlusSL1ClassicBridge) null).superHashCode();
        }
        if (this.classicCard == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final int blockCount = this.classicCard.getBlockCount();
        final int after = stateSeedA + 91;
        stateSeedB = after % 128;
        final int afterParity = after % 2;
        return blockCount;
    }

    /**
     * sectorIndex is passed through with no range check in this class, so any bounds handling
     * belongs to the Classic implementation.
     */
    @Override
    public final int getBlockCountInSector(final int sectorIndex) {
        final int next = stateSeedB + 91;
        stateSeedA = next % 128;
        if (next % 2 != 0) {
            final int trap = 42 / 0;
        }
        if (this.classicCard == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final int blockCountInSector = this.classicCard.getBlockCountInSector(sectorIndex);
        final int after = stateSeedA + 25;
        stateSeedB = after % 128;
        final int afterParity = after % 2;
        return blockCountInSector;
    }

    /**
     * Maps an absolute block index to its sector through the Classic implementation; sectorToBlock
     * goes the other way.
     */
    @Override
    public final int blockToSector(final int blockIndex) {
        final int next = stateSeedB + 93;
        stateSeedA = next % 128;
        if (next % 2 != 0) {
            final int trap = 89 / 0;
        }
        if (this.classicCard == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final int blockToSector = this.classicCard.blockToSector(blockIndex);
        final int after = stateSeedB + 121;
        stateSeedA = after % 128;
        if (after % 2 != 0) {
            final int length = ((Object[]) null).length;
            return blockToSector;
        }
        return blockToSector;
    }

    /**
     * Converts a sector index to a block index through the Classic implementation, the inverse of
     * blockToSector.
     */
    @Override
    public final int sectorToBlock(final int sectorIndex) {
        final int next = stateSeedB + 57;
        stateSeedA = next % 128;
        if (next % 2 != 0) {
            final int length = ((Object[]) null).length;
        }
        if (this.classicCard == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final int sectorToBlock = this.classicCard.sectorToBlock(sectorIndex);
        final int after = stateSeedB + 97;
        stateSeedA = after % 128;
        if ((after % 2 != 0 ? 94 : 46) != 94) {
            return sectorToBlock;
        }
        final int length = ((Object[]) null).length;
        return sectorToBlock;
    }

    /**
     * In MIFARE Classic a sector must be authenticated before its blocks are read, written or used
     * as values. This bridge keeps no record of which sector is authenticated and leaves that
     * state to the Classic implementation.
     */
    @Override
    public final void authenticateSectorWithKeyA(final int sectorIndex, final byte[] key) {
        final int next = stateSeedB + 41;
        stateSeedA = next % 128;
        final int parity = next % 2;
        final IMFClassic classic = this.classicCard;
        if (classic == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        classic.authenticateSectorWithKeyA(sectorIndex, key);
        final int after = stateSeedA + 103;
        stateSeedB = after % 128;
        final int afterParity = after % 2;
    }

    /**
     * Same path as key A but with key B. The key bytes are handed over as given, with no length
     * check here.
     */
    @Override
    public final void authenticateSectorWithKeyB(final int sectorIndex, final byte[] key) {
        final int next = stateSeedA + 123;
        stateSeedB = next % 128;
        final int parity = next % 2;
        final IMFClassic classic = this.classicCard;
        if (classic == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        classic.authenticateSectorWithKeyB(sectorIndex, key);
        final int after = stateSeedB + 121;
        stateSeedA = after % 128;
        if ((after % 2 != 0 ? 8 : 25) != 8) {
            return;
        }
        final int trap = 23 / 0;
    }

    /**
     * Returns the array exactly as received from the Classic implementation; no copy is made in
     * this class.
     */
    @Override
    public final byte[] readBlock(final int blockIndex) {
        final int next = stateSeedB + 19;
        stateSeedA = next % 128;
        final int parity = next % 2;
        final IMFClassic classic = this.classicCard;
        if (classic == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final byte[] block = classic.readBlock(blockIndex);
        final int after = stateSeedA + 55;
        stateSeedB = after % 128;
        if (after % 2 == 0) {
            final int trap = 91 / 0;
            return block;
        }
        return block;
    }

    /**
     * Forwards data unchanged; no length or content validation is done in this class.
     */
    @Override
    public final void writeBlock(final int blockIndex, final byte[] data) {
        final int next = stateSeedA + 119;
        stateSeedB = next % 128;
        final int parity = next % 2;
        final IMFClassic classic = this.classicCard;
        if (classic == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        classic.writeBlock(blockIndex, data);
        final int after = stateSeedB + 7;
        stateSeedA = after % 128;
        final int afterParity = after % 2;
    }

    /**
     * Value-block increment by block index and amount. In MIFARE Classic the result stays in the
     * card's transfer buffer until transfer writes it to a block.
     */
    @Override
    public final void increment(final int blockIndex, final int value) {
        final int next = stateSeedB + 7;
        stateSeedA = next % 128;
        final int parity = next % 2;
        final IMFClassic classic = this.classicCard;
        if (classic == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        classic.increment(blockIndex, value);
        final int after = stateSeedB + 125;
        stateSeedA = after % 128;
        final int afterParity = after % 2;
    }

    /**
     * Value-block decrement with the same buffering as increment, so a transfer call must follow
     * to store the result.
     */
    @Override
    public final void decrement(final int blockIndex, final int value) {
        final int next = stateSeedB + 77;
        stateSeedA = next % 128;
        if (next % 2 != 0) {
            ((PlusSL1ClassicBridge) null).superHashCode();
        }
        if (this.classicCard == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        this.classicCard.decrement(blockIndex, value);
        final int after = stateSeedB + 113;
        stateSeedA = after % 128;
        final int afterParity = after % 2;
    }

    /**
     * Commits the transfer buffer, filled by increment, decrement or restore, to the given block.
     */
    @Override
    public final void transfer(final int blockIndex) {
        final int next = stateSeedA + 63;
        stateSeedB = next % 128;
        if (next % 2 == 0) {
            final int trap = 10 / 0;
        }
        if (this.classicCard == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        this.classicCard.transfer(blockIndex);
        final int after = stateSeedB + 99;
        stateSeedA = after % 128;
        final int afterParity = after % 2;
    }

    /**
     * Loads a value block into the transfer buffer; transfer is needed afterwards to write it to a
     * block.
     */
    @Override
    public final void restore(final int blockIndex) {
        final int next = stateSeedB + 61;
        stateSeedA = next % 128;
        final int parity = next % 2;
        final IMFClassic classic = this.classicCard;
        if (classic == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        classic.restore(blockIndex);
        final int after = stateSeedB + 45;
        stateSeedA = after % 128;
        final int afterParity = after % 2;
    }

    /**
     * Unlike the Classic-backed methods, this goes to the superclass transceive and so works
     * without classicCard. The command is sent before the counter parity is checked.
     */
    @Override
    public final byte[] transceive(final byte[] command) {
        final int next = stateSeedB + 99;
        stateSeedA = next % 128;
        final byte[] response = super.transceive(command);
        if (next % 2 != 0) {
            ((PlusSL1ClassicBridge) null).superHashCode();
        }
        return response;
    }

    /**
     * The frame-size limit comes from the Classic implementation, not from the superclass channel
     * that transceive uses.
     */
    @Override
    public final int getMaxTransceiveLength() {
        final int next = stateSeedA + 77;
        stateSeedB = next % 128;
        if (next % 2 == 0) {
            final int trap = 40 / 0;
        }
        if (this.classicCard == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final int maxTransceiveLength = this.classicCard.getMaxTransceiveLength();
        final int after = stateSeedA + 37;
        stateSeedB = after % 128;
        if (after % 2 == 0) {
            final int trap = 22 / 0;
            return maxTransceiveLength;
        }
        return maxTransceiveLength;
    }

    /**
     * Passes the option and the three byte arrays through untouched; their meaning is defined by
     * the Classic implementation.
     */
    @Override
    public final void setAuthConfig(final int option, final byte[] firstValue, final byte[] secondValue, final byte[] thirdValue) {
        final int next = stateSeedA + 103;
        stateSeedB = next % 128;
        if (next % 2 == 0) {
            final int length = ((Object[]) null).length;
        }
        if (this.classicCard == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        this.classicCard.setAuthConfig(option, firstValue, secondValue, thirdValue);
        final int after = stateSeedB + 49;
        stateSeedA = after % 128;
        if ((after % 2 != 0 ? 30 : 70) != 30) {
            return;
        }
        final int trap = 61 / 0;
    }

    /**
     * Forwards the single option byte to the Classic implementation's personalized-UID operation.
     */
    @Override
    public final void personalizedUid(final byte uidOption) {
        final int next = stateSeedA + 93;
        stateSeedB = next % 128;
        if (next % 2 == 0) {
            final int trap = 78 / 0;
        }
        if (this.classicCard == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        this.classicCard.personalizedUid(uidOption);
        final int after = stateSeedB + 59;
        stateSeedA = after % 128;
        final int afterParity = after % 2;
    }

    /**
     * Returns the UID reported by the Classic implementation; the tag is not queried separately
     * here.
     */
    @Override
    public final byte[] getUID() {
        final int next = stateSeedB + 55;
        stateSeedA = next % 128;
        if (next % 2 != 0) {
            final int trap = 95 / 0;
        }
        if (this.classicCard == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final byte[] uid = this.classicCard.getUID();
        final int after = stateSeedA + 99;
        stateSeedB = after % 128;
        final int afterParity = after % 2;
        return uid;
    }

    /**
     * Returns the manufacturer UID as reported by the Classic implementation, without change.
     */
    @Override
    public final byte[] getManufacturerUID() {
        final int next = stateSeedB + 15;
        stateSeedA = next % 128;
        if (next % 2 != 0) {
            ((PlusSL1ClassicBridge) null).superHashCode();
        }
        if (this.classicCard == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final byte[] manufacturerUID = this.classicCard.getManufacturerUID();
        final int after = stateSeedA + 111;
        stateSeedB = after % 128;
        final int afterParity = after % 2;
        return manufacturerUID;
    }

    /**
     * Manufacturer test forwarded to the Classic implementation; the boolean is returned unchanged
     * on both paths.
     */
    @Override
    public final boolean isNXP() {
        final int next = stateSeedB + 17;
        stateSeedA = next % 128;
        final int parity = next % 2;
        final IMFClassic classic = this.classicCard;
        if (classic == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final boolean nxp = classic.isNXP();
        final int after = stateSeedA + 67;
        stateSeedB = after % 128;
        if ((after % 2 == 0 ? 80 : 11) != 80) {
            return nxp;
        }
        ((PlusSL1ClassicBridge) null).superHashCode();
        return nxp;
    }

    /**
     * Returns the ATQA bytes from the Classic implementation.
     */
    @Override
    public final byte[] getATQA() {
        final int next = stateSeedA + 93;
        stateSeedB = next % 128;
        final int parity = next % 2;
        final IMFClassic classic = this.classicCard;
        if (classic == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final byte[] atqa = classic.getATQA();
        final int after = stateSeedB + 41;
        stateSeedA = after % 128;
        final int afterParity = after % 2;
        return atqa;
    }

    /**
     * SAK is returned as a short, as the Classic implementation supplies it.
     */
    @Override
    public final short getSAK() {
        final int next = stateSeedA + 105;
        stateSeedB = next % 128;
        final int parity = next % 2;
        final IMFClassic classic = this.classicCard;
        if (classic == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final short sak = classic.getSAK();
        final int after = stateSeedB + 101;
        stateSeedA = after % 128;
        if ((after % 2 != 0 ? 1 : 0) != 1) {
            return sak;
        }
        final int length = ((Object[]) null).length;
        return sak;
    }

    /**
     * Returns the manufacturer data bytes from the Classic implementation.
     */
    @Override
    public final byte[] getManufacturerData() {
        final int next = stateSeedA + 41;
        stateSeedB = next % 128;
        final int parity = next % 2;
        final IMFClassic classic = this.classicCard;
        if (classic == null) {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        }
        final byte[] manufacturerData = classic.getManufacturerData();
        final int after = stateSeedA + 91;
        stateSeedB = after % 128;
        final int afterParity = after % 2;
        return manufacturerData;
    }

    /**
     * Checks classicCard before touching the counters, and throws a message specific to card
     * details rather than the shared one.
     */
    @Override
    public final IMFClassic.CardDetails getCardDetails() {
        if (this.classicCard == null) {
            throw new NotSupportedException("Card details cannot be determined without MifareClassic support on the device. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory to get this info");
        }
        final int next = stateSeedB + 75;
        stateSeedA = next % 128;
        final IMFClassic.CardDetails cardDetails = this.classicCard.getCardDetails();
        if (next % 2 != 0) {
            final int trap = 46 / 0;
        }
        final int after = stateSeedB + 111;
        stateSeedA = after % 128;
        final int afterParity = after % 2;
        return cardDetails;
    }

    /**
     * Has a fallback path: with a Classic instance its reader is returned, otherwise the reader of
     * the modules' transceive channel. Because of that, this method never throws
     * NotSupportedException in this class.
     */
    @Override
    public final IReader getReader() {
        final int next = stateSeedB + 97;
        stateSeedA = next % 128;
        final int parity = next % 2;
        if (this.classicCard != null) {
            final int step = stateSeedB + 1;
            stateSeedA = step % 128;
            final int stepParity = step % 2;
            final IReader reader = this.classicCard.getReader();
            final int after = stateSeedA + 39;
            stateSeedB = after % 128;
            final int afterParity = after % 2;
            return reader;
        }
        return this.modules.getTransceive().getReader();
    }

    @Override
    public final String getDeliveryType() {
        // The null check comes before the counter update, so a missing Classic instance leaves
        // both counters untouched.
        if (this.classicCard == null) {
            throw new NotSupportedException("Delivery type is unknown. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory to get this info");
        }
        final int next = stateSeedB + 81;
        stateSeedA = next % 128;
        final int parity = next % 2;
        final String deliveryType = this.classicCard.getDeliveryType();
        final int after = stateSeedA + 79;
        stateSeedB = after % 128;
        final int afterParity = after % 2;
        return deliveryType;
    }

    /**
     * The reported type is the fixed CardType.PlusSL1 and does not depend on classicCard.
     */
    @Override
    public final CardType getType() {
        final int next = stateSeedB + 81;
        stateSeedA = next % 128;
        final CardType cardType = CardType.PlusSL1;
        if (next % 2 != 0) {
            final int trap = 96 / 0;
        }
        return cardType;
    }

    @Override
    public final int getTotalMemory() {
        final int next = stateSeedA + 47;
        stateSeedB = next % 128;
        if (next % 2 == 0) {
            ((PlusSL1ClassicBridge) null).superHashCode();
        }
        // The order is reversed from most methods: the Classic path returns early, and the
        // exception at the end is reached only when classicCard is null.
        if (this.classicCard != null) {
            final int step = stateSeedA + 1;
            stateSeedB = step % 128;
            final int stepParity = step % 2;
            return this.classicCard.getTotalMemory();
        }
        throw new NotSupportedException("Total memory is unknown. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory to get this info");
    }

    /**
     * The sub type is the constant SubType.UNKNOWN; nothing is queried from the card.
     */
    @Override
    public final IPlus.SubType getPlusType() {
        final int next = stateSeedA + 87;
        stateSeedB = next % 128;
        final int parity = next % 2;
        final IPlus.SubType subType = IPlus.SubType.UNKNOWN;
        final int after = stateSeedA + 77;
        stateSeedB = after % 128;
        if (after % 2 == 0) {
            ((PlusSL1ClassicBridge) null).superHashCode();
            return subType;
        }
        return subType;
    }

    @Override
    public final boolean doOriginalityCheck(final IKeyData keyData) {
        final int next = stateSeedB + 91;
        stateSeedA = next % 128;
        final int parity = next % 2;
        // A null keyData is rejected before any card traffic, so no activation exchange happens in
        // that case.
        if (keyData == null) {
            throw new UsageException("Invalid sl1CardAuthenticationKey Object");
        }
        // The empty APDU exchange is the ISO 14443-4 activation step that the later command
        // depends on.
        final byte[] response = this.modules.getTransceive().apduExchange(new byte[]{});
        // activated is set to true as soon as the exchange returns, before the response is
        // examined, so it stays true even when the method then throws PICCException.
        this.activated = true;
        if (response != null) {
            final int step = stateSeedA + 87;
            stateSeedB = step % 128;
            final int stepParity = step % 2;
            // Only a non-null, non-empty response counts as activation; a null or zero-length
            // reply falls through to the exception.
            if (response.length != 0) {
                // The return value of sendCommand is not inspected, so true is returned once it
                // completes without throwing.
                sendCommand(keyData, 36868, new byte[0]);
                final int after = stateSeedB + 105;
                stateSeedA = after % 128;
                final int afterParity = after % 2;
                return true;
            }
        }
        // Reached for a null or empty activation response.
        throw new PICCException("Failed to activate ISO-14443-4");
    }

    @Override
    public final byte[] sendEmptyApdu() {
        final int next = stateSeedA + 111;
        stateSeedB = next % 128;
        final byte[] response;
        // Both branches send the same empty APDU. They differ only in the value written to
        // activated, which follows the counter parity rather than the response.
        if (next % 2 != 0) {
            response = this.modules.getTransceive().apduExchange(new byte[]{});
            this.activated = true;
        } else {
            response = this.modules.getTransceive().apduExchange(new byte[]{});
            this.activated = false;
        }
        final int after = stateSeedB + 13;
        stateSeedA = after % 128;
        if (after % 2 != 0) {
            ((PlusSL1ClassicBridge) null).superHashCode();
            return response;
        }
        // The response is returned as received; null or empty replies are not checked here.
        return response;
    }

    /**
     * Calls the inherited hashCode; every call site in this class discards the result.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
