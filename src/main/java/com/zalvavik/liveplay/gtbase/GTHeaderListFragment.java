/*
 * Adds a header view above the list of the parent list fragment, fed by its own API request and
 * handler, separate from the list's. onNewlyCreated builds the header handler and API before the
 * list setup runs. It then fills the header from restored data or from getHeaderListInitialData
 * and attaches it to the ListView. Header results arrive through the inner
 * ListHeaderDataUpdatable, which stores them in headerData and redraws, while errors go to the
 * fragment's own handlers. Header data is saved beside the list data, and item clicks are shifted
 * so subclasses see positions that ignore the header.
 */
package com.zalvavik.liveplay.gtbase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.component.callback.DataUpdateHandler;
import com.zalvavik.liveplay.component.callback.GTDataUpdatable;
import com.zalvavik.liveplay.component.callback.StrongReferenceDataUpdateHandler;
import com.zalvavik.liveplay.component.model.MultiMap;

import java.io.Serializable;

public abstract class GTHeaderListFragment extends GTListFragment
{

	/**
	 * Bundle key for headerData, distinct from the superclass's "data" key so both are saved side
	 * by side.
	 */
	private static final String HEADER_DATA = "list.header.data";

	protected MultiMap headerData;
	protected DataUpdateHandler headerHandler;
	protected API headerApi;
	private View mHeaderView;

	@Override
	protected void onNewlyCreated(Bundle savedInstanceState)
	{
		// Built before the superclass step, which may restore saved state or start a fetch, so the
		// header handler and API already exist when that runs.
		headerHandler = new StrongReferenceDataUpdateHandler(new ListHeaderDataUpdatable());
		headerApi = new API(headerHandler, getHeaderDataProjectionArray(),
				useSession());
		// Create list ready for display data
		super.onNewlyCreated(savedInstanceState);

		if (hasHeader())
		{
			// Header data restored from the saved state is kept; otherwise the initial data is shown.
			prepareHeader(savedInstanceState != null && headerData != null ? headerData
					: getHeaderListInitialData());
		}
		if (mHeaderView != null)
		{
			ListView lv = getListView();
			if (lv != null)
			{
				lv.addHeaderView(mHeaderView);
				// prepareHeader drew before the list held the header, so its views were not found.
				displayHeaderData(headerData);
			}
		}
	}

	@Override
	public void onResume()
	{
		// Resumed before the superclass onResume, which may call getData again; onPause releases
		// them in the reverse order.
		headerHandler.onResume();
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		headerHandler.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (headerData != null)
		{
			outState.putSerializable(HEADER_DATA, headerData);
		}
	}

	@Override
	protected boolean restoreFromSavedState(Bundle savedInstanceState)
	{
		// True only when both list and header data were restored. If the header entry is missing
		// the result is false, so onNewlyCreated fetches again even though the list data was
		// already displayed.
		boolean valid = false;
		// header state is only restored if the list state was restored
		if (super.restoreFromSavedState(savedInstanceState))
		{
			Serializable serialHeaderData = savedInstanceState
					.getSerializable(HEADER_DATA);
			if (serialHeaderData != null
					&& serialHeaderData instanceof MultiMap)
			{
				headerData = (MultiMap) serialHeaderData;
				displayHeaderData(headerData);
				valid = true;
			}
		}
		return valid;
	}

	private void prepareHeader(MultiMap initData)
	{
		headerData = initData;
		// Inflates a new header only when the list does not already contain one, so a repeated
		// creation does not stack a second header.
		if (!isHeaderAdded())
		{
			mHeaderView = makeHeader(parent.getLayoutInflater());
		}
		displayHeaderData(headerData);
	}

	protected boolean isHeaderAdded()
	{
		boolean addedAlready = false;
		ListView lv = getListView();
		if (lv != null)
		{
			// findViewById searches the list's descendants, so this finds the element only once
			// the header view has been attached.
			View header = lv.findViewById(getHeaderLayoutElementId());
			if (header != null)
			{
				addedAlready = true;
			}
		}
		return addedAlready;
	}

	public abstract int getHeaderLayoutElementId();

	protected View makeHeader(LayoutInflater inflater)
	{
		// Inflated with no parent; returns null when there is no inflater, and then nothing is
		// added to the list.
		return inflater != null ? inflater.inflate(getHeaderLayoutId(), null)
				: null;
	}

	public abstract int getHeaderLayoutId();

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// correct the position if click not on header
		boolean isHeaderAdded = isHeaderAdded();
		// With a header, position 0 is the header and the click is dropped; other positions move
		// down by one, e.g. position 3 reaches the superclass as 2. Without a header, positions
		// pass through unchanged.
		if (!isHeaderAdded || position != 0)
		{
			super.onListItemClick(l, v, position - (isHeaderAdded ? 1 : 0), id);
		}
	}

	public abstract MultiMap getHeaderListInitialData();

	public abstract void displayHeaderData(MultiMap data);

	public abstract String[] getHeaderDataProjectionArray();

	protected boolean hasHeader()
	{
		return true;
	}

	private class ListHeaderDataUpdatable implements GTDataUpdatable
	{
		public void displayData(MultiMap data)
		{
			// Receives results that headerApi delivers through headerHandler, keeping them in
			// headerData so they are saved and redrawn.
			headerData = data;
			displayHeaderData(headerData);
		}

		public void handleException(Exception e)
		{
			GTHeaderListFragment.this.handleException(e);
		}

		public void handleAPIError(int errorCode, String errorMsg)
		{
			GTHeaderListFragment.this.handleAPIError(errorCode, errorMsg);
		}
	}
}
