/*
 * One process-wide instance holds a single flag, so every NTAG object shares the same session
 * state. NTag413DNA.authenticateFirst sets the flag and reset clears it.
 */
package com.ralvelor.nfclib.desfire;

/**
 * The secure messaging session of the NTAG command classes: whether an AES authentication holds.
 * A select ends it.
 */
final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();
    private boolean aesSession;

    static SessionManager getInstance() {
        return INSTANCE;
    }

    boolean isAesSession() {
        return aesSession;
    }

    void startAesSession() {
        aesSession = true;
    }

    void reset() {
        aesSession = false;
    }
}
