/*
 * Builds an ACTION_SENDTO intent on a bare mailto: URI, so only email apps handle it, and adds
 * recipients, subject and body as extras only when each is present and non-empty.
 */
package com.zalvavik.liveplay.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class EmailUtil {

	public static Intent createEmailIntent(String subject, String message, String... toAddresses) {
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SENDTO); 
		emailIntent.setData(Uri.parse("mailto:"));
		if (toAddresses != null && toAddresses.length > 0) {
			emailIntent.putExtra(Intent.EXTRA_EMAIL, toAddresses);			
		}
		if (!TextUtils.isEmpty(subject)) {
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (!TextUtils.isEmpty(message)) {
			emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		}
		return emailIntent;
	}
}
