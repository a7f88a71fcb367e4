/*
 * Opens the profile edit screen for a user map passed in the intent. generateParameterBundle packs
 * the map's ID and the whole map. onCreate unpacks them before the base onCreate, so initialData
 * is set when getNewFragment hands it to UserProfileEditFragment.
 */
package com.zalvavik.liveplay.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTDetailActivity;

/**
 * Activity for navigating to the edit profile page of a User.
 */
public class UserProfileEditActivity extends GTDetailActivity {
	private static final String DATA = "userProfile.edit.data";
	private MultiMap initialData;

	/**
	 * A null map gives an empty bundle with neither an ID nor data.
	 */
	public static Bundle generateParameterBundle(MultiMap data) {
		Bundle bundle;
		if (data != null) {
			bundle = GTDetailActivity.generateParameterBundle(data
					.getString(UserProfileFragment.ID));
			bundle.putSerializable(UserProfileEditActivity.DATA, data);
		} else {
			bundle = new Bundle();
		}
		return bundle;
	}

	/* GTDetailActivity methods */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Unpacking comes first so initialData is already set while the base onCreate runs.
		this.unpackParamBundle(this.getIntent().getExtras());
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean unpackParamBundle(Bundle bundle) {
		// Returns true only when the data key is present; the base class result is not used.
		boolean unpacked = false;
		super.unpackParamBundle(bundle);

		if (bundle != null) {
			if (bundle.containsKey(UserProfileEditActivity.DATA)) {
				this.initialData = MultiMap
						.getMultiMapFromSerializable(bundle
								.getSerializable(UserProfileEditActivity.DATA));
				unpacked = true;
			}
		}

		return unpacked;
	}

	@Override
	protected Fragment getNewFragment(String fragmentTag) {
		// initialData is null if the intent carried no data key.
		return new UserProfileEditFragment().withData(initialData);
	}

	@Override
	protected String getDefaultFragmentTag() {
		return "fragment";
	}
}
