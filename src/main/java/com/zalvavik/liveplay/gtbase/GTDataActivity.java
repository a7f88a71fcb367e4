package com.zalvavik.liveplay.gtbase;

import android.os.Bundle;

import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.api.exception.APIException;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.DataUpdateHandler;
import com.zalvavik.liveplay.component.callback.GTDataUpdatable;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ProjectionList;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.session.AppSession;

import java.io.Serializable;

/**
 * A type of activity that can fetch/access/use data from
 * the API and then output it. This model can be applied to 
 * a Profile, a list Activity, or any other activity that
 * "needs one diving into the API to fetch data"
 * 
 *
 */
public abstract class GTDataActivity extends GTDetailActivity
					implements GTDataUpdatable {

	protected DataUpdateHandler handler;
	protected API api;
	protected ProjectionList fields;
	protected MultiMap data;
	
	protected boolean fetchNow = false;
	
	/*
	 *  (non-Javadoc)
	 * @see com.zalvavik.liveplay.gtbase.GTBaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate sets up the layout and session check before the handler and API exist.
		// Code reached from there must not use them.
		super.onCreate(savedInstanceState);
		handler = new DataUpdateHandler(this);
		api = new API(handler, getDataProjectionArray(), useSession());
		
		fields = new ProjectionList(getDataProjectionArray());
		
		// Initiate data fetching, for the first time.
		// This is not done if there is a saved data state
		//  that can be loaded		
		if (savedInstanceState == null || !restoreFromSavedState(savedInstanceState))
			fetchNow = getData();
		else
			fetchNow = true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		handler.onResume();
		
		// fetchNow stays false while a session is required and the user is not logged in, so every
		// resume retries until login. Once true, or once saved data was restored, resuming does not
		// fetch again.
		if (!fetchNow)
			fetchNow = getData();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		handler.onPause();
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.zalvavik.liveplay.gtbase.GTBaseActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		MultiMap savedData = prepareSavedDataMap();
		
		// The "data" key must match the one read in restoreFromSavedState.
		if (savedData != null)
			outState.putSerializable("data", savedData);
	}
	
	/**
	 * Override this method in subclass to add more data to the
	 * output map
	 * 
	 * @return	prepared map of data
	 */
	protected MultiMap prepareSavedDataMap() {
		return data;
	}
	
	/**
	 * Override this to restore more saved data.
	 * 
	 * @param savedInstanceState
	 * @return	true if data successfully restored
	 */
	@SuppressWarnings("unchecked")
	protected boolean restoreFromSavedState(Bundle savedInstanceState) {
		Serializable savedData = savedInstanceState.getSerializable("data");
		
		if (savedData != null && savedData instanceof MultiMap) {
			displayData((MultiMap) savedData);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Called to start fetching data; subclasses override it to issue
	 * their requests.
	 * 
	 * @return	true if the API needs no session or the user is logged in
	 */
	protected boolean getData() {
		return
				!api.isUseSession() ||
						AppSession.isLoggedIn();
	}
	
	/*
	 * Whether to use Session or not
	 */
	protected boolean useSession() {
		return true;
	};
	
	/**
	 * Stores the received data and hides the loading fragment.
	 * Subclasses override this to display the data.
	 */
	@Override
	public void displayData(MultiMap outputJSONObject) {
		if (outputJSONObject != null) {
			// A null result is ignored and the loading fragment stays shown.
			data = outputJSONObject;
			
			hideLoadingFragment();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavik.liveplay.component.callback.GTDataUpdatable#handleException(java.lang.Exception)
	 */
	@Override
	public void handleException(Exception ex) {
		App.resolveException(GTException.wrapException(ex));
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavik.liveplay.component.callback.GTDataUpdatable#handleAPIError(int, java.lang.String)
	 */
	@Override
	public void handleAPIError(int errorCode, String errorMsgString) {
		// showDetail() keeps the code and text in user-friendly output. For example, errorCode 404
		// with "Not found" becomes the detail "404: Not found".
		App.resolveException(new APIException(errorCode + ": " + errorMsgString).showDetail());
	}
	
	/**
	 * Defines the list of fields to request from the API.
	 * 
	 * @return	string array data columns retrieved by API
	 */
	protected abstract String[] getDataProjectionArray();


}
