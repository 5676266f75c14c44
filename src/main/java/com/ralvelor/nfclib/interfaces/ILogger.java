/*
 * Two levels only; each message carries a tag, and the second overload adds a Throwable.
 */
package com.ralvelor.nfclib.interfaces;

/**
 * Logging module of NfcLib.
 */
public interface ILogger {

	enum LogLevel {
		DEBUG, ERROR
	}

	void log(LogLevel level, String tag, String message);

	void log(LogLevel level, String tag, String message, Throwable throwable);
}
