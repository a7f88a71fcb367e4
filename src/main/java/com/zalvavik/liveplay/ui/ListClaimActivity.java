/*
 * Hosts a ListClaimFragment, creating a new one whatever tag is asked for, and refuses to handle
 * list item selections itself.
 */
package com.zalvavik.liveplay.ui;

import android.support.v4.app.Fragment;
import android.view.View;

import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTListActivity;
import com.zalvavik.liveplay.ui.exception.NegligentParentException;

/**
 * Container for {@link ListClaimFragment}.
 */
public class ListClaimActivity extends GTListActivity {

	@Override
	protected Fragment getNewFragment(String tag) {
		return new ListClaimFragment();
	}

	@Override
	protected String getDefaultFragmentTag() {
		return "fragment";
	}

	/**
	 * Selections routed here throw NegligentParentException instead of being handled.
	 */
	@Override
	public void onListItemSelected(View v, MultiMap item) throws NegligentParentException {
		throw new NegligentParentException();
	}
}
