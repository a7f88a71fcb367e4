/*
 * An abstract list fragment that shows claim activity items, loads them from the API for the list
 * parent's scope, and handles taps on items, their child views and popup menu options. Tapping a
 * child view opens a user or claim profile, starts a high-five vote, or opens a popup menu whose
 * options hide, delete, share or report the claim. A vote is shown in the adapter at once and
 * rolled back in onVoteFail. Deleting takes two steps: the chosen item is held in
 * deleteActivityItem while a confirm dialog is up, kept across state save and restore, and used in
 * dialogConfirm. The adapter subscribes to events when it is created and unsubscribes in
 * onDestroy.
 */
package com.zalvavik.liveplay.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.VoteHandler;
import com.zalvavik.liveplay.component.callback.VoteListener;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.type.ContentHideReason;
import com.zalvavik.liveplay.component.type.VoteType;
import com.zalvavik.liveplay.component.type.VoteTypeManager;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.gtbase.GTListAdapter;
import com.zalvavik.liveplay.gtbase.GTObservableScrollListFragment;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.adapter.ActivityAdapter;
import com.zalvavik.liveplay.ui.adapter.ActivityHeaderListAdapter;
import com.zalvavik.liveplay.ui.dialog.ConfirmDialogFragment;
import com.zalvavik.liveplay.ui.util.ListClaimUtil;

import java.util.List;

