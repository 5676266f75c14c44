/*
 * Splits a read into repeated calls of Instruction.INS with a window of at most 239 bytes in an
 * AES session and 247 bytes otherwise, and appends each chunk's bytes to one result. The session
 * type is taken from the SessionManager singleton on each call. A request of zero is read as one
 * full window plus a short tail, and a request that fits one window goes out as a single call. The
 * two static methods share this loop and differ only in the CommandParams they build.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

final class ChunkedIoHelper {
    private final int chunkSizeAes = 0xEF;
    private final int chunkSizeLegacy = 0xF7;
    private CustomModules modules;


    ChunkedIoHelper(CustomModules modules) {
        this.modules = modules;
    }

    public static byte[] chunkedCommand(int f, int bytesToRead, int offset, MFPDESFireFile.FileSettings fileSettings) {
        final boolean isAesSession = SessionManager.getInstance().isAesSession();
        byte[] dataReceived = null;
        // A request above the chunk size is read chunk by chunk, and a request of zero takes two
        // reads. Anything else takes one read.
        if (isAesSession && (bytesToRead > 0xEF || bytesToRead == 0)) {
            int chunkSizeToRead = 0xEF;
            while (chunkSizeToRead > 0) {
                byte[] readChunk = (byte[]) Instruction.INS.execute(new CommandParams((byte) f, offset, chunkSizeToRead, fileSettings));
                // dataReceived starts null and each chunk is appended in read order, so the result
                // follows file order.
                dataReceived = CustomModules.getUtility().append(new byte[][]{dataReceived, readChunk});
                if (bytesToRead != 0) {
                    // For example, an AES read of 300 bytes reads 239 bytes, then 61 bytes. A read
                    // of 500 takes three reads, of 239, 239 and 22 bytes.
                    bytesToRead = bytesToRead - 0xEF;
                } else {
                    bytesToRead = 16;
                }
                chunkSizeToRead = Math.min(bytesToRead, 0xEF);
                // The next read starts where this one ended.
                offset = offset + 0xEF;
            }
        } else if (!isAesSession && (bytesToRead > 0xF7 || bytesToRead == 0)) {
            int chunkSizeToRead = 0xF7;
            while (chunkSizeToRead > 0) {
                byte[] readChunk = (byte[]) Instruction.INS.execute(new CommandParams((byte) f, offset, chunkSizeToRead, fileSettings));
                dataReceived = CustomModules.getUtility().append(new byte[][]{dataReceived, readChunk});
                if (bytesToRead != 0) {
                    bytesToRead = bytesToRead - 0xF7;
                } else {
                    bytesToRead = 0x08;
                }
                chunkSizeToRead = Math.min(bytesToRead, 0xF7);
                // The next read starts where this one ended.
                offset = offset + 0xF7;
            }
        } else {
            // A request within one window, for example 100 bytes, is passed through in a single
            // call with the caller's offset.
            dataReceived = (byte[]) Instruction.INS.execute(new CommandParams((byte) f, offset, bytesToRead, fileSettings));
        }
        return dataReceived;
    }

    /**
     * Same chunking and arithmetic as chunkedCommand, but each call carries the communication
     * mode, file number, iv and key number instead of file settings.
     */
    public static byte[] chunkedCommandWithMode(int f, int bytesToRead, int offset, MFPCard.CommunicationMode commMode, byte fileNo, byte iv, int keyNo) {
        final boolean isAesSession = SessionManager.getInstance().isAesSession();
        byte[] dataReceived = null;
        if (isAesSession && (bytesToRead > 0xEF || bytesToRead == 0)) {
            int chunkSizeToRead = 0xEF;
            while (chunkSizeToRead > 0) {
                byte[] readChunk = (byte[]) Instruction.INS.execute(new CommandParams((byte) f, offset, chunkSizeToRead, commMode, fileNo, iv, keyNo));
                dataReceived = CustomModules.getUtility().append(new byte[][]{dataReceived, readChunk});
                if (bytesToRead != 0) {
                    bytesToRead = bytesToRead - 0xEF;
                } else {
                    bytesToRead = 16;
                }
                chunkSizeToRead = Math.min(bytesToRead, 0xEF);
                offset = offset + 0xEF;
            }
        } else if (!isAesSession && (bytesToRead > 0xF7 || bytesToRead == 0)) {
            int chunkSizeToRead = 0xF7;
            while (chunkSizeToRead > 0) {
                byte[] readChunk = (byte[]) Instruction.INS.execute(new CommandParams((byte) f, offset, chunkSizeToRead, commMode, fileNo, iv, keyNo));
                dataReceived = CustomModules.getUtility().append(new byte[][]{dataReceived, readChunk});
                if (bytesToRead != 0) {
                    bytesToRead = bytesToRead - 0xF7;
                } else {
                    bytesToRead = 0x08;
                }
                chunkSizeToRead = Math.min(bytesToRead, 0xF7);
                offset = offset + 0xF7;
            }
        } else {
            dataReceived = (byte[]) Instruction.INS.execute(new CommandParams((byte) f, offset, bytesToRead, commMode, fileNo, iv, keyNo));
        }
        return dataReceived;
    }
}
