// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker
// (play-services-analytics is not served here). Hits are kept in memory, not sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final GoogleAnalytics analytics;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private String screenName;

	Tracker(GoogleAnalytics analytics) {
		this.analytics = analytics;
	}

	/**
	 * Applies to the hits sent after it.
	 */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);

		if (screenName != null)
			hit.put("&cd", screenName);

		String referrer = analytics.takeCampaignReferrer();
		if (referrer != null)
			hit.put("&referrer", referrer);

		synchronized (hits) {
			hits.add(hit);
		}
	}
}
