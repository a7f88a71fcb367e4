/*
 * Adds a category spinner to the challenge list: categories are fetched alongside the list, kept
 * in categoryData and the saved-state bundle, and loaded into the spinner after a default "all"
 * entry. Choosing a category sets or removes a category filter parameter on the list's api and
 * refreshes the list. categoriesLoaded links the parts: while it is false, the next getData also
 * fetches categories and onCategorySelected ignores selections. displayCategoryData rebuilds the
 * spinner with chained posts to its message queue and only sets the flag true in the last one, so
 * selections fired during a rebuild cause no refresh.
 */
package com.zalvavik.liveplay.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.GTDataUpdatable;
import com.zalvavik.liveplay.component.callback.StrongReferenceDataUpdateHandler;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.gtbase.GTListAdapter;
import com.zalvavik.liveplay.ui.adapter.CategoryAdapter;
import com.zalvavik.liveplay.ui.exception.UIException;
import com.zalvavik.liveplay.util.ComponentUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Challenge list with a spinner for filtering by category.
 */
public class ListChallengeFragmentWithCategoryList
extends ListChallengeFragment {
	/**
	 * Bundle key for the spinner's category data.
	 */
	private static final String CATEGORY_LIST_DATA_MAP = "listChallenge.categoryList";

	private Spinner mCategorySpinner;
	/**
	 * Written by the default selection listener and reapplied in onResume.
	 */
	private int lastSelectedSpinnerPosition;
	private boolean categoriesLoaded;
	/**
	 * The last data given to displayCategoryData, possibly null; shown again on each onResume.
	 */
	private MultiMap categoryData;
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {	
		return createListView(R.layout.fragment_list_spinner, inflater, container);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCategorySpinner = (Spinner)view.findViewById(R.id.spinner);
		// Without a spinner the error is reported and the host activity is finished.
		if(mCategorySpinner == null) {
			App.resolveException(new UIException("Fragment must contain a view with id: spinner"));
			parent.finish();
		}
		else {
			TextView txtSpinnerHeader = 
					(TextView)view.findViewById(R.id.txtSpinnerHeader);
			ComponentUtil.setText(txtSpinnerHeader, getString(R.string.txt_category_spinner_label));
			ComponentUtil.setVisibility(txtSpinnerHeader, View.VISIBLE);
			initializeSpinner();
		}
	}

	/**
	 * Category data is saved only when the spinner adapter is a GTListAdapter and
	 * prepareSavedDataMap returns something.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SpinnerAdapter adapter = getSpinnerAdapter();
		if(adapter != null && adapter instanceof GTListAdapter) {
			@SuppressWarnings("rawtypes")
			GTListAdapter gtla = (GTListAdapter)adapter;
			MultiMap savedData = prepareSavedDataMap(gtla);
			if(savedData != null) {
				outState.putSerializable(CATEGORY_LIST_DATA_MAP, savedData);
			}
		}
	}
	
	@Override
	protected boolean restoreFromSavedState(Bundle savedInstanceState) {
		// Returns true only when the superclass restored and saved category data was found; with
		// no saved categories it returns false even if the superclass restore succeeded.
		boolean success = super.restoreFromSavedState(savedInstanceState);
		if(success) {
			// Restore the previously loaded category list
			MultiMap savedData = 
					MultiMap.getMultiMapFromSerializable(
							savedInstanceState.getSerializable(CATEGORY_LIST_DATA_MAP));
			if(savedData != null) {
				displayCategoryData(savedData);
				return true;
			}
		}
		return false;
	}

	/**
	 * Clearing the flag makes the refresh fetch categories again.
	 */
	@Override
	public void onRefresh() {
		categoriesLoaded = false;
		super.onRefresh();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared so displayCategoryData rebuilds from the cached data. The old
		// selection is reapplied first because displayCategoryData reads the selected position
		// before it swaps the adapter.
		categoriesLoaded = false;
		if(mCategorySpinner != null) {
			mCategorySpinner.setSelection(lastSelectedSpinnerPosition);
		}
		displayCategoryData(categoryData);
	}

	@Override
	protected boolean getData() {
		// The category request depends on the superclass result but does not change the returned
		// value.
		boolean success = super.getData();
		return getCategoryData(success);
	}

	protected boolean getCategoryData(boolean superGetDataSuccess) {
		// Runs only while categories are not loaded. The reply is handed to displayCategoryData,
		// and errors go to this fragment's own exception and API-error handlers.
		if(!categoriesLoaded && superGetDataSuccess && listParent != null) {
			// If super.getData returns true, continue on
			new API(
					new StrongReferenceDataUpdateHandler(
							new GTDataUpdatable() {
								@Override
								public void displayData(MultiMap data) {
									displayCategoryData(data);
								}
	
								@Override
								public void handleException(Exception e) {
									ListChallengeFragmentWithCategoryList.this
										.handleException(e);
								}
	
								@Override
								public void handleAPIError(int code, String error) {
									ListChallengeFragmentWithCategoryList.this
										.handleAPIError(code, error);
								}
							}),
					getStringArray(R.array.projection_get_category_list))
				.getCategoriesList(listParent.getScopeType(), listParent.getScopeId());
		}
		return superGetDataSuccess;
	}

	/**
	 * Always caches the data but rebuilds only when categories are not loaded and data is
	 * non-null. The rebuild puts back a spinner holding only the default entry, then in posted
	 * steps appends the fetched items, restores the selection, reattaches the listener and finally
	 * sets categoriesLoaded.
	 */
	public void displayCategoryData(MultiMap data) {
		categoryData = data;
		if(!categoriesLoaded && data != null) {
			clearSpinnerOnItemSelectedListener();
			
			// A missing list counts as empty, leaving only the default entry.
			List<MultiMap> newItems = data.getList(getString(R.string.key_list));
			if(newItems == null) {
				newItems = new ArrayList<MultiMap>();
			}
			
			final List<MultiMap> finalNewItems = newItems;
			// Refresh the adapter and reconfigure the filter spinner
			final int selectedSpinnerPosition = mCategorySpinner.getSelectedItemPosition();

			initializeSpinner();
			
			SpinnerAdapter adapter = getSpinnerAdapter();
			if(adapter != null && adapter instanceof GTListAdapter) {
				@SuppressWarnings("unchecked")
				final
				GTListAdapter gtla = (GTListAdapter)adapter;
				mCategorySpinner.post(new Runnable() {
							@Override
							public void run() {
								gtla.addItems(finalNewItems);
								mCategorySpinner.setSelection(selectedSpinnerPosition);
								mCategorySpinner.post(new Runnable() {
									@Override
									public void run() {
										setSpinnerDefaultOnItemSelectedListener();
										mCategorySpinner.post(new Runnable() {
											@Override
											public void run() {
												// Only once this runs does onCategorySelected act on
												// selections again.
												categoriesLoaded = true;
											}
										});
									}
								});							}
						});
			}
			else {
				setSpinnerAdapter(getNewAdapter(newItems));
				mCategorySpinner.setSelection(selectedSpinnerPosition);
				mCategorySpinner.post(new Runnable() {
					@Override
					public void run() {
						setSpinnerDefaultOnItemSelectedListener();
						mCategorySpinner.post(new Runnable() {
							@Override
							public void run() {
								categoriesLoaded = true;
							}
						});
					}
				});
			}
		}
	}
	
	/**
	 * Ignored until categories are loaded or when there is no api. A null ID, from nothing
	 * selected or from an entry without one, removes the filter so all challenges are fetched.
	 */
	protected void onCategorySelected(String categoryId) {
		if(categoriesLoaded && api != null) {
			if(categoryId != null) {
				api.addExtraParameter(C.connection.url.filter.category, categoryId);
			}
			else {
				// Remove the category filter, get all results
				api.removeExtraParameter(C.connection.url.filter.category);
			}
			refresh();
		}
	}
	
	protected SpinnerAdapter getSpinnerAdapter() {
		return mCategorySpinner == null ? null : mCategorySpinner.getAdapter();
	}
	
	/**
	 * Builds an adapter that holds only the default entry.
	 */
	protected void setSpinnerAdapter() {
		setSpinnerAdapter(getNewSpinnerAdapter(getInitialCategoryList()));
	}
	
	protected void setSpinnerAdapter(SpinnerAdapter adapter) {
		if(mCategorySpinner != null) {
			mCategorySpinner.setAdapter(adapter);
		}
	}
	
	protected SpinnerAdapter getNewSpinnerAdapter(List<MultiMap> items) {
		return new CategoryAdapter(
				parent, 
				R.layout.listitem_category, 
				items, 
				getStringArray(R.array.projection_get_category_list));
	}
	
	private void initializeSpinner() {
		initializeSpinner(null);
	}
	
	/**
	 * A null adapter is replaced by a fresh one holding only the default entry; the default
	 * listener is attached each time.
	 */
	private void initializeSpinner(SpinnerAdapter adapter) {
		if(mCategorySpinner != null) {
			setSpinnerAdapter(adapter == null ? getNewSpinnerAdapter(getInitialCategoryList()) : adapter);
			setSpinnerDefaultOnItemSelectedListener();
		}
	}
	
	private void setSpinnerDefaultOnItemSelectedListener() {
		setSpinnerOnItemSelectedListener(null);
	}
	
	/**
	 * A null listener installs the default one, which records the position, reads the ID of the
	 * selected item and passes it to onCategorySelected.
	 */
	private void setSpinnerOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		if(mCategorySpinner != null) {
			AdapterView.OnItemSelectedListener itemSelectedListener;
			if(listener == null) {
				itemSelectedListener = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						lastSelectedSpinnerPosition = position;
						
						String categoryId = null;
						SpinnerAdapter adapter = getSpinnerAdapter();
						if(adapter != null) {
							MultiMap item = (MultiMap)adapter.getItem(position);
							if(item != null) {
								categoryId = item.getString(CategoryAdapter.ID);
							}
						}
						
						onCategorySelected(categoryId);
					}
		
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						onCategorySelected(null);
					}
					
				};
			}
			else {
				itemSelectedListener = listener;
			}
			mCategorySpinner.setOnItemSelectedListener(itemSelectedListener);
		}
	}
	
	private void clearSpinnerOnItemSelectedListener() {
		if(mCategorySpinner != null) {
			mCategorySpinner.setOnItemSelectedListener(null);
		}
	}
	
	private List<MultiMap> getInitialCategoryList() {
		List<MultiMap> catList = new ArrayList<MultiMap>();
		catList.add(getDefaultCategoryMap());
		return catList;
	}
	
	/**
	 * The entry holds only a name, with no ID entry, so choosing it leads to the filter being
	 * removed.
	 */
	private MultiMap getDefaultCategoryMap() {
		MultiMap defaultCategoryMap = new MultiMap();
		defaultCategoryMap.putString(
				CategoryAdapter.NAME, 
				getString(R.string.txt_category_challenge_all));
		return defaultCategoryMap;
	}
}
