/*
 * Shows the items of a list held in the fetched data as a horizontal row of cards inside a scroll
 * tray, one card per item built by inflateCardListItem. When the screen is wider than one card,
 * blank buffer views of equal width go before and after the cards. numAdditionalCards records the
 * offset that getRealPosition adds to turn item positions into child indexes of the deck. The deck
 * is rebuilt only while cardsLoaded is false, a flag that onResume clears before redisplaying the
 * current data. Lookup helpers find items by position or by the id key in the same list.
 */
package com.zalvavik.liveplay.gtbase;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.GTListParent;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.view.CustomHorizontalScrollView;
import com.zalvavik.liveplay.ui.exception.UIException;
import com.zalvavik.liveplay.util.DisplayUtil;

import java.util.Iterator;
import java.util.List;

public abstract class GTHorizontalCardListFragment extends GTDataFragment {
	/**
	 * Set only when the hosting activity implements GTListParent; otherwise it stays null.
	 */
	protected GTListParent listParent;
	protected int screenWidth;
	protected int featureWidth;
	/**
	 * Width in pixels of each blank buffer view; when it is zero or negative, no buffers are
	 * added.
	 */
	protected int bufferOffset;
	protected int numAdditionalCards;
	protected boolean cardsLoaded;
	protected boolean screenMeasured;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (parent instanceof GTListParent) {
			listParent = (GTListParent) parent;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_cardlist_horizontal, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forces a full rebuild from the data already held; while data is still null, nothing is
		// drawn.
		cardsLoaded = false;
		displayData(data);
	}

	@Override
	protected boolean getData() {
		boolean success = super.getData();
		// The page limit is applied to the API whether or not the superclass started the load.
		api.setPageLimit(getDefaultItemLimit());

		return success;
	}

	public void clearDeck() {
		ViewGroup ltCardDeck = getCardDeck();
		if (ltCardDeck != null) {
			ltCardDeck.removeAllViews();
		}
	}

	protected void measureScreenDimensions() {
		// Measured once per instance; if the tray is not found the flag stays false, and the next
		// call tries again.
		if (!screenMeasured) {
			CustomHorizontalScrollView svCardTray = getCardTray();
			if (svCardTray != null) {
				Display display = parent.getWindowManager().getDefaultDisplay();
				screenWidth = DisplayUtil.getScreenWidth(display);
				featureWidth = svCardTray.getFeatureWidth(screenWidth);
				// Half of the width left beside one card: a screen of 1080 and a card of 800 give
				// 140 on each side.
				bufferOffset = (screenWidth - featureWidth) / 2;

				screenMeasured = true;
			}
		}
	}

	@Override
	public void displayData(MultiMap mData) {
		displayData(mData, false);
	}

	public void displayData(MultiMap mData, boolean customView) {
		// The superclass always stores the data, hides the loading view and stops the refresh
		// spinner, even when the deck is not rebuilt.
		super.displayData(mData);
		// Once cardsLoaded is true, later calls, such as after a pull-to-refresh, store the new
		// data but leave the deck as it is until onResume clears the flag.
		if (!customView && mData != null && !cardsLoaded) {
			measureScreenDimensions();

			LayoutInflater inflater = LayoutInflater.from(parent);
			clearDeck();

			ViewGroup ltCardDeck = getCardDeck();
			if (ltCardDeck != null) {
				boolean addBuffs = this.bufferOffset > 0;

				int numAdded = addBuffs ? 1 : 0;
				if (addBuffs) {
					View startBuffer = new View(parent);
					startBuffer.setLayoutParams(new ViewGroup.LayoutParams(bufferOffset, ViewGroup.LayoutParams.MATCH_PARENT));
					ltCardDeck.addView(startBuffer);
				}

				List<MultiMap> itemList = mData.getList(getListKeyName());
				MultiMap cardData;
				if (itemList != null) {
					for (int i = 0; i < itemList.size(); i++) {
						cardData = itemList.get(i);
						View itemView = inflateCardListItem(featureWidth, inflater, cardData, i);
						ltCardDeck.addView(itemView);
					}
				}

				int numExpectedInflated = itemList != null ? itemList.size() : 0;
				// Children minus the start buffer, counted before the end buffer is added.
				int numInflated = ltCardDeck.getChildCount() - numAdded;
				// Example: with a start buffer and 5 items giving 5 cards, numInflated is 5 and
				// the offset is 5 - 5 + 1 = 1, so item 0 sits at child 1. Without buffers the
				// offset is 0.
				this.numAdditionalCards = numInflated - numExpectedInflated + numAdded;
				CustomHorizontalScrollView svCardTray = getCardTray();
				// The end buffer is added after this, so the tray's item count excludes both
				// buffers.
				svCardTray.setMaxItem(numInflated);

				if (addBuffs) {
					View endBuffer = new View(parent);
					endBuffer.setLayoutParams(new ViewGroup.LayoutParams(bufferOffset, ViewGroup.LayoutParams.MATCH_PARENT));
					ltCardDeck.addView(endBuffer);
				}

				this.cardsLoaded = true;
			}
		}
	}

