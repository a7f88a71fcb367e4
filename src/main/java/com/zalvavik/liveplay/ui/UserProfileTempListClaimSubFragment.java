/*
 * Shows a user's profile summary (bio and hi5 count) as the header of a list, using data owned by
 * the parent UserProfileFragment. The header handler's updatable is registered as a data listener
 * on that parent in onActivityCreated and removed in onDestroy, so parent updates reach
 * displayHeaderData while the fragment exists. getHeaderListInitialData seeds the header from the
 * parent's data map.
 */
package com.zalvavik.liveplay.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.util.ComponentUtil;

public class UserProfileTempListClaimSubFragment extends HeaderListClaimFragment {

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);

		Object parentObj = getParentObject(getActivity());
		if (parentObj instanceof UserProfileFragment) {
			UserProfileFragment userParent = (UserProfileFragment)parentObj;
			userParent.addDataListener(headerHandler.getUpdatable());
		}
	}

	@Override
	public void onDestroy () {
		// Pairs with addDataListener in onActivityCreated: the parent may outlive this fragment.
		Object parentObj = getParentObject(getActivity());
		if (parentObj instanceof UserProfileFragment) {
			((UserProfileFragment)parentObj).removeDataListener(headerHandler.getUpdatable());
		}
		super.onDestroy ();
	}

	@Override
	public void displayHeaderData(final MultiMap data) {
		if (data != null) {
			View layout = getView();
			if (layout != null) {
				String bio = data.getString(UserProfileFragment.BIO);
				// The bio block stays visible for the signed-in user even with an empty bio, so
				// they see the placeholder; for another user with an empty bio the block is GONE.
				boolean showBioText = ! TextUtils.isEmpty(bio) || isCurrentUser(data);
				ComponentUtil.setVisibility(layout, R.id.ltUserProfileBio, showBioText ? View.VISIBLE : View.GONE);
				if (showBioText) {
					TextView txtBio = (TextView)layout.findViewById(R.id.txtUserProfileBio);
					if (txtBio != null) {
						// The placeholder text uses the pressed-button color so it reads
						// differently from a real bio in the default text color.
						if (TextUtils.isEmpty(bio)) {
							txtBio.setText(getString(R.string.txt_userprofile_bio_placeholder));
							txtBio.setTextColor(getResources().getColor(R.color.btn_pressed));
						}
						else {
							txtBio.setText(bio);
							txtBio.setTextColor(getResources().getColor(R.color.default_text));
						}
					}
				}
				ComponentUtil.setText((TextView)layout.findViewById(R.id.txtUserProfileHi5Count),
						data.getString(UserProfileFragment.HI5_NO));
			}
		}
	}

	@Override
	public String[] getHeaderDataProjectionArray() {
		return new String[] {};
	}

	@Override
	public int getHeaderLayoutId() {
		return R.layout.listheader_user_profile_summary_with_header_padding;
	}

	@Override
	public int getHeaderLayoutElementId() {
		return R.id.ltUserProfileSummaryWrapper;
	}

	@Override
	protected void setLayoutParams(View bufferView, int headerPadding) {
		// The buffer view fills the width and is exactly headerPadding pixels tall.
		bufferView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerPadding));
	}

	public void smoothScrollToFirstItem() {
		final ListView lv = getListView();
		if (lv != null) {
			// The action bar height is read now, before posting, and used as the top offset so the
			// target row lands just below the bar.
			final int actionBarHeight = ComponentUtil.getActionBarHeight(parent);
			// Posting defers the scroll to the list's message queue, after any pending layout.
			lv.post(new Runnable() {
				public void run() {
				    // smoothScrollToPositionFromTop exists only from Honeycomb on; older releases
				    // scroll to position 1 without the action bar offset.
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    	lv.smoothScrollToPositionFromTop(1, actionBarHeight);
				    }
				    else {
				    	lv.smoothScrollToPosition(1);
				    }
				}
			});
		}
	}

	@Override
	public MultiMap getHeaderListInitialData() {
		Object parentObj = getParentObject(getActivity());
		// Yields null when the parent is not a UserProfileFragment.
		return (parentObj instanceof UserProfileFragment ? ((UserProfileFragment)parentObj).getDataMap() : null);
	}

	private boolean isCurrentUser(MultiMap data) {
		String objectId = getObjectId(data);
		// A missing id never matches, so data without an id counts as another user's profile.
		return objectId != null && objectId.equals(AppSession.curUserId());
	}

	public String getObjectId(MultiMap data) {
		return (data == null ? null : data.getString(UserProfileFragment.ID));
	}

}
