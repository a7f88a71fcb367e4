/*
 * Shows one of three challenge lists: the current user's accepted challenges (optionally
 * filtered), the user's peer challenges, or the challenges in the parent list's scope. The
 * forViewing methods pick the mode, getData turns it into one API request, and the mode fields are
 * written to and read back from the instance-state bundle. Row taps open the challenge profile.
 * Taps on a row's buttons start a peer challenge, start an accept or open the claim screen, or
 * show a popup menu whose items share, report or unaccept the challenge. Each adapter this
 * fragment creates is subscribed to events, and the current one is unsubscribed in onDestroy.
 */
package com.zalvavik.liveplay.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptStartedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptHandler;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTListAdapter;
import com.zalvavik.liveplay.gtbase.GTListFragment;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.adapter.ChallengeAdapter;
import com.zalvavik.liveplay.util.ReportUtil;
import com.zalvavik.liveplay.util.ShareUtil;

import java.util.List;

/**
 * Lists challenges, the current user's accepted challenges or peer challenges.
 */
public class ListChallengeFragment 
extends GTListFragment
implements GTListAdapter.ListItemChildClickListener {
	/**
	 * Bundle keys used by onSaveInstanceState and restoreFromSavedState for the mode fields.
	 */
	public static final String VIEW_ACCEPTS = "listChallenge.viewAccepts";
	public static final String VIEW_PEER_CHALLENGES = "listChallenge.viewPeerChallenges";
	public static final String FILTER_TYPE = "listChallenge.filterType";
	
	/**
	 * filterType values that getDefaultEmptyText tells apart; any other value, null included, gets
	 * the general accepts empty text. The value is also passed as is to getAcceptsList.
	 */
	public static final String FILTER_UNATTEMPTED = "unattempted";
	public static final String FILTER_COMPLETED = "completed";

	/**
	 * viewAccepts is checked before viewPeerChallenges in getData and getDefaultEmptyText, so it
	 * wins if both are set; with neither set, the list uses the scope of listParent.
	 */
	private boolean viewAccepts;
	private boolean viewPeerChallenges;
	private String filterType;
	
	/**
	 * Returns this, so the mode can be chained onto construction.
	 */
	public ListChallengeFragment forViewingAccepts(String filterType) {
		return forViewingAccepts(true, filterType);
	}
	
	/**
	 * Passing false turns accepts mode off but still stores filterType, which is then unused by
	 * getData.
	 */
	public ListChallengeFragment forViewingAccepts(boolean viewAccepts, String filterType) {
		this.viewAccepts = viewAccepts;
		this.filterType = filterType;
		resetFlags();
		return this;
	}
	
	public ListChallengeFragment forViewingPeerChallenges() {
		return forViewingPeerChallenges(true);
	}
	
	public ListChallengeFragment forViewingPeerChallenges(boolean viewPeerChallenges) {
		this.viewPeerChallenges = viewPeerChallenges;
		resetFlags();
		return this;
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {
		return createListView(R.layout.fragment_list_animated, inflater, container);
	}
	
	/**
	 * The mode fields are read only when the superclass reports a successful restore. filterType
	 * keeps its current value when the key is absent, which happens whenever it was null at save
	 * time.
	 */
	@Override
	protected boolean restoreFromSavedState(Bundle savedInstanceState) {
		if(super.restoreFromSavedState(savedInstanceState)) {
			viewAccepts = savedInstanceState.getBoolean(VIEW_ACCEPTS);
			viewPeerChallenges = savedInstanceState.getBoolean(VIEW_PEER_CHALLENGES);
			if(savedInstanceState.containsKey(FILTER_TYPE)) {
				filterType = savedInstanceState.getString(FILTER_TYPE);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(VIEW_ACCEPTS, viewAccepts);
		outState.putBoolean(VIEW_PEER_CHALLENGES, viewPeerChallenges);
		if(filterType != null) {
			outState.putString(FILTER_TYPE, filterType);
		}
	}

	@Override
	protected String[] getDataProjectionArray() {
		return getStringArray(R.array.projection_get_challenge_list);
	}
	
	/**
	 * Example: viewAccepts true with filterType "completed" gives txt_empty_challenges_completed;
	 * viewAccepts false with viewPeerChallenges true gives txt_empty_challenges_challenged.
	 */
	@Override
	protected String getDefaultEmptyText() {
		int emptyTextResId;
		if(viewAccepts) {
			if(FILTER_UNATTEMPTED.equals(filterType)) {
				emptyTextResId = R.string.txt_empty_challenges_unattempted;
			}
			else if(FILTER_COMPLETED.equals(filterType)) {
				emptyTextResId = R.string.txt_empty_challenges_completed;
			}
			else {
				emptyTextResId = R.string.txt_empty_challenges_accepts;
			}
		}
		else if(viewPeerChallenges) {
			emptyTextResId = R.string.txt_empty_challenges_challenged;
		}
		else {
			emptyTextResId = R.string.txt_empty_challenges;
		}
		return getString(emptyTextResId);
	}
	@Override
	protected String getDefaultLoadingText() {
		return getString(R.string.txt_loading_challenges);
	}
	@Override
	protected int getDefaultItemLimit() {
	    return getResources().getInteger(R.integer.setting_itemlimit_challenges);
	}

	@Override
	protected boolean getData() {
		// The request goes out only when the superclass allows the load and listParent is set; the
		// returned flag is the superclass result either way.
		boolean success = super.getData();
		if(success && listParent != null) {
			// If super.getData returns true, continue on
			if(viewAccepts) {
				// Accepts and peer challenges are scoped to the current user, not to listParent.
				api.getAcceptsList(APIConnector.ListScope.USER, AppSession.curUserId(), filterType);
			}
			else if(viewPeerChallenges) {
				api.getPeerChallengeList(APIConnector.ListScope.USER, AppSession.curUserId());
			}
			else {
				api.getChallengeList(listParent.getScopeType(), listParent.getScopeId(), null);
			}
		}
		return success;
	}
	
	/**
	 * Every new adapter is subscribed here; onDestroy unsubscribes only the one currently
	 * attached.
	 */
	@Override
	protected GTListAdapter getNewAdapter(List<MultiMap> items) {
		ChallengeAdapter adapter = new ChallengeAdapter(
				parent, 
				R.layout.listitem_challenge, 
				items, 
				getDataProjectionArray(), 
				this);
		adapter.subscribeToEvents();
		return adapter;
	}
	
	@Override
	protected void onListItemSelected(View view, MultiMap item) {
		openChallengeProfile(item);
	}
	
	private void openChallengeProfile(MultiMap item) {
		openChallengeProfile(item, false);
	}
	
	/**
	 * accepting is true only on the accept-button path. A null item opens nothing.
	 */
	private void openChallengeProfile(MultiMap item, boolean accepting) {
		if(item != null) {
			gotoActivity(ChallengeProfileActivity.class, ChallengeProfileActivity.generateParameterBundle(
					item.getString(ChallengeAdapter.ID), 
					item.getString(ChallengeAdapter.TITLE), 
					item.getString(ChallengeAdapter.IMG_LRG),
					accepting));
		}
	}
	
	/**
	 * Returning false leaves long clicks unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
	
	@Override
	public void onDestroy() {
		ChallengeAdapter adapter = getTypedListAdapter();
		if(adapter != null) {
			adapter.unsubscribeFromEvents();
		}
		super.onDestroy();
	}

	@Override
	public void onListItemChildViewClick(View childView, long positionLong) {
		final int id = childView.getId();
		final int position = (int)positionLong;
		ChallengeAdapter adapter = getTypedListAdapter();
		if(adapter != null) {
			MultiMap itemMap = adapter.getItemMap(position);
			if(itemMap != null) {
				final String challengeId = itemMap.getString(ChallengeAdapter.ID);
				final boolean accepted = 
						itemMap.getBoolean(ChallengeAdapter.ACCEPTED);
				final boolean claimedBefore = 
						itemMap.getBoolean(ChallengeAdapter.CLAIMED_BEFORE);
				switch(id) {
				case R.id.btnChallengeFriend:
					gotoActivity(
							PeerChallengeActivity.class, 
							PeerChallengeActivity.generateParameterBundle(
									challengeId, 
									itemMap.getString(ChallengeAdapter.TITLE)));
					break;
				// An unaccepted challenge starts the accept flow; an accepted one opens the claim
				// screen, which is also given the row position.
				case R.id.btnChallengeSelf:
					if(!accepted) {
						Context appContext = parent.getApplicationContext();
						App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_accept_start);
						// The accept request is sent and not awaited: the started event is raised
						// at once and the profile opens with accepting set to true before any
						// reply arrives.
						new API(new ChallengeAcceptHandler(challengeId, appContext), new String[0]).doAccept(challengeId);
						LocalEventBus.getInstance(appContext)
							.raiseEvent(new ChallengeAcceptStartedEvent(challengeId));
						openChallengeProfile(itemMap, true);
					}
					else {
						gotoActivity(
								ClaimChallengeActivity.class, 
								ClaimChallengeActivity.generateParameterBundle(
										challengeId, 
										itemMap.getString(ChallengeAdapter.TITLE),
										itemMap.getString(ChallengeAdapter.IMG_LRG),
										itemMap.getBoolean(ChallengeAdapter.PHOTO_ONLY),
										position));
					}
					break;
				// Menu item clicks go to a connector built from this listener and the row
				// position.
				case R.id.imgChallengePopupMenu:
				{
					PopupMenu popupMenu = new PopupMenu(parent, childView);
					popupMenu.setOnMenuItemClickListener(
							new GTListAdapter.ListItemChildClickListenerConnector(this, positionLong));
					Menu menu = popupMenu.getMenu();
					MenuInflater inflater = popupMenu.getMenuInflater();
					inflater.inflate(R.menu.popup_menu_challenge, menu);
					// The accepted-only group shows only when the challenge is accepted and not
					// claimed before; for example, accepted true with claimedBefore true hides it.
					menu.setGroupVisible(
							R.id.mnuGrp_menu_challenge_accepted, 
							accepted && !claimedBefore);
					popupMenu.show();
					break;
				}
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public void onListItemChildPopupMenuItemClick(MenuItem menuItem, long positionLong) {
		final int id = menuItem.getItemId();
		final int position = (int)positionLong;
		ChallengeAdapter adapter = getTypedListAdapter();
		if(adapter != null) {
			MultiMap itemMap = adapter.getItemMap(position);
			if(itemMap != null) {
				final String challengeId = itemMap.getString(ChallengeAdapter.ID);
				final boolean accepted = 
						itemMap.getBoolean(ChallengeAdapter.ACCEPTED);
				switch(id) {
				case R.id.popup_option_challenge_share:
				{
					startActivity(
							Intent.createChooser(
									ShareUtil.createShareIntent(
											itemMap.getString(ChallengeAdapter.TITLE), 
											URLHandlerActivity.WebLinkType.CHALLENGE_PROFILE, 
											challengeId), 
									getString(R.string.txt_sharing_challenge_chooser)));
					break;
				}
				case R.id.popup_option_challenge_report:
				{
					Resources res = getResources();
					startActivity(
							ReportUtil.wrapChooser(
									ReportUtil.createContentReportIntent(
											res, 
											ReportUtil.ContentType.CHALLENGE, 
											challengeId, 
											itemMap.getString(ChallengeAdapter.TITLE), 
											itemMap.getString(ChallengeAdapter.IMG_LRG)), 
									res));
					break;
				}
				case R.id.popup_option_challenge_unaccept:
					// Unaccept is sent only for an accepted row. It mirrors the accept path with
					// the extra true flag on handler and event, but opens no screen.
					if(accepted) {
						Context appContext = parent.getApplicationContext();
						App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_unaccept_start);
						new API(new ChallengeAcceptHandler(challengeId, true, appContext), new String[0]).doUnaccept(challengeId);
						LocalEventBus.getInstance(appContext)
							.raiseEvent(new ChallengeAcceptStartedEvent(challengeId, true));
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
