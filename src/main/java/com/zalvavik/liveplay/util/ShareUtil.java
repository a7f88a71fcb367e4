/*
 * Builds plain-text ACTION_SEND intents for sharing and inviting, plus the web URLs they contain.
 * createShareUrl appends a profile path and an id query parameter to the web base, or returns the
 * base alone when there is no type or id. Share text falls back to a per-type default message, and
 * invite text always ends with the app invite line and the bare base URL.
 */
package com.zalvavik.liveplay.util;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.ui.URLHandlerActivity;

public class ShareUtil {

	public static Intent createShareIntent(final String text, final URLHandlerActivity.WebLinkType contentType, final String objectId) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		final String shareUrl = createShareUrl(contentType, objectId);
		// Empty text is replaced by the type's default, which is null for a null or unsupported
		// type. Example: text "Look" and URL U give "Look U"; no usable text gives just "U".
		final String shareText = TextUtils.isEmpty(text) ? getDefaultShareText(contentType) : text;
		final boolean hasShareText = !TextUtils.isEmpty(shareText);
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				(hasShareText ? shareText : "")
				+ (TextUtils.isEmpty(shareUrl) ? "" : ((hasShareText ? " " : "") + shareUrl)));
		shareIntent.setType("text/plain");
		return shareIntent;
	}
	
	public static Intent createInviteIntent() {
		return createInviteIntent(null, null, null);
	}
	
	public static Intent createInviteIntent(final String text, final URLHandlerActivity.WebLinkType contentType, final String objectId) {
		Intent inviteIntent = new Intent();
		inviteIntent.setAction(Intent.ACTION_SEND);
		// Without a content type no default is looked up, so an empty text stays empty.
		final String inviteText = TextUtils.isEmpty(text) ? (contentType == null ? "" : getDefaultShareText(contentType)) : text;
		final boolean hasInviteText = !TextUtils.isEmpty(inviteText);
		final Resources contextRes = App.getContext().getResources();
		
		final StringBuilder subject  = new StringBuilder();
		// The challenge section appears only for CHALLENGE_PROFILE with a non-null objectId and is
		// separated from the app invite by a "---" line.
		if (contentType == URLHandlerActivity.WebLinkType.CHALLENGE_PROFILE && objectId != null) {
			subject
				.append(contextRes.getString(R.string.txt_sharing_challenge_peer_invite))
				.append(" ")
				.append(hasInviteText ? inviteText : "")
				.append(hasInviteText ? " " : "")
				.append(createShareUrl(contentType, objectId))
				.append("\n")
				.append("---")
				.append("\n");
		}
		// The general invite line is always added, so even the no-argument overload yields a
		// complete message.
		subject
			.append(contextRes.getString(R.string.txt_sharing_app_invite))
			.append(" ")
			.append(createShareUrl());

		inviteIntent.putExtra(Intent.EXTRA_TEXT, subject.toString());
		inviteIntent.setType("text/plain");
		return inviteIntent;
	}
	
	public static String createShareUrl() {
		return createShareUrl(null, null);
	}

	public static String createShareUrl(final URLHandlerActivity.WebLinkType contentType, final String objectId) {
		// A null type or an empty objectId yields the base URL alone. Otherwise objectId is
		// appended as given, e.g. base + path + "?" + id-param + "=" + "42".
		return C.connection.url.webbase + (contentType == null || TextUtils.isEmpty(objectId) ? "" : (contentType.getUrlPath() + "?" + C.connection.url.param.id + "=" + objectId));
	}

	public static String getDefaultShareText(final URLHandlerActivity.WebLinkType contentType) {
		return getDefaultShareText(contentType, null);
	}
	
	public static String getDefaultShareText(final URLHandlerActivity.WebLinkType contentType, final Resources res) {
		String retval = null;
		if (contentType != null) {
			final Resources contextRes = res == null ? App.getContext().getResources() : res;
			// Zero marks "no resource"; only CLAIM_PROFILE and CHALLENGE_PROFILE set one, so other
			// types return null.
			int defaultTextResource = 0;
			
			switch (contentType) {
				case CLAIM_PROFILE:
					defaultTextResource = R.string.txt_sharing_activity_message_default;
					break;
				case CHALLENGE_PROFILE:
					defaultTextResource = R.string.txt_sharing_challenge_message_default;
					break;
				default:
					break;
			}
			
			if (defaultTextResource > 0) {
				retval = contextRes.getString(defaultTextResource);
			}
		}
		return retval;
	}
}
