/*
 * Routes an incoming web link to a screen. The link passes four checks in order: the scheme must
 * be http or https from string resources, the host must equal the configured domain, the first
 * path segment must name a WebLinkType, and an id query parameter must be present. The first
 * failed check shows a short toast and finishes. On success the matching profile screen opens with
 * the ID, and this screen finishes without ever showing a fragment.
 */
package com.zalvavik.liveplay.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.gtbase.GTBaseActivity;
import com.zalvavik.liveplay.gtbase.GTDetailActivity;
import com.zalvavik.liveplay.util.URLUtil;

import java.util.List;
import java.util.Map;

public class URLHandlerActivity extends GTBaseActivity {
	/* Link types for URL */
	public enum WebLinkType {
		/**
		 * Both constants use the one-argument constructor, so both require an ID parameter.
		 */
		CHALLENGE_PROFILE(C.connection.url.webAction.challenge), CLAIM_PROFILE(
				C.connection.url.webAction.claim);

		private final String urlPath;
		private final boolean requiresIdParam;

		private WebLinkType(String urlPath) {
			this(urlPath, true);
		}

		private WebLinkType(String urlPath, boolean requiresIdParam) {
			this.urlPath = urlPath;
			this.requiresIdParam = requiresIdParam;
		}

		/**
		 * Matching ignores letter case; a null path or one with no match returns null.
		 */
		public static WebLinkType fromUrlPath(String urlPath) {
			if (urlPath != null) {
				for (WebLinkType type : WebLinkType.values()) {
					if (urlPath.equalsIgnoreCase(type.getUrlPath())) {
						return type;
					}
				}
			}

			return null;
		}

		public String getUrlPath() {
			return urlPath;
		}

		public boolean isRequiresIdParam() {
			return requiresIdParam;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base onCreate runs.
		this.delaySessionCheck = true;

		super.onCreate(savedInstanceState);

		// Retrieve Intent
		Intent intent = getIntent();
		Uri url = intent.getData();
		String scheme = (url != null) ? url.getScheme() : null;

		String httpScheme = getString(R.string.web_url_http);
		String httpsScheme = getString(R.string.web_url_https);

		// Immediately reject unrecognized scheme
		if (!httpScheme.equals(scheme) && !httpsScheme.equals(scheme)) {
			this.onError(getString(R.string.txt_failure_url_scheme)
					+ (TextUtils.isEmpty(scheme) ? "" : ": " + scheme));
		} else {
			// Validate web domain
			String host = url.getHost();
			// Exact, case-sensitive match; a null host fails too.
			if (!C.connection.url.domain.equals(host)) {
				this.onError(getString(R.string.txt_failure_url_host)
						+ (TextUtils.isEmpty(host) ? "" : ": " + host));
			} else {
				// Parse web_action type of web link
				String action = null;
				List<String> pathSegments = url.getPathSegments();
				// Only the first segment counts, so a path "/a/b" gives action "a"; an empty path
				// leaves action null and ends in the path error.
				if (pathSegments != null && pathSegments.size() > 0) {
					action = pathSegments.get(0);
				}
				WebLinkType type = (action != null) ? WebLinkType
						.fromUrlPath(action) : null;

				if (type == null) {
					this.onError(getString(R.string.txt_failure_url_path)
							+ (TextUtils.isEmpty(action) ? "" : ": " + action));
				} else {
					// Retrieve the query string
					String queryString = url.getQuery();
					// Stays null if the query has no parameters or no id key.
					String objectId = null;

					// Parse the query string for the object ID
					Map<String, String> params = URLUtil
							.parseQueryStringForParams(queryString);
					if (params != null) {
						objectId = params
								.get(C.connection.url.param.id);
					}

					// Because every type requires an ID, objectId is non-null whenever the switch
					// runs.
					if (type.isRequiresIdParam() && objectId == null) {
						this.onError(getString(R.string.txt_failure_url_object_id));
					} else {
						// Activity display
						switch (type) {
						case CHALLENGE_PROFILE:
							this.gotoActivity(ChallengeProfileActivity.class,
									GTDetailActivity
											.generateParameterBundle(objectId));
							break;
						case CLAIM_PROFILE:
							this.gotoActivity(ClaimProfileActivity.class,
									GTDetailActivity
											.generateParameterBundle(objectId));
							break;
						}

						// Finishing after the hand-off closes this routing screen.
						finish();
					} // else // validated type and ID
				} // else // valid action
			} // else // valid host
		} // else // valid scheme
	}

	/**
	 * Each validation failure ends here, so the screen always closes after a toast.
	 */
	private void onError(String message) {
		App.toastMsg(message, Toast.LENGTH_SHORT);
		this.finish(); // nothing to display here anyway
	}

	// Nothing to display in this activity
	@Override
	protected Fragment getNewFragment(String fragmentTag) {
		// Null for both, since this activity only redirects.
		return null;
	}

	@Override
	protected String getDefaultFragmentTag() {
		return null;
	}
}
