/*
 * Base for activities that host a list. It carries a list scope (type and id) and a title through
 * the launching intent's extras and through saved state, using the same bundle keys for both.
 * onCreate reads the intent first and the saved state second, then sets up the action bar with up
 * navigation and the title. Scope type and id are exposed through the GTListParent getters.
 * Pressing home goes up to MainActivity for game and base scopes, and finishes the activity for
 * other scopes or when the type or id is missing.
 */
package com.zalvavik.liveplay.gtbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.component.callback.GTListParent;
import com.zalvavik.liveplay.ui.MainActivity;

/**
 * The base class for all activities that display a list fragment.
 * 
 */
public abstract class GTListActivity extends GTBaseActivity implements
		GTListParent {
	private CharSequence title;
	private APIConnector.ListScope scopeType;
	private String scopeId;

	protected static final String LIST = "list.list";
	protected static final String DETAIL = "list.detail";

	/**
	 * Title only, with no scope, so the home button later just finishes the activity.
	 */
	public static Bundle generateParameterBundle(String title) {
		return generateParameterBundle(null, null, title);
	}

	public static Bundle generateParameterBundle(APIConnector.ListScope type, String scopeId) {
		return generateParameterBundle(type, scopeId, null);
	}

	/**
	 * Null arguments are left out of the bundle, so unpackParamBundle keeps the current field
	 * values for them.
	 */
	public static Bundle generateParameterBundle(APIConnector.ListScope type, String scopeId,
			String title) {
		Bundle bundle = new Bundle();
		if (scopeId != null) {
			bundle.putString("list.scopeId", scopeId);
		}
		if (type != null) {
			bundle.putSerializable("list.scopeType", type);
		}
		if (title != null) {
			bundle.putSerializable("activity.title", title);
		}

		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Intent extras first, then saved state: a key present in both ends with the saved value,
		// and keys absent from the saved state keep the intent's value.
		unpackParamBundle(getIntent().getExtras());

		// try finding scopeId from savedInstanceState
		unpackParamBundle(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);

			if (title != null) {
				setABTitle(title, actionBar);
			}
		}
	}

	protected boolean unpackParamBundle(Bundle bundle) {
		// True for any non-null bundle, even one holding none of these keys; each field is
		// replaced only when its key is present.
		boolean foundInBundle = false;

		if (bundle != null) {
			if (bundle.containsKey("list.scopeId")) {
				scopeId = bundle.getString("list.scopeId");
			}

			if (bundle.containsKey("list.scopeType")) {
				scopeType = (APIConnector.ListScope) bundle.getSerializable("list.scopeType");
			}

			if (bundle.containsKey("activity.title")) {
				title = bundle.getCharSequence("activity.title");
			}

			foundInBundle = true;
		}

		return foundInBundle;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Same keys as generateParameterBundle, so onCreate restores them with the same
		// unpackParamBundle.
		if (this.scopeId != null) {
			outState.putString("list.scopeId", this.scopeId);
		}
		if (this.scopeType != null) {
			outState.putSerializable("list.scopeType", this.scopeType);
		}
		if (title != null) {
			outState.putCharSequence("activity.title", title);
		}
	}

	@Override
	public APIConnector.ListScope getScopeType() {
		return scopeType;
	}

	public void setScopeType(APIConnector.ListScope scopeType) {
		this.scopeType = scopeType;
	}

	@Override
	public String getScopeId() {
		return scopeId;
	}

	public void setScopeId(String scopeId) {
		this.scopeId = scopeId;
	}

	@Override
	public void setABTitle(CharSequence title) {
		setABTitle(title, getSupportActionBar());
	}

	@Override
	public void setABTitle(CharSequence title, ActionBar actionBar) {
		// The title is stored even when there is no action bar, so it is still saved and restored;
		// GTDetailActivity's version keeps it only when a bar exists.
		this.title = title;
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handleInside;

		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			navigateToListScope();
			handleInside = true;
			break;
		default:
			handleInside = super.onOptionsItemSelected(item);
		}
		return handleInside;
	}

	protected void navigateToListScope() {
		APIConnector.ListScope listScopeType = this.getScopeType();
		String scopeId = this.getScopeId();
		// Without both type and id there is no scope to go up to, so the activity simply finishes.
		if (listScopeType == null || scopeId == null) {
			finish();
		} else {
			Class<? extends Activity> targetUpActivityClass = null;
			boolean hasExtraToPass = false;
			Bundle passExtra = null;

			// GAME and BASE choose MainActivity as the up target. USER, CHALLENGE and any other
			// scope finish instead and leave targetUpActivityClass null, so no intent is built.
			switch (listScopeType) {
			case GAME:
				targetUpActivityClass = MainActivity.class;
				break;
			case USER:
				finish();
				break;
			case CHALLENGE:
				finish();
				break;
			case BASE:
				targetUpActivityClass = MainActivity.class;
				hasExtraToPass = false;
				break;
			default:
				finish();
				break;
			}

			if (targetUpActivityClass != null) {
				Intent upIntent = new Intent(this, targetUpActivityClass);
				if (hasExtraToPass) {
					upIntent.putExtras(passExtra);
				}

				// NavUtils goes up to MainActivity and finishes this activity.
				NavUtils.navigateUpTo(this, upIntent);
			}
		}
	}


}
