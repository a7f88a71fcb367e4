package com.zalvavik.liveplay.gtbase;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.api.exception.APIException;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.DataUpdateHandler;
import com.zalvavik.liveplay.component.callback.GTDataUpdatable;
import com.zalvavik.liveplay.component.callback.SessionStateListener;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ProjectionList;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.session.AppSession;

import java.io.Serializable;

/**
 * Extending fragment that displays a data-populated view from a JSON defined in MultiMap.
 */
public abstract class GTDataFragment extends GTBaseFragment implements
		GTDataUpdatable, SessionStateListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Last loaded data. It is also what onSaveInstanceState stores by default.
	 */
	protected MultiMap data;
	protected DataUpdateHandler handler;
	protected API api;
	protected ProjectionList fields;

	/**
	 * True once getData has shown the loading fragment, or once saved data was restored. While it
	 * stays false, onResume and onSessionStateChange call getData again, so a load skipped for lack
	 * of login is retried later.
	 */
	protected boolean fetchNow = false;
	/**
	 * Reset in onDestroy, so an instance that is reused after being destroyed runs onNewlyCreated
	 * again.
	 */
	protected boolean isNewlyCreated = true;
	protected GTDetailActivity detailParent;

	private SwipeRefreshLayout mSwipeLayout;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (parent instanceof GTDetailActivity) {
			detailParent = (GTDetailActivity) parent;
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The layout may have no R.id.swipe view. Pull-to-refresh is then not wired, and
		// displayData skips the spinner.
		mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
		if (null != mSwipeLayout) {
			mSwipeLayout.setOnRefreshListener(this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// check if this activity is created for the first time
		if (isNewlyCreated) {
			onNewlyCreated(savedInstanceState);
		}

		// update the variable
		isNewlyCreated = false;
	}

	/**
	 * Creates handler and api, so onResume and onPause depend on this having run first. The
	 * handler is built before the API because the API is given it.
	 */
	protected void onNewlyCreated(Bundle savedInstanceState) {
		handler = new DataUpdateHandler(this);
		api = new API(handler, getDataProjectionArray(), useSession());
		fields = new ProjectionList(getDataProjectionArray());

		// fetch data unless the saved state could be restored
		if (savedInstanceState == null
				|| !restoreFromSavedState(savedInstanceState)) {
			// Restore counts only if the bundle holds a MultiMap under "data". Otherwise the data
			// is fetched.
			fetchNow = getData();
		} else {
			// The restored data is shown, so resuming fetches nothing.
			fetchNow = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Relies on handler from onNewlyCreated.
		handler.onResume();
		if (!fetchNow) {
			fetchNow = getData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// store data
		MultiMap savedData = prepareSavedDataMap();
		if (savedData != null) {
			// The key must match restoreFromSavedState. Null data is not stored, so the next
			// create fetches instead.
			outState.putSerializable("data", savedData);
		}
	}

	/**
	 * Extending classes should override this method to store data.
	 * 
	 * @return data to be stored
	 */
	protected MultiMap prepareSavedDataMap() {
		return data;
	}

	/**
	 * Reload state from Bundle
	 * 
	 * @param savedInstanceState
	 *            the saved state object
	 * @return true if saved data was found and displayed
	 */
	protected boolean restoreFromSavedState(Bundle savedInstanceState) {
		boolean hasSavedData;

		// load saved data
		Serializable serialData = savedInstanceState.getSerializable("data");
		if (serialData != null && serialData instanceof MultiMap) {
			displayData((MultiMap) serialData);
			hasSavedData = true;
		} else {
			hasSavedData = false;
		}
		return hasSavedData;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Set new instance. Needs to do this so the load data will be called
		isNewlyCreated = true;
	}

	protected boolean getData() {
		boolean loadRefreshed = false;
		// Returns false without showing loading when a session is required but the user is not
		// logged in. Callers keep fetchNow false so the load is retried.
		if (api.isUseSession() && !AppSession.isLoggedIn()) {
			// don't fetch data if the session has to be online but it's not
		} else {
			// Only the loading fragment is shown here; this method sends no request itself.
			parent.showLoadingFragment();
			loadRefreshed = true;
		}
		return loadRefreshed;
	}

	protected boolean useSession() {
		return true;
	}

	/**
	 * Display the data directly populated to views in subviews, to be
	 * overridden by extending class.
	 * 
	 * @param mData
	 *            MultiMap mapping of POJO returned from query
	 */
	@Override
	public void displayData(MultiMap mData) {
		// Null data is ignored, and the loading fragment and refresh spinner stay as they are.
		if (mData != null) {
			data = mData;
			if (parent != null) {
				parent.hideLoadingFragment();
			}
			if (mSwipeLayout != null) {
				mSwipeLayout.setRefreshing(false);
			}
		}
	}

	@Override
	public void handleException(Exception e) {
		App.resolveException(GTException.wrapException(e));
	}

	@Override
	public void handleAPIError(int errorCode, String errorMsg) {
		// For example, 404 and "Not found" give "404: Not found".
		App.resolveException(new APIException(errorCode + ": " + errorMsg).showDetail());
	}

	/**
	 * Array of strings which contains the field to project during data query.
	 * 
	 * @return String[] of fields to project
	 */
	protected abstract String[] getDataProjectionArray();

	@Override
	public void onSessionStateChange(AppSession.State state, Exception exception,
			AppSession.SessionType sessionType) {
		if (!fetchNow) {
			fetchNow = getData();
		}
	}

	@Override
	public void onRefresh() {
		// The result does not update fetchNow.
		getData();
	}
}
