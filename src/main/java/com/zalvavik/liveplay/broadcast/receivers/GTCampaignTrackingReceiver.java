package com.zalvavik.liveplay.broadcast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Receives the Play Store's INSTALL_REFERRER broadcast and hands the referrer to analytics, which
 * attributes it to the next hit. Stands where Google Analytics' CampaignTrackingReceiver would be.
 */
public class GTCampaignTrackingReceiver extends BroadcastReceiver {
	private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
			String referrer = intent.getStringExtra("referrer");

			if (referrer != null)
				GoogleAnalytics.getInstance(context).setCampaignReferrer(referrer);
		}
	}
}
