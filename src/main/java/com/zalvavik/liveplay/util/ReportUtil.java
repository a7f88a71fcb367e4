/*
 * Builds an email Intent for reporting a challenge, claim, user profile or comment, with subject
 * and body text taken from string resources. Each createContentReportIntent overload converts its
 * parent argument one step, from list scope to ParentType to noun string, and the last overload
 * hands the title, body and a third resource string to EmailUtil.createEmailIntent. The body can
 * include profile links from ShareUtil.createShareUrl for the content and its parent. Wherever a
 * Resources argument is null, the App context's resources are used instead.
 */
package com.zalvavik.liveplay.util;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.ui.URLHandlerActivity;

public class ReportUtil {

	public static enum ParentType {
		CHALLENGE(C.reporting.parent.typeNounString.challenge),
		CLAIM(C.reporting.parent.typeNounString.activity);

		private String nounString;
		private ParentType(final String nounString) {
			this.nounString = nounString;
		}

		public String getNounString() {
			return nounString;
		}

		/**
		 * Linear search over the constants, comparing noun strings exactly; null input or a string
		 * matching no constant gives null.
		 */
		public static ParentType fromNounString(String nounString) {
			ParentType retval = null;
			if (nounString != null) {
				for (ParentType value : values()) {
					if (nounString.equals(value.getNounString())) {
						retval = value;
						break;
					}
				}
			}
			return retval;
		}

		/**
		 * Only the CHALLENGE and CLAIM scopes map to a parent; any other scope, or null, gives
		 * null, which the overload below turns into a null noun string and so a report with no
		 * parent section.
		 */
		public static ParentType fromListScope(APIConnector.ListScope listScope) {
			ParentType retval = null;
			if (listScope != null) {
				switch (listScope) {
				case CHALLENGE:
					retval = CHALLENGE;
					break;
				case CLAIM:
					retval = CLAIM;
					break;
				default:
					break;
				}
			}
			return retval;
		}

		/**
		 * Selects which profile link is built for the parent URL line in getReportBody.
		 */
		public URLHandlerActivity.WebLinkType getWebLinkType() {
			URLHandlerActivity.WebLinkType retval = null;

			switch(this) {
				case CHALLENGE:
					retval = URLHandlerActivity.WebLinkType.CHALLENGE_PROFILE;
					break;
				case CLAIM:
					retval = URLHandlerActivity.WebLinkType.CLAIM_PROFILE;
					break;
				default:
					retval = null;
					break;
			}

			return retval;
		}
	}

	public static enum ContentType {
		CHALLENGE(C.reporting.typeNounString.challenge),
		CLAIM(C.reporting.typeNounString.activity),
		USER(C.reporting.typeNounString.userProfile),
		COMMENT(C.reporting.typeNounString.comment);

		private String nounString;
		private ContentType(final String nounString) {
			this.nounString = nounString;
		}

		public String getNounString() {
			return nounString;
		}

		/**
		 * The format resource receives the noun string and content id, in that order.
		 */
		public String getReportTitle( final Resources res, final String contentId) {
			return (res == null ? App.getContext().getResources() : res).getString(R.string.txt_reporting_common_title, getNounString(), contentId);
		}

		/**
		 * Sections are appended in a fixed order: common body, parent info, a newline, content
		 * URL, parent URL, a blank line, and the closing text. For example, USER content with
		 * parent noun CHALLENGE and id "c1" gives the body, parent info, a newline, no content URL
		 * (USER has no link type), the challenge profile URL line, then the ending.
		 */
		public String getReportBody(final Resources res, final String contentId, final String creatorId, final String contentName, final String parentNounString, final String parentId) {
			final Resources contextRes = res == null ? App.getContext().getResources() : res;
			String retval = contextRes.getString(R.string.txt_reporting_common_body, getNounString(), contentId, creatorId, contentName);

			// Any non-empty noun string counts, even one that matches no ParentType; the parent
			// info text is then still added, but the parent URL below is skipped.
			final boolean hasParent = (!TextUtils.isEmpty(parentNounString) && parentId != null);
			if (hasParent) {
				retval += contextRes.getString(R.string.txt_reporting_common_parent_info, parentNounString, parentId);
			}

			retval += "\n";
			final URLHandlerActivity.WebLinkType contentWebLinkType = getWebLinkType();
			if (contentWebLinkType != null) {
				retval += contextRes.getString(R.string.txt_reporting_common_url_content, ShareUtil.createShareUrl(contentWebLinkType, contentId)) + "\n";
			}
			if (hasParent) {
				final ParentType parentTypeEnum = ParentType.fromNounString(parentNounString);
				if (parentTypeEnum != null) {
					final URLHandlerActivity.WebLinkType parentWebLinkType = parentTypeEnum.getWebLinkType();
					if (parentWebLinkType != null) {
						retval += contextRes.getString(R.string.txt_reporting_common_url_parent, ShareUtil.createShareUrl(parentWebLinkType, parentId)) + "\n";
					}
				}
			}
			retval += "\n" + contextRes.getString(R.string.txt_report_common_end);
			return retval;
		}

		/**
		 * USER and COMMENT fall to the default case, so their reports carry no content URL line.
		 */
		public URLHandlerActivity.WebLinkType getWebLinkType() {
			URLHandlerActivity.WebLinkType retval = null;

			switch (this) {
				case CHALLENGE:
					retval = URLHandlerActivity.WebLinkType.CHALLENGE_PROFILE;
					break;
				case CLAIM:
					retval = URLHandlerActivity.WebLinkType.CLAIM_PROFILE;
					break;
				case USER:
				default:
					retval = null;
					break;
			}

			return retval;
		}

	}

	public static Intent createContentReportIntent(final Resources res, final ContentType contentType, final String contentId, final String creatorId, final String contentName) {
		// The empty noun string picks the String overload and makes hasParent false, so the body
		// has neither parent info nor a parent URL.
		return createContentReportIntent(res, contentType, contentId, creatorId, contentName, "", null);
	}

	public static Intent createContentReportIntent(final Resources res, final ContentType contentType, final String contentId, final String creatorId, final String contentName, final APIConnector.ListScope listScope, final String parentId) {
		return createContentReportIntent(res, contentType, contentId, creatorId, contentName, ParentType.fromListScope(listScope), parentId);
	}

	public static Intent createContentReportIntent(final Resources res, final ContentType contentType, final String contentId, final String creatorId, final String contentName, final ParentType parentType, final String parentId) {
		// A null parentType becomes a null noun string, which also leaves out the parent section.
		return createContentReportIntent(res, contentType, contentId, creatorId, contentName, parentType != null ? parentType.getNounString() : null, parentId);
	}

	/**
	 * Returns null when contentType or contentId is null, so callers must check before starting or
	 * wrapping the Intent.
	 */
	public static Intent createContentReportIntent(final Resources res, final ContentType contentType, final String contentId, final String creatorId, final String contentName, final String parentNounString, final String parentId) {
		Intent retval = null;
		if (contentType != null && contentId != null) {
			retval = EmailUtil.createEmailIntent(contentType.getReportTitle(res, contentId), contentType.getReportBody(res, contentId, creatorId, contentName, parentNounString, parentId), (res == null ? App.getContext().getResources() : res).getString(R.string.email_report_content));
		}
		return retval;
	}

	/**
	 * Wraps the Intent in the system chooser, titled with the reporting chooser string.
	 */
	public static Intent wrapChooser(final Intent intent, final Resources res) {
		return Intent.createChooser(intent, (res == null ? App.getContext().getResources() : res).getString(R.string.txt_reporting_chooser));
	}
}
