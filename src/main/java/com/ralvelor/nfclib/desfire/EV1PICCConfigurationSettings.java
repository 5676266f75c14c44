package com.ralvelor.nfclib.desfire;

/**
 * Data of a SetConfiguration command.
 */
class EV1PICCConfigurationSettings {
}
