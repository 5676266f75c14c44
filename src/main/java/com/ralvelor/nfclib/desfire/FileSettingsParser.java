/*
 * Decodes a raw file-settings response into an NTag413DNAFileSettings object. Bytes 0 to 6 give
 * the file type, option bits, four access nibbles and a three-byte size. When the SDM bit is set
 * and more bytes follow, it also reads SDM options, SDM access rights and a run of three-byte
 * offsets, each present only when the flags decoded before it allow.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

final class FileSettingsParser {
    private final byte[] rawSettings;

    FileSettingsParser(byte[] rawSettings) {
        this.rawSettings = rawSettings;
    }

    final NTag413DNAFileSettings parse() {
        // Null, or fewer than seven bytes, yields null rather than an exception.
        if (rawSettings == null || rawSettings.length < 7) {
            return null;
        } else {
            // Only type 0x00 maps to StandardData; every other value becomes UNKNOWN.
            INTag413DNA.FileType fileType = rawSettings[0] == 0x00 ? INTag413DNA.FileType.StandardData : INTag413DNA.FileType.UNKNOWN;
            final boolean isSdmEnabled = (byte) (rawSettings[1] & 0x40) == 0x40;
            final byte communicationBits = (byte) (rawSettings[1] & 0x0F);
            INTag413DNA.CommunicationMode communicationMode;
            // The low nibble of byte 1 selects the mode; 0x02 and any unlisted value fall back to
            // Plain.
            switch (communicationBits) {
                case 0x00:
                    communicationMode = INTag413DNA.CommunicationMode.Plain;
                    break;
                case 0x01:
                    communicationMode = INTag413DNA.CommunicationMode.MACed;
                    break;
                case 0x03:
                    communicationMode = INTag413DNA.CommunicationMode.FULL;
                    break;
                default:
                    communicationMode = INTag413DNA.CommunicationMode.Plain;
            }
            // The four access nibbles are passed as byte 3 high, byte 3 low, byte 2 high, byte 2
            // low, so 0x12 in byte 2 and 0x34 in byte 3 give 3, 4, 1, 2.
            final NTag413DNAFileSettings fileSettings = NTag413DNAFileSettings.getInstance(
                    isSdmEnabled,
                    (byte) ((rawSettings[3] & 0xf0) >> 4),
                    (byte) (rawSettings[3] & 0x0f),
                    (byte) ((rawSettings[2] & 0xf0) >> 4),
                    (byte) (rawSettings[2] & 0x0f),
                    communicationMode
            );
            fileSettings.setFileType(fileType);
            final byte[] fileSize = Arrays.copyOfRange(rawSettings, 4, 7);
            fileSettings.setFileSize(CustomModules.getUtility().bytesToInt(fileSize));

            if (rawSettings.length > 7 && isSdmEnabled) {
                final boolean isUidMirrorEnable = (rawSettings[7] & 0x80) == 0x80;
                final boolean isReadCounterEnable = (rawSettings[7] & 0x40) == 0x40;
                fileSettings.enableVCUIDMirroring(isUidMirrorEnable);
                fileSettings.enableReadNfcCounter(isReadCounterEnable);
                // Arrays.copyOfRange fills with zero bytes wherever a range starts inside the
                // array but runs past its end.
                final byte[] sdmAccessRights = Arrays.copyOfRange(rawSettings, 8, 10);
                final boolean isPiccDataMirroringEnable = (sdmAccessRights[1] & 0xF0) == 0xE0;
                final byte enableSdmMacWithKey = (byte) (sdmAccessRights[1] & 0x0F);
                final byte enableSdmCounterReadWithKey = (byte) (sdmAccessRights[0] & 0x0F);
                fileSettings.enablePICCDataMirroring(isPiccDataMirroringEnable);
                fileSettings.enableSDMCounterReadWithKey(enableSdmCounterReadWithKey);
                fileSettings.enableSDMFileReadWithKey(enableSdmMacWithKey);
                // each optional offset that is present takes three bytes
                int offset = 10;
                if (fileSettings.isEnableVCUIDMirroring() && fileSettings.isPICCDataMirroringEnable()) {
                    final byte[] uidOffset = Arrays.copyOfRange(rawSettings, offset, offset + 3);
                    fileSettings.setUIDOffset((byte) CustomModules.getUtility().bytesToInt(uidOffset));
                    offset += 3;
                }
                if (fileSettings.isEnableReadNfcCounter()
                        && fileSettings.isPICCDataMirroringEnable()) {
                    final byte[] nfcCtrOffset = Arrays.copyOfRange(rawSettings, offset, offset + 3);
                    fileSettings.setNfcCtrOffset((byte) CustomModules.getUtility().bytesToInt(nfcCtrOffset));
                    offset += 3;
                }
                // With both mirrors on and an SDM read key other than 0x0F, the UID offset is at
                // bytes 10 to 12, the counter offset at 13 to 15, MAC input at 16 to 18 and MAC at
                // 19 to 21. Each three-byte value is cast to byte, which keeps only its low eight
                // bits.
                if (fileSettings.getEnableSDMFileReadWithKey() != 0x0F) {
                    final byte[] macInputOffset = Arrays.copyOfRange(rawSettings, offset, offset + 3);
                    fileSettings.setMacInputOffset((byte) CustomModules.getUtility().bytesToInt(macInputOffset));
                    final byte[] macOffset = Arrays.copyOfRange(rawSettings, offset + 3, offset + 6);
                    fileSettings.setMacOffset((byte) CustomModules.getUtility().bytesToInt(macOffset));
                }
            }
            return fileSettings;
        }
    }

}