	protected ViewGroup getCardDeck() {
		return getCardDeck(0);
	}

	/**
	 * An id of 0 selects the default deck id. Returns null before the fragment's view exists, and
	 * also when the id is not found, after reporting a UIException.
	 */
	protected ViewGroup getCardDeck(int viewResourceId) {
		if (viewResourceId == 0) {
			viewResourceId = R.id.ltCardDeck;
		}
		View rootView = getView();
		if (rootView == null) {
			return null;
		} else {
			ViewGroup ltCardDeck = (ViewGroup) rootView.findViewById(viewResourceId);
			if (ltCardDeck == null) {
				App.resolveException(new UIException("Fragment must contain a ViewGroup " + "for containing card items. " + "Default id: ltCardDeck"));
			}
			return ltCardDeck;
		}
	}

	protected CustomHorizontalScrollView getCardTray() {
		return getCardTray(0);
	}

	protected CustomHorizontalScrollView getCardTray(int viewResourceId) {
		if (viewResourceId == 0) {
			viewResourceId = R.id.svCardTray;
		}

		View rootView = getView();
		if (rootView == null) {
			return null;
		} else {
			CustomHorizontalScrollView svCardTray = (CustomHorizontalScrollView) rootView.findViewById(viewResourceId);
			if (svCardTray == null) {
				App.resolveException(new UIException("Fragment must contain a CustomHorizontalScrollView " + "for layout out card items. " + "Default id: svCardTray"));
			}
			return svCardTray;
		}
	}

	protected abstract View inflateCardListItem(int featureWidth, LayoutInflater inflater, MultiMap cardData, int pos);

	protected String getListKeyName() {
		return this.getString(R.string.key_list);
	}

	protected String getIdKeyName() {
		return this.getString(R.string.key_id);
	}

	/**
	 * Returns null until data has been received.
	 */
	protected List<MultiMap> getList() {
		return data == null ? null : data.getList(getListKeyName());
	}

	protected MultiMap getItem(int position) {
		List<MultiMap> itemList = getList();
		if (itemList == null || itemList.isEmpty() || position < 0 || position >= itemList.size()) {
			return null;
		} else {
			return itemList.get(position);
		}
	}

	/**
	 * Linear search for the first item whose id key equals itemId. Gives -1 when there is no
	 * match, when itemId is null, or when the list is missing or empty.
	 */
	protected int getItemPositionById(String itemId) {
		List<MultiMap> itemList = getList();
		if (itemId == null || itemList == null || itemList.isEmpty()) {
			return -1;
		} else {
			MultiMap item;
			for (int i = 0; i < itemList.size(); i++) {
				item = itemList.get(i);
				if (item != null && itemId.equals(item.getString(getIdKeyName()))) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Same search as getItemPositionById, but returns the first matching item, or null.
	 */
	protected MultiMap getItemById(String itemId) {
		List<MultiMap> itemList = getList();
		if (itemId == null || itemList == null || itemList.isEmpty()) {
			return null;
		} else {
			MultiMap item;
			for (Iterator<MultiMap> i = itemList.iterator(); i.hasNext(); ) {
				item = i.next();

				if (item != null && itemId.equals(item.getString(getIdKeyName()))) {
					return item;
				}
			}
		}
		return null;
	}

	protected int getRealPosition(int position) {
		return position + this.numAdditionalCards;
	}

	protected View getCardView(int position) {
		View itemView = null;
		ViewGroup ltCardDeck = getCardDeck();
		if (ltCardDeck != null) {
			// Shifted past the start buffer, then checked against the child count, so an
			// out-of-range position yields null.
			int adjPos = getRealPosition(position);
			if (adjPos >= 0 && adjPos < ltCardDeck.getChildCount()) {
				itemView = ltCardDeck.getChildAt(adjPos);
			}
		}
		return itemView;
	}

	protected int getDefaultItemLimit() {
		// Read from an integer resource and applied as the page limit on each getData call.
		return getResources().getInteger(R.integer.setting_itemlimit_default);
	}

	protected void scrollLeft() {
		CustomHorizontalScrollView svCardTray = getCardTray();
		if (svCardTray != null) {
			svCardTray.scrollLeft();
		}
	}

	protected void scrollRight() {
		CustomHorizontalScrollView svCardTray = getCardTray();
		if (svCardTray != null) {
			svCardTray.scrollRight();
		}
	}
}
