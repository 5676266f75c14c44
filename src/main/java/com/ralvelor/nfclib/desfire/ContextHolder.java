/*
 * Process-wide singleton holding the CustomModules. setModules must run before getLogger, which
 * dereferences them, and a later setModules call replaces the modules for every caller.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * The modules the NTAG command classes run on: their transceive and logger.
 */
final class ContextHolder {
    private static final ContextHolder INSTANCE = new ContextHolder();
    private CustomModules modules;

    static ContextHolder getInstance() {
        return INSTANCE;
    }

    void setModules(CustomModules modules) {
        this.modules = modules;
    }

    CustomModules getModules() {
        return modules;
    }

    ILogger getLogger() {
        return modules.getLogger();
    }
}
