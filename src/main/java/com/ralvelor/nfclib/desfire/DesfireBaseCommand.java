/*
 * Gives command classes a parsed flag, false until a subclass sets it, and reports every command
 * as unencrypted.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Common part of the NTAG command classes: whether the response was parsed.
 */
abstract class DesfireBaseCommand implements DesfireCommand {
    private boolean parsed;

    protected void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    boolean isParsed() {
        return parsed;
    }

    /** No command class enciphers its own data. */
    @Override
    public boolean isEncrypted() {
        return false;
    }
}
