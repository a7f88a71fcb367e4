/*
 * Lazily builds one analytics Tracker per TrackerCacheKey on first request and returns the stored
 * one afterwards; getTracker is synchronized, so concurrent calls to it never build duplicates.
 */
package com.zalvavik.liveplay.analytics;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.util.EnumMap;

public class TrackerCache extends EnumMap<TrackerCacheKey, Tracker> {
	public TrackerCache(Context context) {
		super(TrackerCacheKey.class);
		mContext = context;
	}

	public synchronized Tracker getTracker(TrackerCacheKey trackerKey) {
		if (!containsKey(trackerKey)) {
			put(trackerKey, trackerKey.getTracker(mContext));
		}
		return get(trackerKey);
	}

	private Context mContext;
	
	public final Object LOCK = new Object();
}
