/*
 * Shows claims either as a scoped list or, when the host is ClaimProfileActivity, as one claim
 * wrapped into a one-item list, and reacts to taps on parts of each row. onAttach works out which
 * host is in use, and that choice then drives the projection, the request in getData and the
 * reshaping in displayData. A high-five vote is shown in the adapter before the request is sent
 * and is rolled back in onVoteFail. Deleting goes through a confirmation dialog: the chosen item
 * is kept in deleteActivityItem, saved with the instance state, and only acted on in
 * dialogConfirm.
 */
package com.zalvavik.liveplay.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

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
import com.zalvavik.liveplay.gtbase.GTListFragment;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.adapter.ActivityAdapter;
import com.zalvavik.liveplay.ui.dialog.ConfirmDialogFragment;
import com.zalvavik.liveplay.ui.util.ListClaimUtil;

import java.util.ArrayList;
import java.util.List;

public class ListClaimFragment
	extends GTListFragment
	implements GTListAdapter.ListItemChildClickListener,
	VoteListener,
	ConfirmDialogFragment.ConfirmDialogListener {

	/**
	 * Bundle key for the claim waiting for delete confirmation; it is written only while such a
	 * claim exists.
	 */
	private static final String DELETE_ACTIVITY_ITEM = "listClaim.deleteActivityItem";

	private ClaimProfileActivity profileParent;
	/**
	 * Set only when the owner picks delete from the popup menu, and cleared once dialogConfirm has
	 * handled it.
	 */
	private MultiMap deleteActivityItem;

	@Override
	public void onAttach( Activity activity ) {

		super.onAttach ( activity );

		// parent is the inherited host activity; for any other host profileParent stays null and
		// the list path using listParent is taken.
		if ( parent instanceof ClaimProfileActivity ) {

			this.profileParent = (ClaimProfileActivity) parent;
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		return createListView ( R.layout.fragment_list_animated, inflater, container );
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {

		super.onSaveInstanceState ( outState );

		// Nothing is written when no delete is pending, which is why the restore step checks
		// containsKey before reading.
		if ( deleteActivityItem != null ) {

			outState.putSerializable ( DELETE_ACTIVITY_ITEM, deleteActivityItem );
		}
	}

	@Override
	protected boolean restoreFromSavedState( Bundle savedInstanceState ) {

		// The pending-delete item is read only when the base restore succeeds, and the base result
		// is passed straight through.
		if ( super.restoreFromSavedState ( savedInstanceState ) ) {

			if ( savedInstanceState.containsKey ( DELETE_ACTIVITY_ITEM ) ) {

				this.deleteActivityItem = MultiMap.getMultiMapFromSerializable ( savedInstanceState.getSerializable ( DELETE_ACTIVITY_ITEM ) );
			}

			return true;
		}
		else {

			return false;
		}
	}

	@Override
	protected String[] getDataProjectionArray() {

		// A profile host asks for a single claim, so it uses its own projection instead of the
		// list one.
		if ( profileParent != null ) {

			return getStringArray( R.array.projection_get_claim_profile );
		}
		else {

			return ListClaimUtil.getDataProjectionArray( getResources() );
		}
	}

	@Override
	protected String getDefaultEmptyText() {

		return ListClaimUtil.getDefaultEmptyText( getResources() );
	}

	@Override
	protected String getDefaultLoadingText() {

		return ListClaimUtil.getDefaultLoadingText( getResources() );
	}

	@Override
	protected int getDefaultItemLimit() {

		return ListClaimUtil.getDefaultItemLimit( getResources() );
	}

	@Override
	protected boolean getData() {

		boolean success = super.getData();

		if ( success ) {

			// listParent is checked first; if neither host field is set, no request is made but
			// the base result is still returned.
			if ( listParent != null ) {

				api.getClaimList( listParent.getScopeType(), listParent.getScopeId() );
			}
			else if ( profileParent != null ) {

				api.getClaim( profileParent.getObjectId() );
			}
		}

		return success;
	}

	@Override
	public void displayData ( MultiMap data ) {

		// Outside a list host the response is a single claim map, so it is wrapped as {list:
		// [claim], more: false}; the base list display can then render it as one row, and the
		// false flag marks that there are no more rows.
		if ( listParent == null ) {

			List<MultiMap> wrapperList = new ArrayList<MultiMap>();
			wrapperList.add( data );

			data = new MultiMap();
			data.putList( getString( R.string.key_list ), wrapperList );

			data.putBoolean( getString( R.string.key_more ), false );

			super.displayData ( data );
		}
		else {

			super.displayData ( data );
		}
	}

	@Override
	protected GTListAdapter getNewAdapter( List<MultiMap> items ) {

		// The listParent != null argument tells the adapter whether it is in list mode, and this
		// fragment receives the row-child clicks.
		ActivityAdapter adapter = new ActivityAdapter(
				parent,
				ListClaimUtil.getDefaultListItemLayoutResId(),
				items,
				getDataProjectionArray(),
				listParent != null,
				this );

		// The subscription is undone in onDestroy.
		adapter.subscribeToEvents();

		return adapter;
	}

	@Override
	public void onDestroy() {

		// The adapter can be null if no data ever arrived, so the unsubscribe is guarded.
		ActivityAdapter adapter = getTypedListAdapter();

		if ( adapter != null ) {

			adapter.unsubscribeFromEvents();
		}

		super.onDestroy();
	}

	@Override
	protected void onListItemSelected( View view, MultiMap item ) {

		gotoProfile( item );
	}

	private void gotoProfile( MultiMap item ) {

		if ( item != null ) {

			String objectId = item.getString( ActivityAdapter.ID );

			if ( objectId != null ) {

				gotoActivity( ClaimProfileActivity.class, ClaimProfileActivity.generateParameterBundle( objectId, item ) );
			}
		}
	}

	@Override
	public void onListItemChildViewClick( View childView, long position ) {

		int id = childView.getId();
		// The position is narrowed to int so it can index the adapter; the same intPos is handed
		// to the vote handler.
		int intPos = (int) position;

		ActivityAdapter listAdapter = getTypedListAdapter();

		MultiMap listItem = listAdapter.getItemMap( intPos );

		String activityId = listItem.getString( ActivityAdapter.ID );

		// Ownership compares the current user id with the claim author; it decides which popup
		// options appear.
		boolean ownedByplayer = AppSession.curUserId().equals( listItem.getString( ActivityAdapter.USER_ID ) );

		boolean voteAction = false;
		VoteType voteType = null;

		switch ( id ) {

			// Both the photo and the name/date area open the author's profile; an empty user id
			// does nothing.
			case R.id.imgActivityUserPhoto :
			case R.id.ltActivityUserDateTime :

				String userId = listItem.getString( ActivityAdapter.USER_ID );

				if ( !TextUtils.isEmpty( userId ) ) {

					gotoActivity( UserProfileActivity.class, UserProfileActivity.generateParameterBundle( userId ) );
				}
				break;

			case R.id.btnActivityHighFive :

				voteAction = true;
				voteType = VoteTypeManager.Social.HI5;

				break;

			case R.id.imgActivityPopupMenu :

				// The connector carries this position so a popup choice comes back to
				// onListItemChildPopupMenuItemClick for the same row.
				ListClaimUtil.generatePopupMenu(
						parent,
						childView,
						new GTListAdapter.ListItemChildClickListenerConnector( this, position ),
						ownedByplayer ).show();

				break;

			case R.id.btnActivityComment :

				gotoProfile( listItem );

				break;

			default :

				// Do nothing
		}

		// A vote is sent only for a claim with an id. The adapter shows the vote first, then
		// VoteHandler reports back through onVoteComplete or onVoteFail with intPos, so a failure
		// can be undone on the right row.
		if ( voteAction ) {

			if ( activityId != null ) {

				voteType.sendAnalyticsStartEvent();
				listAdapter.startVote ( intPos, voteType );
				new API( new VoteHandler( this, activityId, voteType, intPos, parent.getApplicationContext() ), getStringArray( R.array.projection_vote ) ).doVote( activityId, voteType );
			}
		}
	}

	@Override
	public void onListItemChildPopupMenuItemClick( MenuItem menuItem, long position ) {

		int id = menuItem.getItemId();
		int intPos = (int) position;

		ActivityAdapter listAdapter = getTypedListAdapter();

		MultiMap listItem = listAdapter.getItemMap( intPos );

		String activityId = listItem.getString( ActivityAdapter.ID );

		boolean ownedByplayer = AppSession.curUserId().equals( listItem.getString( ActivityAdapter.USER_ID ) );

		switch ( id ) {

			case R.id.popup_option_activity_share :

				ListClaimUtil.shareClaim( listItem, parent );
				break;

			case R.id.popup_option_activity_dislike :

				ListClaimUtil.hideClaim( activityId, ContentHideReason.DISLIKE, parent.getApplicationContext() );
				break;

			case R.id.popup_option_activity_report :

				ListClaimUtil.reportClaim( listItem, parent );
				break;

			case R.id.popup_option_activity_delete :

				// Only the owner gets the dialog; the item is kept in the field because the answer
				// arrives later in dialogConfirm, possibly after the fragment is recreated.
				if ( ownedByplayer ) {

					this.deleteActivityItem = listItem;

					ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(
							getString( R.string.txt_claims_dialog_confirm_delete_activity ),
							R.id.dialog_default );

					// Making this fragment the dialog's target lets the confirm result reach
					// dialogConfirm, which matches it by R.id.dialog_default.
					dialogFragment.setTargetFragment( this, 1 );

					parent.showDialog( dialogFragment );
				}
				break;

			default :

				// Do nothing
		}
	}

	@Override
	public boolean onLongClick( View v ) {

		return false;
	}

	@Override
	public void onVoteComplete(
			String objectId,
			VoteType voteType,
			MultiMap resultMap ) {

		// Do nothing
	}

	@Override
	public void onVoteFail(
			int position,
			VoteType voteType,
			Exception e ) {

		// Reverts the vote shown optimistically at this row.
		ActivityAdapter activityAdapter = getTypedListAdapter();
		activityAdapter.undoVote( position, voteType );

		// With no exception only the row is reverted; otherwise the wrapped error goes to the
		// app-wide handler.
		if ( e != null ) {

			App.resolveException( GTException.wrapException( e ) );
		}
	}

	@Override
	public void dialogConfirm( int dialogId ) {

		switch ( dialogId ) {

			case R.id.dialog_default :

				if ( deleteActivityItem != null ) {

					String activityId = deleteActivityItem.getString( ActivityAdapter.ID );

					// Ownership is checked again at confirm time from the stored item rather than
					// carried over from the menu click.
					boolean ownedByplayer = AppSession.curUserId().equals( deleteActivityItem.getString( ActivityAdapter.USER_ID ) );

					ListClaimUtil.deleteClaim( activityId, parent.getApplicationContext(), ownedByplayer );

					// Clearing the field stops a second confirm from deleting the same claim
					// again.
					deleteActivityItem = null;
				}
				break;
		}
	}
}
