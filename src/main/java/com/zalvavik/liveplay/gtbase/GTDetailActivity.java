package com.zalvavik.liveplay.gtbase;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

/**
 * The base class for all detail activities.
 */
public abstract class GTDetailActivity extends GTBaseActivity {
	private CharSequence title;
	private String objectId;

	/**
	 * A single string is taken as the object id, not the title.
	 */
	public static Bundle generateParameterBundle(String objectId) {
		return generateParameterBundle(objectId, false);
	}

	public static Bundle generateParameterBundle(String passedString,
			boolean isTitle) {
		// With isTitle true the bundle holds only the title. unpackParamBundle then reports no
		// object id found, and reads the title.
		return isTitle ? generateParameterBundle(null, passedString)
				: generateParameterBundle(passedString, null);
	}

	/**
	 * Null arguments are left out. The keys must match unpackParamBundle and onSaveInstanceState.
	 */
	public static Bundle generateParameterBundle(String objectId, String title) {
		Bundle bundle = new Bundle();
		if (objectId != null) {
			bundle.putString("activity.objectId", objectId);
		}
		if (title != null) {
			bundle.putString("activity.title", title);
		}

		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// try finding objectId from savedInstanceState
		if (!unpackParamBundle(savedInstanceState)) {
			// find objectId from Intent
			unpackParamBundle(getIntent().getExtras());
		}

		setupActionBar(getSupportActionBar());
	}

	/**
	 * To be overrided by extending classes to customize bar settings
	 * 
	 * @param actionBar
	 *            the ActionBar object of the activity
	 */
	protected void setupActionBar(ActionBar actionBar) {
		setupActionBar(actionBar, true);
	}

	/**
	 * With isUp false the bar is left untouched, including the title.
	 */
	protected void setupActionBar(ActionBar actionBar, boolean isUp) {
		if (isUp && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			if (title != null) {
				setABTitle(title, actionBar);
			}
		}
	}

	/**
	 * Extracts object id and title from Bundle
	 * 
	 * @param bundle
	 *            the Bundle object holding the object id
	 * @return true if the objectId was found in Bundle
	 */
	protected boolean unpackParamBundle(Bundle bundle) {
		// The title is read whether or not an object id is present. A bundle with just a title
		// sets the title and returns false.
		boolean foundInBundle = false;

		// check for object id
		if (bundle != null && bundle.containsKey("activity.objectId")) {
			objectId = bundle.getString("activity.objectId");
			foundInBundle = true;
		}
		if (bundle != null && bundle.containsKey("activity.title")) {
			title = bundle.getCharSequence("activity.title");
		}

		return foundInBundle;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (objectId != null) {
			outState.putString("activity.objectId", objectId);
		}
		if (title != null) {
			outState.putCharSequence("activity.title", title);
		}
	}

	/**
	 * Object id of detail page
	 * 
	 * @return id of activity
	 */
	public String getObjectId() {
		return objectId;
	}

	/**
	 * Set object id of activity
	 * 
	 * @param objectId
	 *            id of activity
	 */
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/**
	 * Set the title in the action bar
	 * 
	 * @param title
	 *            title to be displayed in ActionBar
	 */
	public void setABTitle(CharSequence title) {
		setABTitle(title, getSupportActionBar());
	}

	/**
	 * Set the title in the action bar, specified ActionBar object is used
	 * instead of the default one
	 * 
	 * @param title
	 *            title to be displayed in ActionBar
	 * @param actionBar
	 *            the ActionBar object to be used to set the title
	 */
	public void setABTitle(CharSequence title, ActionBar actionBar) {
		// The title is remembered only when a bar exists, so getABTitle keeps the old value
		// otherwise.
		if (actionBar != null) {
			this.title = title;
			actionBar.setTitle(title);
		}
	}

	/**
	 * Receive the ActionBar title already set
	 * 
	 * @return title of ActionBar
	 */
	public CharSequence getABTitle() {
		return title;
	}

	/**
	 * Set background of action bar
	 * 
	 * @param resourceId
	 *            id of background resource
	 */
	public void setABBackgroundResource(int resourceId) {
		setABBackgroundResource(resourceId, getSupportActionBar());
	}

	public void setABBackgroundResource(int resourceId, ActionBar actionBar) {
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(
					resourceId));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handleInside;

		// Handle item selection
		switch (item.getItemId()) {
		// Up closes this activity instead of building a parent intent.
		case android.R.id.home:
			finish();
			handleInside = true;
			break;
		default:
			handleInside = super.onOptionsItemSelected(item);
		}
		return handleInside;
	}
}
