// Stand-in: the analytics service of the NFC library. Events are only logged; nothing is sent.
package com.ralvelor.nfclib.analytics;

import com.ralvelor.nfclib.utils.NxpLogUtils;

public final class AnalyticsTracker {

	private static final AnalyticsTracker instance = new AnalyticsTracker();

	private AnalyticsTracker() {
	}

	public static AnalyticsTracker getInstance() {
		return instance;
	}

	public void sendEvent(String event) {
		NxpLogUtils.d("AnalyticsTracker", event);
	}
}
