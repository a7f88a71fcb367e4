/*
 * Handles the install referral broadcast by parsing the "referrer" extra as a query string. For
 * one campaign source it pings a callback URL, and it stores utm_content as the referral code when
 * none is stored yet. It then hands the same intent to the parent receiver.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.GTPlaintextResponseRecipient;
import com.zalvavik.liveplay.component.callback.PlaintextResponseHandler;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.util.LogUtil;
import com.zalvavik.liveplay.util.URLUtil;

import java.util.Map;

public class CustomCampaignTrackingReceiver extends GTCampaignTrackingReceiver {

    private static final String TAG = "CAMPAIGN TRACKING INTENT";
    private static final String RATIONAL_HEADS = "rationalheads";
    /**
     * Prefix that the URI-encoded click id is appended to when the request below is built.
     */
    private static final String RATIONAL_HEADS_SOCHEERS_CALLBACK_URL_PREFIX = "http://www.earntalktime.com/ett/api/v1/callback/socheers/?click_id=";

    @Override
    public void onReceive(Context context, Intent intent) {

        LogUtil.toast(TAG, "intent: " + intent.toString());
        String referrerString = intent.getStringExtra("referrer");
        LogUtil.toast(TAG, "referrer string: " + referrerString);
        // A null map skips all source handling and storage, but the parent receiver still runs
        // afterwards.
        Map<String, String> referrerMap = URLUtil.parseQueryStringForParams(referrerString);

        if (referrerMap != null) {

            String campaignSource = referrerMap.get("utm_source");
            String campaignContent = referrerMap.get("utm_content");

            LogUtil.toast(TAG, "Campaign Source: " + (campaignSource == null ? "null" : campaignSource));
            LogUtil.toast(TAG, "Campaign Content: " + (campaignContent == null ? "null" : campaignContent));

            // Specific source-based handling goes here, if necessary
            if (RATIONAL_HEADS.equals(campaignSource) && campaignContent != null) {

                // Notify the campaign source's callback URL with the click id
                String rationalHeadsUrl = RATIONAL_HEADS_SOCHEERS_CALLBACK_URL_PREFIX + Uri.encode(campaignContent);
                // The response is only logged; failures are wrapped as GTException and passed to
                // App.resolveException.
                API api = new API(new PlaintextResponseHandler(new GTPlaintextResponseRecipient() {
                    @Override
                    public void handleResponse(String response) {
                        LogUtil.toast(TAG, "Referral Callback success");
                        LogUtil.toast(TAG, "Referral Callback response: " + response);
                    }
                    @Override
                    public void handleException(Exception e) {
                        App.resolveException(GTException.wrapException(e));
                    }
                }));
                // The click id has gone through Uri.encode first, so content such as "a b&c"
                // becomes "a%20b%26c" and cannot add extra query parameters.
                api.getWithUrl(rationalHeadsUrl);
                LogUtil.toast(TAG, "Referral Callback sent to " + rationalHeadsUrl);
            }

            // Safely stash the utm_content as the referral code
            if (App.getReferralCode() == null) {
                // App.getReferralCode reads this same "utm_content" key, so the first stored value
                // wins and later referrals do not overwrite it; campaignContent may be null here
                // when the referrer lacks utm_content.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                sp.edit().putString("utm_content", campaignContent).apply();
            }
        }

        // Pass the intent on to the base campaign tracking receiver after we're done.
        super.onReceive(context, intent);
    }
}
