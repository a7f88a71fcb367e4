/*
 * Supplies three pager pages of challenge lists: unattempted accepts, completed accepts, and peer
 * challenges. Titles are resolved once from the application context when the class loads, and
 * getCount equals the title count. This means createItem positions 0 to 2 must stay in the same
 * order as TITLES.
 */
package com.zalvavik.liveplay.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.gtbase.GTListFragment;
import com.zalvavik.liveplay.gtbase.GTPagerAdapter;
import com.zalvavik.liveplay.ui.ListChallengeFragment;

public class AcceptsPagerAdapter extends GTPagerAdapter {

	/**
	 * Built in a static initializer, so App.getContext() must already return a context when this
	 * class is first loaded.
	 */
	private static final String[] TITLES = new String[] {
		App.getContext().getString(R.string.title_mylist_unattempted),
		App.getContext().getString(R.string.title_mylist_completed),
		App.getContext().getString(R.string.title_mylist_challenged)};

	public AcceptsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	protected Fragment createItem(int pos) {
		Fragment clf = null;
		switch (pos) {
			case 0: clf = new ListChallengeFragment().forViewingAccepts("unattempted"); break;
			case 1: clf = new ListChallengeFragment().forViewingAccepts("completed"); break;
			case 2: clf = new ListChallengeFragment().forViewingPeerChallenges(); break;
		}
		return clf;
	}

	@Override
	public void refreshAll() {
		for (int i = 0, pagerCount = getCount(); i < pagerCount; i ++) {
			Fragment f = getItem(i);
			// Pages that are not GTListFragment instances, or that are null, are skipped rather
			// than refreshed.
			if (f != null && f instanceof GTListFragment) {
				((GTListFragment)f).refresh();
			}
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Positions at or past the title count return null instead of indexing past the array.
		return (position < getCount() ? TITLES[position] : null);
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

}
