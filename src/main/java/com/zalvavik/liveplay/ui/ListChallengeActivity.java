/*
 * Activity for the top-level challenge list, which supplies one fragment, a ListChallengeFragment,
 * under the tag CHALLENGE, which is also its default tag.
 */
package com.zalvavik.liveplay.ui;

import android.support.v4.app.Fragment;
import android.view.View;

import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTListActivity;
import com.zalvavik.liveplay.ui.exception.NegligentParentException;

/**
 * Top level challenges list
 *
 */
public class ListChallengeActivity extends GTListActivity {
	
	protected static final String CHALLENGE = "challenge";
	
	// ****************************************** List Customizations ******************************************
	@Override
	public void onListItemSelected(View v, MultiMap item) throws NegligentParentException {
		// default behaviour produces an exception if not overriden by parent activity
		throw new NegligentParentException();
	}
	
	// ****************************************** Fragments ****************************************** 
	@Override
	protected Fragment getNewFragment(String tag) {		
		// Any other tag returns null, so only the CHALLENGE tag produces a fragment here.
		if (CHALLENGE.equals(tag)) {
			return new ListChallengeFragment();
		}
		return null;
	}
	
	@Override
	protected String getDefaultFragmentTag() {
		return CHALLENGE;
	}
	
}
