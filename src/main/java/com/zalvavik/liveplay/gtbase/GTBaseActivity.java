package com.zalvavik.liveplay.gtbase;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.SessionStateListener;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.session.AppUiLifecycleHelper;
import com.zalvavik.liveplay.thread.AsyncTaskExecutor;
import com.zalvavik.liveplay.ui.LoginActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This class will be used to extend the capabilities of
 * the build-in android (support library) activities
 * to manage the active fragments, the loading fragment
 * and the session checks
 * 
 *
 */
public abstract class GTBaseActivity extends ActionBarActivity
	implements
			AppSession.StatusCallback,
			SessionStateListener {
	// Tag of the loading fragment
	protected static final String LOADING = "loading";

	// Fragment management attributes
	protected HashMap<String, Fragment> fragments;
	/**
	 * Saved in onSaveInstanceState and restored in onCreate, so the same fragment is shown again
	 * after recreation.
	 */
	private String currentlySelectedFragTag;
	protected Fragment loadingFragment;

	// Lifecycle helper, manages lifecycle events for the AppSession
	protected AppUiLifecycleHelper uiHelper;

	// Event flags
	protected boolean delaySessionCheck = false;
	/**
	 * onSessionStateChange acts only while this is true. Results arriving while paused are
	 * ignored.
	 */
	protected boolean isResumed = false;
	protected boolean isLoading = false;

	/**
	 * Class constructor
	 */
	public GTBaseActivity() {
		// Fragment hashmap
		fragments = new HashMap<String, Fragment>();

		// Event flags
		isResumed = false;
		isLoading = false;
		// Subclasses set delaySessionCheck before onCreate runs. This skips creating uiHelper and
		// the session check on resume.
		delaySessionCheck = false;
	}

	/**
	 * Returns the Fragment for the given tag, looking it up in the fragment manager,
	 * then in the stored fragments, and finally creating and storing a new one.
	 * <u><i>Note:</i></u> the method can also return null when no new Fragment 
	 * for the passed tag could be created
	 * 
	 * @param key	tag of the called Fragment
	 * 
	 * @return	the Fragment found or created, or null
	 */
	protected Fragment getFragment(String key) {
		// The fragment manager is asked first so that fragments the system restored are reused.
		// Only newly created fragments go into the cache, and a null from getNewFragment is not
		// cached, so it is retried next time.
		Fragment frag = getSupportFragmentManager().findFragmentByTag(key);
		
		// Add Fragment to our stored fragments if not already exists
		if (frag == null)
			frag = fragments.get(key);
		if (frag == null) {
			frag = getNewFragment(key);
			if (frag != null)
				fragments.put(key, frag);
		}
		return frag;
	}

	/**
	 * Creates the new Fragment for the given tag, defined by the subclass.
	 * 
	 * @param key	the fragment's tag
	 * @return	the new requested fragment, or null
	 */
	protected abstract Fragment getNewFragment(String key);

	/**
	 * Returns the default Fragment tag according to the subclass
	 */
	protected abstract String getDefaultFragmentTag();

	/**
	 * Saves the fragment data to the given parameter-passed Bundle
	 * @param state
	 */
	private void saveFragmentState(Bundle state) {
		if (fragments != null) {
			assert state != null;
			// The key set is copied into a HashSet because a HashMap key-set view is not
			// Serializable. restoreFragmentState reads this same key.
			state.putSerializable("fragment.parent.tagSet", new HashSet<String>(fragments.keySet()));
			
			FragmentManager fm = getSupportFragmentManager();
			
			for (Map.Entry<String, Fragment> fragEntry : fragments.entrySet()) {
				// putFragment only accepts fragments the fragment manager still holds (added, or kept
				// by the back stack). A replaced one it let go, or a tag restored as null, is left
				// out; restoreFragmentState then reads null for it, and getFragment makes a new one.
				if (fragEntry.getValue() != null && fragEntry.getValue().getFragmentManager() != null)
					fm.putFragment(state, fragEntry.getKey(), fragEntry.getValue());
			}
		}
	}

	/**
	 * Restores the fragment data from the given parameter-passed Bundle
	 * @param state
	 */
	@SuppressWarnings("unchecked")
	private void restoreFragmentState(Bundle state) {
		if (state != null) {
			if (fragments == null)
				fragments = new HashMap<String, Fragment>();

			HashSet<String> tagSet = 
					(HashSet<String>) state.getSerializable("fragment.parent.tagSet");
					
			FragmentManager fm = getSupportFragmentManager();

			for (String tagString: tagSet) {
				fragments.put(tagString, 
								fm.getFragment(state, tagString));
			}
		}
	}
	
	/*
	 * Shows the loading fragment, committing the transaction
	 * without allowing state loss.
	 */
	protected void showLoadingFragment() {
		showLoadingFragment(false);
	}

	/**
	 * Shows the loading fragment
	 * @param ignore	true to allow state loss of the transaction
	 */
	protected void showLoadingFragment(boolean ignore) {
		// isLoading is set even without a loading fragment, so the state is still saved and
		// restored.
		isLoading = true;
		if (loadingFragment != null) {
			FragmentTransaction trans = getSupportFragmentManager()
					.beginTransaction();
			trans.show(loadingFragment);
			
			commitTransaction(trans, ignore);
		}
	}

	/*
	 * Hides the loading fragment, committing the transaction
	 * without allowing state loss.
	 */	
	public void hideLoadingFragment() {
		hideLoadingFragment(false);
	}

	/**
	 * Hides the loading fragment
	 * @param ignore	true to allow state loss of the transaction
	 */
	public void hideLoadingFragment(boolean ignore) {
		isLoading = false;
		if (loadingFragment != null) {
			FragmentTransaction trans = getSupportFragmentManager()
					.beginTransaction();
			trans.hide(loadingFragment);
			
			commitTransaction(trans, ignore);
		}
	}
	
	/*
	 * Shows the fragment for the given tag, without adding it to the
	 * back stack and without allowing state loss.
	 */
	protected void showFragment(String tag) {
		showFragment(tag, false);
	}
	
	/*
	 * Shows the fragment for the given tag, without allowing state loss.
	 */
	protected void showFragment(String tag, boolean addToBackStack) {
		showFragment(tag, addToBackStack, false);		
	}

	/**
	 * Hides loading, then shows the fragment found by calling this instance's "getFragment"
	 * method; shows the loading fragment instead for the loading tag
	 * @param tag 			   to find the fragment to show
	 * @param addToBackStack   true to add this to the transaction back stack
	 * @param ignore		   true to allow state loss of the transaction
	 */
	protected void showFragment(String tag, boolean addToBackStack,
			boolean ignore) {
		if (!TextUtils.isEmpty(tag)) {
			if (LOADING.equals(tag)) {
				showLoadingFragment(ignore);
			} else {
				// Loading is hidden in its own transaction before the replacement is committed.
				hideLoadingFragment(ignore);
				FragmentTransaction trans = getSupportFragmentManager()
						.beginTransaction();
				trans.replace(R.id.frmFragment, getFragment(tag));
				
				if (addToBackStack)
					trans.addToBackStack(null);
				
				commitTransaction(trans, ignore);
				
				currentlySelectedFragTag = tag;
			}
		}
	}

	/**
	 * Commits the given transaction, allowing state loss if requested
	 * 
	 * @param transaction
	 * 
	 * @param shouldAllowStateLoss	whether this transaction should permit a state loss
	 */
	private void commitTransaction(FragmentTransaction transaction,
											boolean shouldAllowStateLoss) {
		// commit() throws IllegalStateException after the activity state has been saved. Allowing
		// state loss lets late callbacks and onCreate proceed.
		if (shouldAllowStateLoss)
			transaction.commitAllowingStateLoss();
		else
			transaction.commit();
	}
	
	/**
	 * Returns basic content view id for Activity
	 * 
	 * @return	content view R ID value
	 */
	protected int getDefaultContentView() {
		return R.layout.activity_base;
	}

	// ********************* SYSTEM EVENT HANDLERS ******************** //

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call super class
		super.onCreate(savedInstanceState);
		
		// Create UI lifecycle helper
		if (!delaySessionCheck) {
			// uiHelper may stay null, so every lifecycle forward below checks it.
			uiHelper = new AppUiLifecycleHelper(this, this);
			uiHelper.onCreate(savedInstanceState);
		}
		// Restore fragment states
		restoreFragmentState(savedInstanceState);

		if (savedInstanceState != null) {
			// restore instances
			currentlySelectedFragTag = savedInstanceState
					.getString("fragment.parent.currentlySelectedFragTag");
			isLoading = savedInstanceState.getBoolean("fragment.parent.isLoading");
		}

		// Set content view
		setContentView(getDefaultContentView());
		// Looked up after setContentView, which inflates the layout holding R.id.frgLoading and
		// clears the previous reference.
		loadingFragment = getSupportFragmentManager().findFragmentById(
				R.id.frgLoading);

		if (isLoading) {
			showLoadingFragment(true);
		} else {
			// Load the fragment
			if (currentlySelectedFragTag == null)
				currentlySelectedFragTag = getDefaultFragmentTag();
				
			showFragment(currentlySelectedFragTag, false, true);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Cleared so that a loading fragment from an earlier layout is never shown or hidden.
		// Callers look it up again.
		loadingFragment = null;
		super.setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		loadingFragment = null;
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		loadingFragment = null;
		super.setContentView(view, params);
	}

	/** Called when the activity is becoming visible to the user. */
	@Override
	protected void onStart() {
		super.onStart();

		App.sendAnalyticsScreenNameHit(getAnalyticsScreenName());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (uiHelper != null)
			uiHelper.onResume();
		isResumed = true;
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// onResumeFragments follows onResume and is where fragment transactions are allowed again.
		// The session check, which shows the loading fragment, therefore starts here on every
		// resume.
		isResumed = true;
		
		// Check the session once the fragments are resumed
		if (!delaySessionCheck) {
			initiateSessionCheckAsync();
		}
	}

	/** Called when the activity is no longer in the foreground. */
	@Override
	public void onPause() {
		super.onPause();
		if (uiHelper != null)
			uiHelper.onPause();

		isResumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (uiHelper != null)
			uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		saveFragmentState(state);
		super.onSaveInstanceState(state);
		if (uiHelper != null)
			uiHelper.onSaveInstanceState(state);

		// These keys must match the ones read back in onCreate.
		state.putString("fragment.parent.currentlySelectedFragTag", currentlySelectedFragTag);
		state.putBoolean("fragment.parent.isLoading", isLoading);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (uiHelper != null) {
			// Forward only the lower 16 bits of the request code
			uiHelper.onActivityResult(requestCode % 65536,
					resultCode, data);
		}
	}

	// ********************* END SYSTEM EVENT HANDLERS ******************** //

	// ********************** LOGIN CALLBACK ****************************** //

	/**
	 * Initiates an asynchronous session check with this activity as callback.
	 */
	protected void initiateSessionCheckAsync() {
		initiateSessionCheckAsync(this);
	}

	/**
	 * Shows the loading fragment and calls
	 * AppSession.checkSessionOnResumingActivity on a background thread
	 * with the given callback.
	 * 
	 * @param sessionCheckCallback
	 */
	protected void initiateSessionCheckAsync(
			final AppSession.StatusCallback sessionCheckCallback) {
		// The loading fragment is shown on the calling thread before the background check.
		// onSessionStateChange hides it again.
		showLoadingFragment();
		
		new AsyncTaskExecutor<>(
			
			new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					
					if (sessionCheckCallback != null)
						AppSession.checkSessionOnResumingActivity(
										getApplicationContext(), sessionCheckCallback);
					
					return null;
				}
				
			}
			, true /* parallel */
			
			).execute(new Void[0]);
	}
		

	// SessionStatusCallback methods (used as final step of login)

	/**
	 * Handles a session state change while the activity is resumed;
	 * shows the login activity if the session is not opened
	 */
	@Override
	public void onSessionStateChange(final AppSession.State state,
			final Exception exception, final AppSession.SessionType activeType) {
		// While paused the result is dropped, and the next resume starts a new check.
		if (isResumed) {
			if (exception != null)
				App.resolveException(GTException.wrapException(exception));

	        if (uiHelper != null && uiHelper.getSessionType() != activeType) {
	        	uiHelper.setSessionType(activeType);
	        }
	        
			// Update view components
			hideLoadingFragment(true);
			
			// If current session is not opened, show login activity
			if (!(this instanceof LoginActivity)) {
				if (!state.isOpened()) {
					gotoActivity(LoginActivity.class);
					// finish() keeps Back from returning to a screen that needs a session.
					finish();
				}
			}
		}
	}

	@Override
	public void call(final AppSession session,
			final Exception exception) {
		// so that the UI modification takes place on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null session drops the exception as well, and the loading fragment stays
				// shown.
				if (session != null) {
					onSessionStateChange(session.getState(), exception, session.getType());
				}
			}
		});
	}
	// ********************** END LOGIN CALLBACK ****************************** //

	/**
	 * Show a new instance of an activity without bundling with it
	 * @param target  a class type that is a subclass of Activity, including this one
	 */
	protected void gotoActivity(Class<? extends Activity> target) {
		gotoActivity(target, null);
	}

	/**
	 * Show a new instance of an activity. Send with it 
	 * the Bundle parameter data if necessary.
	 * @param target  a class type that is a subclass of Activity, including this one
	 * @param extras
	 */
	protected void gotoActivity(Class<? extends Activity> target, Bundle extras) {
		gotoActivity(target, extras, false, 0, null);
	}

	/**
	 * Show a new instance of an activity for result, and respond to it
	 * @param target  a class type that is a subclass of Activity, including this one
	 * @param requestCode  a unique identifier for the activity for result
	 */
	protected void gotoActivity(Class<? extends Activity> target, int requestCode) {
		gotoActivity(target, requestCode, null);
	}

	/**
	 * Show a new instance of an activity for result, with the given
	 * activity options if any.
	 * @param target       a class type that is a subclass of Activity, including this one
	 * @param requestCode  a unique identifier for the activity for result
	 * @param options      activity options, or null
	 */
	private void gotoActivity(Class<? extends Activity> target, int requestCode, Bundle options) {
		gotoActivity(target, null, true, requestCode, options);
	}
	
	protected void gotoActivity(Class<? extends Activity> target, Bundle extras, int requestCode) {
		gotoActivity(target, extras, true, requestCode, null);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void gotoActivity(Class<? extends Activity> target, Bundle extras, boolean forResult, int requestCode, Bundle options) {
		Intent intent = new Intent(this, target);
		if (extras != null)
			intent.putExtras(extras);

		if (forResult) {
			// Options are only supported from API 16 on
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && options != null)
				startActivityForResult(intent, requestCode, options);
			else
				startActivityForResult(intent, requestCode);
		}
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
	 * to collect automatically does the trick
	 * @return
	 */
	protected String getAnalyticsScreenName() {
		return null;
	}
	
	
	/**
	 * Shows the given dialog fragment with the "dialog" tag
	 * @param dialogFragment
	 */
	public void showDialog(final DialogFragment dialogFragment) {
        // The tag is fixed, so a second dialog shown at the same time is added under the same tag.
        dialogFragment.show(getSupportFragmentManager(), "dialog");
	}
}
