/*
 * Tells MIFARE Ultralight variants and NTAG products apart by how the tag answers commands sent
 * through customModules. detect sends a version request. For an 8-byte reply starting with 0, it
 * picks a type from the product byte at index 2 and an exact match against the reference replies
 * in UltralightEV1, UltralightNano and NTagVersions. Any other non-null reply, or an
 * NxpNfcLibException, passes control to detectByProbe, which reconnects, tries further commands
 * and uses the NfcA SAK as the last test. A null reply gives UnknownCard.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.ultralight.UltralightEV1;
import com.ralvelor.nfclib.ultralight.UltralightNano;

import java.util.Arrays;

final class UltralightStrategy extends NfcTagHolder {
    @Override
    public final CardType detect(CustomModules customModules) throws NxpNfcLibException {
        CardType cardType = CardType.UnknownCard;
        // Only NxpNfcLibException is caught here; on that exception detectByProbe decides the type
        // instead.
        try {
            // Get Card Version information for NTag product type
            byte[] response = customModules.getTransceive().apduExchange(
                    customModules.getUtility().append((byte) 0x60, new byte[0][]));

            if (response != null) {
                // The type table needs exactly 8 bytes with a zero first byte. Index 2 then picks
                // the family: 0x03 for the Ultralight references, 0x04 for the NTAG references.
                // Any other value leaves UnknownCard.
                if (response.length == 0x08 && response[0] == 0) {// Response
                    // Frame
                    // length
                    if (response[2] == 0x03) {
                        // Ultralight EV1 or Nano
                        if (MifareUltralight.get(getTag()) != null) {
                            // An Ultralight type is set only when Android also provides
                            // MifareUltralight for the tag and the whole reply equals one of the
                            // reference arrays. Otherwise the result stays UnknownCard.
                            if (Arrays.equals(response, UltralightEV1.getUltralightEV1Version_11())) {
                                cardType = CardType.UltralightEV1_11;
                            } else if (Arrays.equals(response, UltralightEV1.getUltralightEV1Version_21())) {
                                cardType = CardType.UltralightEV1_21;
                            } else if (Arrays.equals(response, UltralightNano.getUltralightNanoVersion_40_17pf())
                                    || Arrays.equals(response, UltralightNano.getUltralightNanoVersion_40_50pf())) {
                                cardType = CardType.UltralightNano_40;
                            } else if (Arrays.equals(response, UltralightNano.getUltralightNanoVersion_48_17pf())
                                    || Arrays.equals(response, UltralightNano.getUltralightNanoVersion_48_50pf())) {
                                cardType = CardType.UltralightNano_48;
                            }
                        }
                    } else if (response[2] == 0x04) {
                        cardType = CardType.UnknownCard;
                        byte[] card = response;

                        // Whole 8-byte comparisons come first. For 216F and I2C 1K, two different
                        // references map to the same type.
                        if (Arrays.equals(card, NTagVersions.ntag210)) {
                            cardType = CardType.NTag210;
                        } else if (Arrays.equals(card, NTagVersions.ntag212)) {
                            cardType = CardType.NTag212;
                        } else if (Arrays.equals(card, NTagVersions.ntag213)) {
                            cardType = CardType.NTag213;
                        } else if (Arrays.equals(card, NTagVersions.ntag215)) {
                            cardType = CardType.NTag215;
                        } else if (Arrays.equals(card, NTagVersions.ntag216)) {
                            cardType = CardType.NTag216;
                        } else if (Arrays.equals(card, NTagVersions.ntag213f)) {
                            cardType = CardType.NTag213F;
                        } else if (Arrays.equals(card, NTagVersions.ntag216fA)) {
                            cardType = CardType.NTag216F;
                        } else if (Arrays.equals(card, NTagVersions.ntag216fB)) {
                            cardType = CardType.NTag216F;
                        } else if (Arrays.equals(card, NTagVersions.ntagI2c1kA)) {
                            cardType = CardType.NTagI2C1K;
                        } else if (Arrays.equals(card, NTagVersions.ntagI2c1kB)) {
                            cardType = CardType.NTagI2C1K;
                        } else if (Arrays.equals(card, NTagVersions.ntagI2c2k)) {
                            cardType = CardType.NTagI2C2K;
                        } else if (Arrays.equals(card, NTagVersions.ntagI2cPlus1k)) {
                            cardType = CardType.NTagI2CPlus1K;
                        } else if (Arrays.equals(card, NTagVersions.ntagI2cPlus2k)) {
                            cardType = CardType.NTagI2CPlus2K;
                        } else if (Arrays.equals(Arrays.copyOfRange(card, 0, card.length - 1),
                                Arrays.copyOfRange(NTagVersions.ntag210uRefA, 0, 7))) {
                            cardType = CardType.NTag210u;
                        } else if (Arrays.equals(Arrays.copyOfRange(card, 0, card.length - 1),
                                Arrays.copyOfRange(NTagVersions.ntag210uRefB, 0, 7))) {
                            cardType = CardType.NTag210u;
                        } else if (Arrays.equals(Arrays.copyOfRange(card, 0, card.length - 1),
                                Arrays.copyOfRange(NTagVersions.ntag210uRefC, 0, 7))) {
                            cardType = CardType.NTag210u;
                        } else if (Arrays.equals(Arrays.copyOfRange(card, 0, card.length - 1),
                                Arrays.copyOfRange(NTagVersions.ntag210uRefD, 0, 7))) {
                            cardType = CardType.NTag210u;
                        } else if (Arrays.equals(card, NTagVersions.ntag213TagTamper)) {
                            cardType = CardType.NTag213TagTamper;
                        }
                    }
                } else if (response != null) {
                    cardType = detectByProbe(customModules);
                }
            } else {
                cardType = CardType.UnknownCard;
            }
        } catch (NxpNfcLibException exp) {
            cardType = detectByProbe(customModules);
        }
        return cardType;
    }


    private CardType detectByProbe(final CustomModules customModules) {
        int nfcSak = 0;
        CardType cardType = CardType.UnknownCard;
        byte[] randomNonce = null;
        byte[] response = null;

        // The reader is closed if open and then connected again, so the probe starts on a new
        // connection after the version exchange.
        try {
            if (customModules.getTransceive().getReader().isConnected()) {
                customModules.getTransceive().getReader().close();
            }
            if (!customModules.getTransceive().getReader().isConnected()) {
                customModules.getTransceive().getReader().connect();
            }
            response = customModules.getTransceive().apduExchange(
                    customModules.getUtility().append((byte) 0x1A,(byte)0x00));
        } catch (NxpNfcLibException exp) {
            // If the reconnect or the 0x1A 0x00 exchange fails, command 0x30 0x20 is sent on the
            // current connection without reconnecting. A reply of at least two bytes gives
            // NTag203X.
            try {
                randomNonce = customModules.getTransceive().apduExchange(
                        customModules.getUtility().append((byte) 0x30, (byte)0x20));
            } catch (NxpNfcLibException exp1) {
                // do thing, card type would be set going further.
            }

            if (randomNonce != null && randomNonce.length >= 2) {
                cardType = CardType.NTag203X;
                return cardType;
            }
            // With no usable reply to that command, the NfcA SAK decides: 0x00 gives Ultralight,
            // and any other value gives UnknownCard.
            nfcSak = NfcA.get(getTag()).getSak();

            if(nfcSak == 0x00) {
                cardType = CardType.Ultralight;
            }
            return cardType;
        }

        // A reply starting with 0x00 leads to the same 0x30 0x20 test. This branch reconnects
        // first, and a failed exchange is ignored so the SAK test still runs.
        if (response[0] == 0x00) {
            try {
                if (customModules.getTransceive().getReader().isConnected()) {
                    customModules.getTransceive().getReader().close();
                }
                if (!customModules.getTransceive().getReader().isConnected()) {
                    customModules.getTransceive().getReader().connect();
                }
                randomNonce = customModules.getTransceive().apduExchange(
                        customModules.getUtility().append((byte) 0x30, (byte)0x20));
            } catch (NxpNfcLibException exp) {
                // dont do anything, flow will go ahead for positive/negative
                // card type.
            }

            if (randomNonce == null || randomNonce.length < 2) {
                nfcSak = NfcA.get(getTag()).getSak();
                if(nfcSak == 0x00) {
                    cardType = CardType.Ultralight;
                }
                return cardType;
            }

            cardType = CardType.NTag203X;
            return cardType;
        } else if (response == null || response.length != 0x09 || response[0] != (byte) 0xAF) {
            cardType = CardType.UnknownCard;
            return cardType;
        }
        cardType = CardType.UltralightC;
        return cardType;
    }
}
