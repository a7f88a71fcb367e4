package com.zalvavik.liveplay.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.broadcast.events.FollowCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.broadcast.receivers.FollowCompleteEventReceiver;
import com.zalvavik.liveplay.component.callback.FollowHandler;
import com.zalvavik.liveplay.component.callback.FollowListener;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ViewHolder;
import com.zalvavik.liveplay.gtbase.GTListAdapter;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.util.ComponentUtil;
import com.zalvavik.liveplay.util.DisplayUtil;

import java.util.List;

/**
 * An adapter for displaying items with follow state.
 */
public class FollowerAdapter
	extends GTListAdapter
	implements FollowListener {
	/**
	 * These keys are static and filled in by each constructor from the projection, so building
	 * another FollowerAdapter replaces them for every instance.
	 */
	public static String ID;
	public static String NAME;
	public static String PHOTO_SMALL;
	public static String PHOTO_LARGE;

	/** Boolean: Whether this follower is followed (by the current user) */
	public static String FOLLOWED;
	/**
	 * A local flag that is not in the projection. It is present only while a follow request is
	 * pending, and showFollowButton removes it.
	 */
	public static final String FOLLOW_PROCESSING = "followProcessing";

	private ListItemChildClickListener onClickListener;
	private FollowCompleteEventReceiver followCompleteEventReceiver;

	/**
	 * An adapter for displaying items with follow state.
	 * 
	 * @param context
	 *        Context
	 * @param viewResourceId
	 *        The id of the item view
	 * @param items
	 *        The items to display
	 * @param projectionArray
	 *        The list of fields that should be displayed
	 * @param onClickListener
	 *        The listener to be called when follow button is clicked
	 */
	public FollowerAdapter(Context context, int viewResourceId, List<MultiMap> items, String[] projectionArray, ListItemChildClickListener onClickListener) {
		super(context, viewResourceId, items, projectionArray);
		this.onClickListener = onClickListener;
		// The receiver only gets events once subscribeToEvents has been called.
		followCompleteEventReceiver = new FollowCompleteEventReceiver(this);

		// The getNext order must match the projectionArray order: id, name, small photo, large
		// photo, followed.
		ID = fields.getNext();
		NAME = fields.getNext();
		PHOTO_SMALL = fields.getNext();
		PHOTO_LARGE = fields.getNext();
		FOLLOWED = fields.getNext();
	}

	@Override
	public String getIdKeyName() {
		return ID;
	}

	@Override
	protected View fillView(int position, MultiMap currentElement, View convertView) {
		ListItemChildClickListenerConnector listenerConnector = new ListItemChildClickListenerConnector(onClickListener, position);

		ImageView imgPhoto = ViewHolder.get(convertView, R.id.imgFollowerUser);
		if (imgPhoto != null) {
			// The placeholder is set first because a recycled convertView may still show the
			// previous row's photo. With no URL, the placeholder stays.
			imgPhoto.setImageDrawable(res.getDrawable(R.drawable.placeholder_user_avatar));
			String photoSmall = currentElement.getString(PHOTO_SMALL);
			if (!TextUtils.isEmpty(photoSmall)) {
				DisplayUtil.bindUrlImage(imgPhoto, photoSmall, R.drawable.placeholder_user_avatar);
			}
		}

		TextView txtUserName = ViewHolder.get(convertView, R.id.txtFollowerUserName);
		ComponentUtil.setText(txtUserName, currentElement, NAME);

		String userId = currentElement.getString(ID);
		// A null id never matches, so the button is hidden only on the current user's own row.
		boolean isCurrentUser = (userId != null && userId.equals(AppSession.curUserId()));

		// set up follow button
		Button btnFollow = ViewHolder.get(convertView, R.id.btnDoFollowUser);
		if (btnFollow != null) {
			int btnTextResId;
			int btnBgResId;
			btnFollow.setVisibility(isCurrentUser ? View.GONE : View.VISIBLE);

			boolean followed = currentElement.getBoolean(FOLLOWED);
			boolean processing = currentElement.getBoolean(FOLLOW_PROCESSING);
			btnTextResId = followed ? R.string.txt_userprofile_btn_unfollow : R.string.txt_userprofile_btn_follow;
			btnFollow.setText(res.getString(btnTextResId));

			// (if the player is already followed, give the button a different background, to help distinguish it)
			btnBgResId = followed ? R.drawable.btn_social_bg_selected_nonalpha : R.drawable.btn_social_bg_selected;
			btnFollow.setBackgroundResource(btnBgResId);

			// The button is disabled while a request is pending, so a second tap cannot toggle the
			// item again before the reply arrives.
			btnFollow.setEnabled(!processing);
			btnFollow.setOnClickListener(listenerConnector);
		}

		return convertView;
	}

	// *********************************************
	// FollowListener implementation
	// *********************************************

	@Override
	public void onFollowComplete(String objectId, boolean followed, MultiMap resultMap) {
		// update the follow state, if the server reply overrides the original value
		setFollowState(
			objectId,
			resultMap != null && resultMap.containsKey(FollowHandler.FOLLOWED) ? resultMap.getBoolean(FollowHandler.FOLLOWED) : followed);
	}

	/**
	 * Nothing is rolled back here. The button stays disabled until undoFollow or setFollowState
	 * clears the processing flag.
	 */
	@Override
	public void onFollowFail(int position, boolean followed, Exception e) {
		// required but not used
	}

	// *********************************************
	// helper methods
	// *********************************************

	/**
	 * Toggles the follow state of the current element, disables the follow button while processing
	 * 
	 * @param position
	 *        The position of the element to be toggled
	 * @return The previous follow state
	 */
	public boolean startFollow(int position) {
		// The state is flipped before the request is made. The caller uses the returned previous
		// value.
		MultiMap listItem = items.get(position);
		return startFollow(listItem);
	}

	/**
	 * Toggles the follow state of the current element, disables the follow button while processing
	 * 
	 * @param listItem
	 *        The item to be toggled
	 * @return The previous follow state
	 */
	public boolean startFollow(MultiMap listItem) {
		// The toggle and the processing flag are applied before one notifyDataSetChanged, so a
		// single redraw shows both.
		boolean followed = toggleFollow(listItem);
		listItem.putBoolean(FOLLOW_PROCESSING, true);
		notifyDataSetChanged();

		return followed;
	}

	/**
	 * Toggles the follow state of the current element
	 * 
	 * @param listItem
	 *        The item to be toggled
	 * @return The previous follow state
	 */
	public boolean toggleFollow(MultiMap listItem) {
		boolean followed = listItem.getBoolean(FOLLOWED);
		// For example, false becomes true and false is returned.
		listItem.putBoolean(FOLLOWED, !followed);
		return followed;
	}

	/**
	 * Reverses the start follow operation, re-enables the follow button
	 * 
	 * @param position
	 *        The position of the element to be rolled back
	 */
	public void undoFollow(int position) {
		MultiMap listItem = items.get(position);
		if (listItem != null) {
			undoFollow(listItem);
		}
	}

	/**
	 * Reverses the start follow operation, re-enables the follow button
	 * 
	 * @param listItem
	 *        The item to be rolled back
	 */
	public void undoFollow(MultiMap listItem) {
		// This toggles again instead of restoring a saved value. Call it exactly once per
		// startFollow, or the state ends up flipped.
		toggleFollow(listItem);
		showFollowButton(listItem);
	}

	/**
	 * Shows the follow button, after follow operation is complete
	 * 
	 * @param listItem
	 *        The item to be shown as complete
	 */
	public void showFollowButton(MultiMap listItem) {
		listItem.remove(FOLLOW_PROCESSING);
		notifyDataSetChanged();
	}

	/**
	 * Sets the item with the given id to match the supplied follow state (and return the follow button to its regular state)
	 * 
	 * @param objectId
	 *        The id of the item to be set, if found in the list items
	 * @param followed
	 *        The follow state to be set
	 */
	public void setFollowState(String objectId, boolean followed) {
		// Ids that are not found in the list are ignored.
		MultiMap listItem = getItemById(objectId);
		if (listItem != null) {
			setFollowState(listItem, followed);
		}
	}

	/**
	 * Sets the follow state to match the supplied value (and return the follow button to its regular state)
	 * 
	 * @param listItem
	 *        The item whose value is to be set
	 * @param followed
	 *        the new follow state
	 */
	public void setFollowState(MultiMap listItem, boolean followed) {
		listItem.putBoolean(FOLLOWED, followed);
		showFollowButton(listItem);
	}

	//
	// event handling
	//

	/** Subscribe so we can be notified when state changes */
	public void subscribeToEvents() {
		// This must be paired with unsubscribeFromEvents, which passes the same application
		// context.
		LocalEventBus.getInstance(context.getApplicationContext()).subscribe(FollowCompleteEvent.class, followCompleteEventReceiver);
	}

	/** Unsubscribe so we are no longer notified when state changes */
	public void unsubscribeFromEvents() {
		LocalEventBus.getInstance(context.getApplicationContext()).unsubscribe(followCompleteEventReceiver);
	}
}
