/*
 * A pager fragment whose pages come from a new AcceptsPagerAdapter, built for whichever fragment
 * manager getNewAdapter receives.
 */
package com.zalvavik.liveplay.ui;

import android.support.v4.app.FragmentManager;

import com.zalvavik.liveplay.gtbase.GTChallengesPagerFragment;
import com.zalvavik.liveplay.gtbase.GTPagerAdapter;
import com.zalvavik.liveplay.ui.adapter.AcceptsPagerAdapter;

/**
 * Shows the current user's list.
 */
public class MyListFragment extends GTChallengesPagerFragment{

	@Override
	public GTPagerAdapter getNewAdapter(FragmentManager fm) {
		return new AcceptsPagerAdapter(fm);
	}
}
