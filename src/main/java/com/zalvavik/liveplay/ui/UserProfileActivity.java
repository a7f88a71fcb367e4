/*
 * Shows a user's profile by giving the toolbar detail base class a new UserProfileFragment under a
 * fixed tag, and it reports its own analytics screen name.
 */
package com.zalvavik.liveplay.ui;

import android.support.v4.app.Fragment;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.gtbase.GTToolbarDetailActivity;

/**
 * Activity for navigating to a User's profile.
 * 
 * @see {@link UserProfileFragment}
 */
public class UserProfileActivity extends GTToolbarDetailActivity {

	@Override
	protected String getAnalyticsScreenName() {
		return this.getString(R.string.analytics_key_view_user_profile);
	}

	@Override
	protected Fragment getNewFragment(String fragmentTag) {
		return new UserProfileFragment();
	}

	@Override
	protected String getDefaultFragmentTag() {
		return "fragment";
	}
}
