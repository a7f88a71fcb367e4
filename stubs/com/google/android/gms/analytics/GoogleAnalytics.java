// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics
// (play-services-analytics is not served here). Only the members the app calls; nothing is sent
// over the network.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private String campaignReferrer;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * The tracker's configuration XML is not read.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker(this);
	}

	/**
	 * Stand-in only: where the real library's CampaignTrackingReceiver leaves an install
	 * referrer. The next hit of any tracker carries it.
	 */
	public synchronized void setCampaignReferrer(String referrer) {
		campaignReferrer = referrer;
	}

	synchronized String takeCampaignReferrer() {
		String referrer = campaignReferrer;
		campaignReferrer = null;
		return referrer;
	}
}
