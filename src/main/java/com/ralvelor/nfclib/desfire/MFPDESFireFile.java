/*
 * Renames the DESFire transaction MAC settings and adds accessors that read the key option and the
 * key version.
 */
package com.ralvelor.nfclib.desfire;

/**
 * The DESFire file settings as the NTAG command classes name them.
 */
class MFPDESFireFile extends DESFireFile {

    static class TransactionMACFileSettings extends Ev2TransactionMacFileSettings {
        TransactionMACFileSettings(IDESFireEV1.CommunicationType c, byte r, byte w, byte rw, byte chg, byte keyOption,
                                   byte keyVersion) {
            super(c, r, w, rw, chg, keyOption, keyVersion);
        }

        /** Key option 0x02 is AES. */
        MFPCard.KeyType getKeyType() {
            // Any other key option, for example 0x00, gives null, so callers must check the
            // result.
            return keyOption == 0x02 ? MFPCard.KeyType.AES : null;
        }

        byte getTmKeyVersion() {
            return keyVersion;
        }
    }
}
