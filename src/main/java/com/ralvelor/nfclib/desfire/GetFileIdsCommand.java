/*
 * Sends a CLA 0x90, INS 0x6F command with no data and accepts a validated response only when it
 * holds exactly 5 or 6 bytes, storing it for getData. No session is needed, and secure messaging
 * switches both directions to MAC.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ILogger;

final class GetFileIdsCommand extends DesfireBaseCommand {
    private final byte p2;
    private final byte p1;
    private ILogger logger;
    private byte[] fileIds;

    GetFileIdsCommand() {
        this.p1 = 0x00;
        this.p2 = 0x00;
        // The logger is taken from ContextHolder once, at construction, and used for every
        // response this instance parses.
        this.logger = ContextHolder.getInstance().getLogger();
    }

    @Override
    public final CommandApdu toApdu() {
        return new CommandApdu((byte) 0x90, (byte) 0x6F, (byte) 0x00, (byte) 0x00);
    }

    @Override
    public final boolean requiresSession() {
        return false;
    }

    @Override
    public final MFPCard.CommunicationMode getReadMode(boolean isSessionReady) {
        return isSessionReady ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final MFPCard.CommunicationMode getWriteMode(boolean isSessionReady) {
        return isSessionReady ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public final Object getData() {
        return fileIds;
    }

    @Override
    public final void parseResponse(CommandResponse commandResponse) {
        ResponseValidator.validate(commandResponse.getStatusCode());
        final byte[] fileIds = commandResponse.getData();
        final String tag = "MFPGetFileIDCommand";
        // The raw bytes are logged before the length check, so rejected responses also appear in
        // the debug log.
        logger.log(ILogger.LogLevel.DEBUG, tag, "File IDs Response " + CustomModules.getUtility().dumpBytes(fileIds));
        // A null or wrongly sized response throws InvalidResponseLengthException, which leaves
        // fileIds and the parsed flag unchanged.
        if (fileIds == null || (fileIds.length != 5 && fileIds.length != 6)) {
            logger.log(ILogger.LogLevel.DEBUG, tag, "Length Of File IDs is not 5 or 6");
            throw new InvalidResponseLengthException("File ID length should be between 5 or 6");
        }
        this.fileIds = fileIds;
        setParsed(true);
    }
}
