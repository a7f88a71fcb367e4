/*
 * Lists the tracker configurations, each bound to an XML resource id. getTracker asks the
 * GoogleAnalytics instance for the given context to build a new Tracker from that resource, and
 * each call returns a fresh one; TrackerCache keeps one per key.
 */
package com.zalvavik.liveplay.analytics;

import android.content.Context;

import com.zalvavik.liveplay.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public enum TrackerCacheKey {
	APP_TRACKER (R.xml.app_tracker),
	GLOBAL_TRACKER(R.xml.global_tracker),
	ECOMMERCE_TRACKER(R.xml.ecommerce_tracker);
	
	private TrackerCacheKey(int configResourceId) {
		this.configResourceId = configResourceId;
	}
	
	public Tracker getTracker(Context context) {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);		
		
		return analytics.newTracker(configResourceId);
	}
	
	public int getConfigResourceId() {
		return configResourceId;
	}
	
	private int configResourceId;
}
