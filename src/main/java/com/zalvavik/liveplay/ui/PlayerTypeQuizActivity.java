/*
 * Shows the list of quiz challenges by hosting a StoryboardListChallengeFragment, with the list
 * scoped to a GAME whose ID is read from an integer resource.
 */
package com.zalvavik.liveplay.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTListActivity;
import com.zalvavik.liveplay.ui.exception.NegligentParentException;

/**
 * Activity for showing a scrollable list of the player-type quiz challenges.
 */
public class PlayerTypeQuizActivity extends GTListActivity {

	@Override
	protected String getAnalyticsScreenName() {
		return getString(R.string.analytics_key_view_quiz_playertype);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setScopeType(APIConnector.ListScope.GAME);
		// The integer resource becomes a string scope ID, so a value of 7 becomes "7".
		this.setScopeId(String.valueOf(this.getResources().getInteger(
				R.integer.setting_quiz_quest_no)));
	}

	/* GTListActivity methods */
	@Override
	protected Fragment getNewFragment(String fragmentTag) {
		// Every tag gets a new fragment of the same type.
		return new StoryboardListChallengeFragment();
	}

	@Override
	protected String getDefaultFragmentTag() {
		return "fragment";
	}

	/* GTBaseFragment methods */
	@Override
	public void onListItemSelected(View view, MultiMap map)
			throws NegligentParentException {
		// Row taps are not handled at this level; any call throws NegligentParentException.
		throw new NegligentParentException();
	}
}
