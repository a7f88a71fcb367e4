package com.zalvavik.liveplay.gtbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.ui.exception.UIException;

/**
 * All fragments should extend this class to 
 * benefit from parent castings and other
 * "common code"
 * 
 *
 */
public abstract class GTBaseFragment extends Fragment
		implements View.OnClickListener {
	protected GTBaseActivity parent;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// When the host is not a GTBaseActivity, parent stays null and the error is resolved
			// instead of thrown.
			parent = (GTBaseActivity) activity;
		} catch (ClassCastException e) {
			App.resolveException(
					new UIException(getClass() 
							+ ": Error while attaching to parent", e)
			);
		}
	}
	
	/**
	 * Sends this fragment's analytics screen name hit when 
	 * the parent activity has no screen name of its own
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment sends its own hit only when the activity has no screen name, so one screen
		// is not counted twice.
		if (parent != null && TextUtils.isEmpty(parent.getAnalyticsScreenName()))
			App.sendAnalyticsScreenNameHit(getAnalyticsScreenName());
	}

	protected void gotoActivity(Class<? extends Activity> target) {
		gotoActivity(target, null);
	}
	
	protected void gotoActivity(Class<? extends Activity> target, Bundle extras) {
		gotoActivity(target, extras, false, 0);
	}
	
	protected void gotoActivity(Class<? extends Activity> target, int requestCode) {
		gotoActivity(target, null, true, requestCode);
	}
	
	protected void gotoActivity(Class<? extends Activity> target, Bundle extras, boolean forResult, int requestCode) {
		// Starting from the fragment routes the result back to it. The support library requires
		// the request code to fit in the lower 16 bits.
		Intent intent = new Intent(parent, target);
		
		if (extras != null)
			intent.putExtras(extras);

		if (forResult)
			startActivityForResult(intent, requestCode);
		else
			startActivity(intent);
	}

	protected String[] getStringArray(int id) {
		return getResources().getStringArray(id);
	}
	
	protected String getQuantityString(int id, int quantity, Object ... formatArgs) {
		return getResources().getQuantityString(id, quantity, formatArgs);
	}
	
	/**
	 * Allows sending analytical hits when a new screen name is loaded.
	 * <u>Note:</u> just overriding this function and returning the screen name
	 * to collect automatically does the trick.
	 * 
	 * @return
	 */
	protected String getAnalyticsScreenName() {
		return null;
	}

}
