/*
 * Routes ILogger calls to NxpLogUtils by level.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.utils.NxpLogUtils;

/**
 * Default logging module; writes through utils.NxpLogUtils.
 */
public class NxpLogger implements ILogger {

	@Override
	public void log(LogLevel level, String tag, String message) {
		// The three-argument form logs with a null throwable.
		log(level, tag, message, null);
	}

	@Override
	public void log(LogLevel level, String tag, String message, Throwable throwable) {
		// Only ERROR goes to NxpLogUtils.e; every other level goes to d.
		if (level == LogLevel.ERROR) {
			NxpLogUtils.e(tag, message, throwable);
		} else {
			NxpLogUtils.d(tag, message, throwable);
		}
	}
}
