/*
 * Drives an NTAG 413 DNA through a DESFireEV2Impl set up for this card type and the ISO command
 * set. Commands go out through the modules' transceive module. The shared ContextHolder and
 * SessionManager singletons carry the modules and the session state to other code.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * NTAG 413 DNA on the given modules. Select runs WriteFileCommand (by DF name) or
 * ReversedWriteCommand (by file id), authentication is DESFireEV2Impl's EV2 first authentication
 * over ISO frames, and reads go through ChunkedIoHelper.
 */
final class NTag413DNA implements INTag413DNA {
    private final CustomModules modules;
    private final DESFireEV2Impl ev2;

    NTag413DNA(CustomModules modules) {
        this.modules = modules;
        this.ev2 = new DESFireEV2Impl(modules);
        // Set once here, so every later use of ev2, authentication included, runs with the
        // NTag413DNA type and ISO framing.
        ev2.cardType = CardType.NTag413DNA;
        ev2.commandSet = IDESFireEV1.CommandSet.ISO;
    }

    @Override
    public void select(byte selector, boolean returnFci, byte[] id) {
        run(selector == 0x04 ? new WriteFileCommand(id) : new ReversedWriteCommand(id));
    }

    @Override
    public void authenticateFirst(int keyNo, IKeyData keyData, byte[] pcdCapabilities) {
        ev2.authenticateEV2First(keyNo, keyData, pcdCapabilities);
        // The flag is set only after authenticateEV2First returns; if that throws, the session
        // flag stays as it was.
        SessionManager.getInstance().startAesSession();
    }

    @Override
    public byte[] readData(int fileNo, int offset, int length) {
        ContextHolder.getInstance().setModules(modules);
        return ChunkedIoHelper.chunkedCommand(fileNo, length, offset, null);
    }

    private void run(DesfireCommand command) {
        ContextHolder.getInstance().setModules(modules);
        command.parseResponse(new CommandResponse(modules.getTransceive().apduExchange(command.toApdu().toBytes())));
    }
}
