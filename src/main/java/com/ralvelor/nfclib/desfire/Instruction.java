/*
 * Each constant builds one APDU and sends it over the transceiver of the modules held by
 * ContextHolder. It then logs the exchange and checks the status. The single INS constant performs
 * ReadData with parameters taken from CommandParams.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * Data instructions of the NTAG command classes.
 */
enum Instruction {
    /** ReadData (AD): file, offset (3 bytes) and length (3 bytes); returns the data read. */
    INS {
        @Override
        Object execute(CommandParams params) {
            CommandApdu apdu = new CommandApdu((byte) 0x90, (byte) 0xAD, (byte) 0x00, (byte) 0x00);
            // Seven data bytes. For file 1, offset 0 and length 32, it sends the file byte, then
            // two three-byte fields from intToBytes.
            apdu.setData(CustomModules.getUtility().append(new byte[][]{{params.file},
                    CustomModules.getUtility().intToBytes(params.offset, 3), CustomModules.getUtility().intToBytes(params.length, 3)}));
            CustomModules modules = ContextHolder.getInstance().getModules();
            byte[] command = apdu.toBytes();
            byte[] raw = modules.getTransceive().apduExchange(command);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "ReadData", CustomModules.getUtility().dumpBytes(command)
                    + " -> " + CustomModules.getUtility().dumpBytes(raw));
            CommandResponse response = new CommandResponse(raw);
            ResponseValidator.validate(response.getStatusCode());
            // Never returns null: a response without data yields an empty array.
            return response.getData() == null ? new byte[0] : response.getData();
        }
    };

    abstract Object execute(CommandParams params);
}
