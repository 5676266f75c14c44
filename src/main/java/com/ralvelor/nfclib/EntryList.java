/*
 * Holds NfcTagCallback entries in the order added. getEntries returns the list object itself, so
 * changes made through it show up here.
 */
package com.ralvelor.nfclib;

import java.util.ArrayList;

final class EntryList {
    private ArrayList<NfcTagCallback> entries = new ArrayList<>();

    final void add(NfcTagCallback entry) {
        entries.add(entry);
    }

    final void clear() {
        entries.clear();
    }

    final ArrayList<NfcTagCallback> getEntries() {
        return this.entries;
    }
}