public abstract class HeaderListClaimFragment extends GTObservableScrollListFragment
	implements GTListAdapter.ListItemChildClickListener, VoteListener, ConfirmDialogFragment.ConfirmDialogListener {
		
	//ListItem & dialogs
	private static final String DELETE_ACTIVITY_ITEM 		= "listClaim.deleteActivityItem";
	/**
	 * The item waiting for delete confirmation. It is set only when the current user owns the
	 * item, cleared once the dialog confirms, and null when no delete is pending.
	 */
	private MultiMap deleteActivityItem;
	
	// ****************************************** Saving State ******************************************
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//delete claim
		if (deleteActivityItem != null) {
			// Saved only while a delete is pending, so that after the fragment is recreated
			// dialogConfirm still finds the item the dialog refers to.
			outState.putSerializable(DELETE_ACTIVITY_ITEM, deleteActivityItem);
		}
	}
	
	@Override
	protected boolean restoreFromSavedState(Bundle savedInstanceState) {
		// The pending delete is restored only when the superclass restore succeeds; otherwise
		// false is returned and the field is left unchanged.
		if (super.restoreFromSavedState(savedInstanceState)) {
			if (savedInstanceState.containsKey(DELETE_ACTIVITY_ITEM)) {
				deleteActivityItem = MultiMap.getMultiMapFromSerializable(savedInstanceState.getSerializable(DELETE_ACTIVITY_ITEM));				
			}
			return true;
		}
		return false;
	}
	
	// ****************************************** Configurations ******************************************
	@Override
	protected String[] getDataProjectionArray() {
		return ListClaimUtil.getDataProjectionArray(getResources());
	}
	
	// ****************************************** Adapter ******************************************
	@SuppressWarnings("unchecked")
    @Override
    protected GTListAdapter getNewAdapter(List<MultiMap> items) {
		// The boolean argument tells the adapter whether a list parent is set.
		ActivityAdapter adapter = new ActivityHeaderListAdapter(parent, ListClaimUtil.getDefaultListItemLayoutResId(), items, getDataProjectionArray(), listParent != null, this);
		// This subscription is paired with the unsubscribe in onDestroy.
		adapter.subscribeToEvents();
		return adapter;
    }
	
	@Override
	public void onDestroy() {
		ActivityAdapter adapter = getTypedListAdapter();
		if (adapter != null) {
			adapter.unsubscribeFromEvents();
		}
		super.onDestroy();
	}
	
	// ****************************************** List Customizations ******************************************
	@Override
	protected String getDefaultEmptyText() {
		return ListClaimUtil.getDefaultEmptyText(getResources());
	}
	
	@Override
	protected String getDefaultLoadingText() {
		return ListClaimUtil.getDefaultLoadingText(getResources());
	}
	
	// ******************************************  Returning Data ******************************************
	@Override
	protected int getDefaultItemLimit() {
		return ListClaimUtil.getDefaultItemLimit(getResources());
	}
	
	@Override
	protected boolean getData() {
		// The superclass decides whether a fetch may go ahead. The claim request is made only
		// then, and only if a parent supplies the scope type and id. The superclass result is
		// returned even when no request is sent.
		boolean success = super.getData();
		if (success) {
			if (listParent != null) {
				api.getClaimList(listParent.getScopeType(), listParent.getScopeId());
			}
		}
		return success;
	}
	
	// ****************************************** List click behavior ****************************************** 
	@Override
	protected void onListItemSelected(View v, MultiMap item) {
		// Goto Claim Profile
		gotoProfile(item);
	}
	
	private void gotoProfile(MultiMap item) {
		if (item != null) {
			String objectId = item.getString(ActivityAdapter.ID);
			if (objectId != null) {
				// The whole item goes along with its id, so the profile screen receives the list
				// row's data as well as the id.
				gotoActivity(ClaimProfileActivity.class, ClaimProfileActivity.generateParameterBundle(objectId, item));
			}
		}
	}
	
	// ****************************************** ChildView click behavior ******************************************
	@Override
	public void onListItemChildViewClick(View childView, long position) {
		int id = childView.getId();
		int intPos = (int)position;
		
		ActivityAdapter listAdapter = getTypedListAdapter();
		
		//get info
		MultiMap listItem = listAdapter.getItemMap(intPos);
		String activityId = listItem.getString(ActivityAdapter.ID);
		// Ownership is worked out on every click, but only the popup menu case uses it.
		boolean ownedByplayer = AppSession.curUserId().equals(listItem.getString(ActivityAdapter.USER_ID));
		
		//action
		boolean voteAction = false;
		VoteType voteType = null;
		
		switch (id) {
		case R.id.imgActivityUserPhoto:
		case R.id.ltActivityUserDateTime:
			String userId = listItem.getString(ActivityAdapter.USER_ID);
			if (!TextUtils.isEmpty(userId)) {
				gotoActivity(UserProfileActivity.class, UserProfileActivity.generateParameterBundle(userId));
			}
			break;
		case R.id.btnActivityHighFive:
			voteAction = true;
			voteType = VoteTypeManager.Social.HI5;
			break;
		case R.id.imgActivityPopupMenu:
			// The connector is built from this fragment and the row position, so the menu's
			// callbacks can be tied back to this row.
			ListClaimUtil.generatePopupMenu(parent, childView, new GTListAdapter.ListItemChildClickListenerConnector(this, position), ownedByplayer).show();
			break;
		case R.id.btnActivityComment:
			gotoProfile(listItem);
			break;
		default:
			break;
		}
		
		//high five vote item
		if (voteAction) {
			// Nothing happens without an item id. Otherwise the analytics start event is sent, the
			// adapter shows the vote at once through startVote, and then the request is sent. The
			// VoteHandler gets the row position so that a failure can reach onVoteFail with it.
			if (activityId != null) {
				voteType.sendAnalyticsStartEvent();
				listAdapter.startVote(intPos, voteType);
				new API(new VoteHandler(this, activityId, voteType, intPos, parent.getApplicationContext()), getStringArray(R.array.projection_vote))
					.doVote(activityId, voteType);
			}			
		}
	}
	
	// ****************************************** Popup option Click behavior ******************************************
	@Override
	public void onListItemChildPopupMenuItemClick(MenuItem menuItem, long position) {
		int id = menuItem.getItemId();
		int intPos = (int)position;
		
		ActivityAdapter listAdapter = getTypedListAdapter();
		
		//get info
		MultiMap listItem = listAdapter.getItemMap(intPos);
		String activityId = listItem.getString(ActivityAdapter.ID);
		boolean ownedByplayer = AppSession.curUserId().equals(listItem.getString(ActivityAdapter.USER_ID));
		
		switch (id) {
		case R.id.popup_option_activity_dislike:
			// Dislike hides the claim at once, with no confirmation.
			ListClaimUtil.hideClaim(activityId, ContentHideReason.DISLIKE, parent.getApplicationContext());
			break;
		case R.id.popup_option_activity_delete:
			// For items the user doesn't own, the delete option does nothing.
			if (ownedByplayer) {
				deleteActivityItem = listItem;
				ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(getString(R.string.txt_claims_dialog_confirm_delete_activity), R.id.dialog_default);
				// Setting the target fragment lets the dialog's confirm reach dialogConfirm here.
				// The request code 1 is not read anywhere in this class.
				dialogFragment.setTargetFragment(this, 1);
				parent.showDialog(dialogFragment);
			}
			break;
		case R.id.popup_option_activity_share:
			ListClaimUtil.shareClaim(listItem, parent);
			break;
		case R.id.popup_option_activity_report:
			ListClaimUtil.reportClaim(listItem, parent);
			break;
		default:
			break;
		}
	}
	
	// ****************************************** Dialog Listeners ******************************************
	@Override
	public void dialogConfirm(int dialogId) {
		switch (dialogId) {
		case R.id.dialog_default:
			if (deleteActivityItem != null) {
				String activityId = deleteActivityItem.getString(ActivityAdapter.ID);
				// Ownership is checked again from the stored item when the dialog is confirmed.
				boolean ownedByplayer = AppSession.curUserId().equals(deleteActivityItem.getString(ActivityAdapter.USER_ID));
				ListClaimUtil.deleteClaim(activityId, parent.getApplicationContext(), ownedByplayer);
				// Cleared so that a later confirm with no new selection deletes nothing.
				deleteActivityItem = null;
			}
			break;			
		default:
			break;
		}
	}
	
	// ****************************************** View Listeners ******************************************
	@Override
	public boolean onLongClick(View v) {
		// not used
		return false;
	}
	
	// ****************************************** Vote Handling Helpers ****************************************** 
	@Override
	public void onVoteComplete(String objectId, VoteType voteType, MultiMap resultMap) {
		//nothing handled here
	}
	
	@Override
	public void onVoteFail(int position, VoteType voteType, Exception e) {
		ActivityAdapter activityAdapter = getTypedListAdapter();
		// Rolls back the change startVote made at the same position. The error is reported only
		// when an exception is supplied.
		activityAdapter.undoVote(position, voteType);
		
		if (e != null) {
			App.resolveException(GTException.wrapException(e));
		}
	}
	
}
