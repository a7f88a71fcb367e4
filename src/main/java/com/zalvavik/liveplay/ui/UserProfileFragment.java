/*
 * Shows a user's profile: it asks the API for the user, fills the header, the counters and the
 * follow button from the returned map, and passes the same map to the registered data listeners.
 * Heights are measured after layout with posted runnables. The measured header height goes through
 * a pausable handler that swaps in the claim list with matching top padding, and that handler is
 * held from onSaveInstanceState until onActivityCreated or onResume. Follow taps change the shared
 * data map at once, before the server replies. Follow and profile-update results then arrive from
 * local event-bus receivers, which either confirm the change or undo it.
 */
package com.zalvavik.liveplay.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.api.exception.APIException;
import com.zalvavik.liveplay.broadcast.events.FollowCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.UserProfileUpdateEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.broadcast.receivers.FollowCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.UserProfileUpdateEventReceiver;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.FollowHandler;
import com.zalvavik.liveplay.component.callback.FollowListener;
import com.zalvavik.liveplay.component.callback.GTDataUpdatable;
import com.zalvavik.liveplay.component.callback.GTListParent;
import com.zalvavik.liveplay.component.callback.PauseHandler;
import com.zalvavik.liveplay.component.callback.UserProfileUpdateListener;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ProjectionList;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.gtbase.GTDataFragment;
import com.zalvavik.liveplay.gtbase.GTToolbarDetailActivity;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.exception.NegligentParentException;
import com.zalvavik.liveplay.ui.exception.UIException;
import com.zalvavik.liveplay.util.ComponentUtil;
import com.zalvavik.liveplay.util.DisplayUtil;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UserProfileFragment extends GTDataFragment implements GTListParent, ObservableScrollViewCallbacks, FollowListener, UserProfileUpdateListener {
	public static final String ID;
	public static final String NAME;
	public static final String BIO;
	public static final String GENDER;
	public static final String COUNTRY;
	public static final String PHOTO_SML;
	public static final String PHOTO_LRG;
	public static final String CLAIM_NO;
	public static final String CREATE_NO;
	public static final String FOLLOWER_NO;
	public static final String FOLLOWING_NO;
	public static final String POINTS;
	public static final String GAME_NO;
	public static final String HI5_NO;
	public static final String VOUCH_NO;
	public static final String DOUBT_NO;
	public static final String FOLLOWED;
	public static final String FOLLOWED_YOU;
	public static final String JOIN_TIME;
	public static final String FACEBOOK_ID;
	public static final String TWITTER_ID;
	public static final String JOINED_GAME;
	public static final String AGE_GROUP;
	public static final String LOCATION;

	static {
		ProjectionList userFields = new ProjectionList(R.array.projection_get_user_profile);
		ID = userFields.getNext();
		NAME = userFields.getNext();
		BIO = userFields.getNext();
		GENDER = userFields.getNext();
		COUNTRY = userFields.getNext();
		PHOTO_SML = userFields.getNext();
		PHOTO_LRG = userFields.getNext();
		CLAIM_NO = userFields.getNext();
		CREATE_NO = userFields.getNext();
		FOLLOWER_NO = userFields.getNext();
		FOLLOWING_NO = userFields.getNext();
		POINTS = userFields.getNext();
		GAME_NO = userFields.getNext();
		HI5_NO = userFields.getNext();
		VOUCH_NO = userFields.getNext();
		DOUBT_NO = userFields.getNext();
		FOLLOWED = userFields.getNext();
		FOLLOWED_YOU = userFields.getNext();
		JOIN_TIME = userFields.getNext();
		FACEBOOK_ID = userFields.getNext();
		TWITTER_ID = userFields.getNext();
		JOINED_GAME = userFields.getNext();
		AGE_GROUP = userFields.getNext();
		LOCATION = userFields.getNext();
	}

	/**
	 * A key used only on this screen; it is kept in the data map while a follow request is in
	 * flight.
	 */
	public static final String FOLLOW_PROCESSING = "followProcessing";

	protected GTToolbarDetailActivity toolbarParent;
	private View mHeader;
	private View mToolbar;
	private View mUserCard;
	private View mUserKPI;
	private View mHeaderUserDetails;
	private View mSlidingTabs;
	private int mActionBarHeight;
	private int mHeaderHeight;
	private int mUserCardHeight;
	private int mUserInnerCardHeight;
	private int mSlidingTabHeight;

	public static final String HEADER_HEIGHT = "headerHeightKey";
	/**
	 * Created in onNewlyCreated; while it is null, setupView sends no header-height message and
	 * the claim list is never placed.
	 */
	private HeaderHeightChangeHandler headerHeightChangeHandler;

	private String objectId;
	private boolean shouldUpdateDisplay;
	private UserProfileTempListClaimSubFragment listClaimFragment;
	private List<GTDataUpdatable> dataListeners = new ArrayList<>();
	private FollowCompleteEventReceiver followCompleteEventReceiver;
	private UserProfileUpdateEventReceiver userProfileUpdateEventReceiver;
	/**
	 * Lock held while augmentFollowingCount reads the following count and writes it back.
	 */
	private final Object dataGuard = new Object();

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_user_profile, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Toolbar swapping only happens when the host is a GTToolbarDetailActivity; otherwise the
		// layout's toolbar is left as is.
		if (parent instanceof GTToolbarDetailActivity) {
			toolbarParent = (GTToolbarDetailActivity) parent;
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mToolbar = view.findViewById(R.id.toolbar);
		mUserCard = view.findViewById(R.id.ltUserProfileUserCard);
		mUserKPI = view.findViewById(R.id.ltUserProfileUserKPI);
		mHeaderUserDetails = view.findViewById(R.id.ltUserProfileHeaderUserDetails);
		mHeader = view.findViewById(R.id.header);
		mSlidingTabs = view.findViewById(R.id.tabs);
		// The toolbar, header and tabs are required because setupView posts measurements on all
		// three; a missing one reports the error and finishes the host instead.
		if (mToolbar == null) {
			App.resolveException(new UIException("Fragment must contain a view with id: toolbar"));
			parent.finish();
		} else if (mHeader == null) {
			App.resolveException(new UIException("Fragment must contain view with id: header"));
			parent.finish();
		} else if (mSlidingTabs == null) {
			App.resolveException(new UIException("Fragment must contain view with id: tabs"));
			parent.finish();
		} else {
			assert mUserCard != null && mUserKPI != null && mHeaderUserDetails != null;
		}
	}

	private UserProfileTempListClaimSubFragment getListClaimFragment() {
		// Passing -1 hands back the shared instance without changing its padding.
		return getListClaimFragment(-1);
	}

	private UserProfileTempListClaimSubFragment getListClaimFragment(int headerPadding) {
		if (listClaimFragment == null) {
			listClaimFragment = new UserProfileTempListClaimSubFragment();
		}
		// The list fragment is created lazily, once per fragment instance, and reused afterwards;
		// only a padding of zero or more is applied.
		if (headerPadding >= 0) {
			listClaimFragment.withHeaderPadding(headerPadding);
		}
		return listClaimFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Releases any height message stored while paused, now that transactions can be committed
		// again.
		if (headerHeightChangeHandler != null) {
			headerHeightChangeHandler.onResume();
		}

		// Receivers must exist before subscribeToEvents registers them; onDestroy later
		// unregisters these same objects.
		followCompleteEventReceiver = new FollowCompleteEventReceiver(this);
		userProfileUpdateEventReceiver = new UserProfileUpdateEventReceiver(this);

		subscribeToEvents();

		setupView(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	protected void onNewlyCreated(Bundle savedInstanceState) {
		super.onNewlyCreated(savedInstanceState);

		//Defers header height messages while the fragment is paused
		headerHeightChangeHandler = new HeaderHeightChangeHandler(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//Pause handler to prevent message from being processed before onResume
		if (headerHeightChangeHandler != null) {
			headerHeightChangeHandler.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Back in front without being made again (onActivityCreated does not run), so the height
		// messages held since onSaveInstanceState are released here.
		if (headerHeightChangeHandler != null) {
			headerHeightChangeHandler.onResume();
		}

		// Profile-update callbacks only set the flag, and the redraw happens here, once, on the
		// next resume.
		if (shouldUpdateDisplay) {
			displayData(data);
		}
		shouldUpdateDisplay = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unsubscribeFromEvents();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_profile, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The settings group is shown only when the profile belongs to the signed-in user.
		menu.setGroupVisible(R.id.mnuGrp_profile_settings, isCurrentUser());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.option_profile_settings:
				// Checked again because the item can be selected even when the group's visibility
				// is out of date.
				if (isCurrentUser()) {
					gotoActivity(UserProfileEditActivity.class, UserProfileEditActivity.generateParameterBundle(data));
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private void setupView() {
		setupView(null);
	}

	/**
	 * Also called from updateUserName, so the heights are measured again and a fresh header-height
	 * message goes out whenever the name is set.
	 */
	private void setupView(Bundle savedInstanceState) {
		//Toolbar
		if (toolbarParent != null && mToolbar != null) {
			toolbarParent.replaceActionBar((Toolbar) mToolbar);
		}

		//Deferred height calculation
		mHeader.post(new Runnable() {
			@Override
			public void run() {
				mHeaderHeight = mHeader.getHeight();

				Message heightAdjustMsg = Message.obtain();
				if (heightAdjustMsg != null && headerHeightChangeHandler != null) {
					Bundle data = new Bundle();
					data.putInt(HEADER_HEIGHT, mHeaderHeight);
					heightAdjustMsg.setData(data);
					// The header height becomes the claim list's top padding once the handler
					// processes this message.
					headerHeightChangeHandler.sendMessage(heightAdjustMsg);
				}

				// Tabs are measured after the header so the user card height can be derived, e.g.
				// header 600 minus tabs 100 gives a user card of 500.
				mSlidingTabs.post(new Runnable() {
					@Override
					public void run() {
						mSlidingTabHeight = mSlidingTabs.getHeight();
						mUserCardHeight = mHeaderHeight - mSlidingTabHeight;
					}
				});
			}
		});
		mToolbar.post(new Runnable() {
			@Override
			public void run() {
				mActionBarHeight = mToolbar.getHeight();
			}
		});
		mUserCard.post(new Runnable() {
			@Override
			public void run() {
				mUserInnerCardHeight = mUserCard.getHeight();
			}
		});
	}

	private void commitTransaction(FragmentTransaction transaction, boolean allowStateLoss) {
		// Only processMessage calls this, and it passes false, so a commit after the state is
		// saved is not permitted.
		if (allowStateLoss) {
			transaction.commitAllowingStateLoss();
		} else {
			transaction.commit();
		}
	}

	@Override
	protected boolean getData() {
		boolean success = super.getData();
		// The user request is only sent when the base class reports success, and the result
		// arrives later through the base class's data flow.
		if (success) {
			api.getUser(getObjectId());
		}
		return success;
	}

	@Override
	public void displayData(MultiMap data) {
		super.displayData(data);
		// A null map leaves the views and the listeners untouched.
		if (data != null) {
			updateUserName(data.getString(NAME, true));
			updateUserPhoto(data.getString(PHOTO_LRG), data.getString(PHOTO_SML));
			updatePoints(data.getInt(POINTS));
			updateUserFollowStatus(data);
			updateFollowerCount(data.getInt(FOLLOWER_NO));
			updateFollowingCount(data.getInt(FOLLOWING_NO));
			updateActivityCount(data.getInt(CLAIM_NO));

			// Child views registered through addDataListener get the same map after the header is
			// filled.
			notifyDataSetChanged(data);
		}
	}

	public void updateUserName(String name) {
		View rootView = getView();
		if (rootView != null) {
			ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtUserProfileUserName), name);
			ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtUserProfileHeaderUserName), name);
			// Re-measures the layout after the name text changes, which can change the header
			// height and therefore the list padding.
			setupView();
		}
	}

	public void updateUserPhoto(String imageUrlLrg, String imageUrlSml) {
		View rootView = getView();
		if (rootView != null) {
			ImageView imgPhoto = (ImageView) rootView.findViewById(R.id.imgUserProfileUserPhoto);
			ImageView imgPhotoHeader = (ImageView) rootView.findViewById(R.id.imgUserProfileHeaderUserPhoto);

			if (imgPhoto != null) {
				// An empty or null URL shows the placeholder directly; otherwise the image loads
				// with the placeholder as fallback.
				if (TextUtils.isEmpty(imageUrlLrg)) {
					imgPhoto.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_user_avatar));
				} else {
					DisplayUtil.bindUrlImage(imgPhoto, imageUrlLrg, R.drawable.placeholder_user_avatar);
				}
			}
			if (imgPhotoHeader != null) {
				if (TextUtils.isEmpty(imageUrlSml)) {
					imgPhotoHeader.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_user_avatar));
				} else {
					DisplayUtil.bindUrlImage(imgPhotoHeader, imageUrlSml, R.drawable.placeholder_user_avatar);
				}
			}
		}
	}

	public void updatePoints(int points) {
		View rootView = getView();
		if (rootView != null) {
			String pointText = getQuantityString(R.plurals.txt_points_lowercase, points, points);
			ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtUserProfilePoints), pointText);
			ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtUserProfileHeaderPoints), pointText);
		}
	}

	public void updateUserFollowStatus() {
		updateUserFollowStatus(data);
	}

	public void updateUserFollowStatus(MultiMap data) {
		if (data != null) {
			View rootView = getView();
			if (rootView != null) {
				// The own profile hides the follow button and the "followed you" label.
				final boolean currentUser = isCurrentUser();

				ComponentUtil.setVisibility(rootView.findViewById(R.id.txtUserProfileFollowedYou), (!currentUser && data.getBoolean(UserProfileFragment.FOLLOWED_YOU)) ? View.VISIBLE : View.GONE);

				Button btnFollow = (Button) rootView.findViewById(R.id.btnDoFollowUser);
				if (btnFollow != null) {
					btnFollow.setVisibility(currentUser ? View.GONE : View.VISIBLE);

					final boolean followed = data.getBoolean(UserProfileFragment.FOLLOWED);
					final boolean processing = data.getBoolean(UserProfileFragment.FOLLOW_PROCESSING);
					int btnTextResId;
					if (followed) {
						btnTextResId = R.string.txt_userprofile_btn_unfollow;
					} else {
						btnTextResId = R.string.txt_userprofile_btn_follow;
					}
					btnFollow.setText(getString(btnTextResId));

					// Colour table: followed and idle uses default_text_alt, followed and
					// processing uses btn_inactive, not followed and idle uses context_social, and
					// not followed and processing uses the darker disabled social colour.
					int btnTextColorResId;
					if (followed) {
						btnTextColorResId = (processing) ? R.color.btn_inactive : R.color.default_text_alt;
					} else {
						btnTextColorResId = (processing) ? R.color.btn_social_disabled_darker_alpha : R.color.context_social;
					}
					btnFollow.setTextColor(getResources().getColorStateList(btnTextColorResId));
					btnFollow.setBackgroundResource((followed) ? R.drawable.btn_social_bg_selected_nonalpha : R.drawable.btn_social_bg);
					// Disabled while a request is in flight, so a second tap cannot start an
					// overlapping follow toggle.
					btnFollow.setEnabled(!processing);

					btnFollow.setOnClickListener(this);
				}
			}
		}
	}

	public void updateFollowerCount(int count) {
		View rootView = getView();
		if (rootView != null) {
			ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtUserProfileFollowersCount), String.valueOf(count));
			// The count sets only the plural form of the noun, since the number is in its own
			// view.
			ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtUserProfileFollowersCountNoun), getQuantityString(R.plurals.txt_userprofile_followers, count));
			ComponentUtil.setOnClickListener(rootView, R.id.ltUserProfileFollowersCount, this);
		}
	}

	public void updateFollowingCount(int count) {
		View rootView = getView();
		if (rootView != null) {
			ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtUserProfileFollowingCount), String.valueOf(count));
			ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtUserProfileFollowingCountNoun), getQuantityString(R.plurals.txt_userprofile_following, count));
			ComponentUtil.setOnClickListener(rootView, R.id.ltUserProfileFollowingCount, this);
		}
	}

	public void updateActivityCount(int count) {
		View rootView = getView();
		if (rootView != null) {
			ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtUserProfileActivityCount), String.valueOf(count));
			ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtUserProfileActivityCountNoun), getQuantityString(R.plurals.txt_userprofile_activities, count));
			ComponentUtil.setOnClickListener(rootView, R.id.ltUserProfileActivityCount, this);
		}
	}

	public void notifyDataSetChanged() {
		notifyDataSetChanged(data);
	}

	public void notifyDataSetChanged(MultiMap data) {
		for (GTDataUpdatable dataListener : dataListeners) {
			if (dataListener != null) {
				dataListener.displayData(data);
			}
		}
	}

	@Override
	protected String[] getDataProjectionArray() {
		return getStringArray(R.array.projection_get_user_profile);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		String objectId = getObjectId();
		switch (id) {
			case R.id.btnDoFollowUser:
				if (objectId != null) {
					App.sendAnalyticsEventActionHit(R.string.analytics_key_event_user_follow_start);
					// startFollow flips the state on screen at once and returns the state before
					// the tap, e.g. false when following; FollowHandler gets that prior state and
					// the -1 position.
					boolean followed = startFollow();
					new API(
							new FollowHandler(this, objectId, followed, -1, parent.getApplicationContext()),
							getStringArray(R.array.projection_follow)
					).doFollow(objectId);
				}
				break;
			case R.id.ltUserProfileFollowersCount:
				if (objectId != null) {
					// The last flag is false for the followers list and true for the following
					// list.
					gotoActivity(ListFollowerActivity.class, ListFollowerActivity.generateParameterBundle(APIConnector.ListScope.USER, objectId, false));
				}
				break;
			case R.id.ltUserProfileFollowingCount:
				if (objectId != null) {
					gotoActivity(ListFollowerActivity.class, ListFollowerActivity.generateParameterBundle(APIConnector.ListScope.USER, objectId, true));
				}
				break;
			case R.id.ltUserProfileActivityCount:
				// Scrolls the claim list in the lower pane to its first item.
				getListClaimFragment().smoothScrollToFirstItem();
				break;
		}
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		//Inter element interpolation
		int maxFlexibleSpace = mUserCardHeight - mActionBarHeight;
		int userCardSpace = mUserInnerCardHeight;
		int kpiSpace = maxFlexibleSpace - userCardSpace;
		// The header follows the scroll upward but stops after maxFlexibleSpace, which leaves the
		// toolbar height visible.
		ViewHelper.setTranslationY(mHeader, Math.max(-scrollY, -maxFlexibleSpace));

		float innerScrollRatio = (scrollY * 1.0f / userCardSpace);
		float kpiScrollRatio = ((scrollY * 1.0f - userCardSpace) / kpiSpace);
		ViewHelper.setAlpha(mUserCard, 1 - innerScrollRatio);
		// The factor of 2 fades the KPI row out within the first half of its space.
		ViewHelper.setAlpha(mUserKPI, 1 - 2 * kpiScrollRatio);
		ViewHelper.setAlpha(mHeaderUserDetails, innerScrollRatio);
	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {

	}

	@Override
	public APIConnector.ListScope getScopeType() {
		return APIConnector.ListScope.USER;
	}

	public String getObjectId() {
		// The id is cached after the first lookup in the detail parent; while it is still null,
		// every call reports the error again.
		if (objectId == null && detailParent != null) {
			objectId = detailParent.getObjectId();
		}
		if (objectId == null) {
			onObjectIdNull();
		}
		return objectId;
	}

	public void onObjectIdNull() {
		//Should not happen, this fragment should always have a user to display
		//and should not instantiate without it
		handleException(new APIException(getClass() + ": User ID not supplied"));
	}

	public void addDataListener(GTDataUpdatable dataListener) {
		// Null listeners are ignored; duplicates are allowed and would get displayData more than
		// once.
		if (dataListener != null) {
			dataListeners.add(dataListener);
		}
	}

	public void removeDataListener(GTDataUpdatable dataListener) {
		if (dataListener != null) {
			dataListeners.remove(dataListener);
		}
	}

	@Override
	public String getScopeId() {
		return getObjectId();
	}

	@Override
	public void setABTitle(CharSequence title) {
		//Ignore. Toolbar title is dynamic
	}

	@Override
	public void setABTitle(CharSequence title, ActionBar bar) {
		//Ignore. Toolbar title is dynamic
	}

	@Override
	public void onListItemSelected(View v, MultiMap item) throws NegligentParentException {
		//List item selection is not handled by this fragment
		throw new NegligentParentException();
	}

	public MultiMap getDataMap() {
		return data;
	}

	public void subscribeToEvents() {
		// Both calls use the application context, so subscribe and unsubscribe get the same bus
		// from getInstance.
		LocalEventBus localEventBus = LocalEventBus.getInstance(parent.getApplicationContext());
		localEventBus.subscribe(FollowCompleteEvent.class, followCompleteEventReceiver);
		localEventBus.subscribe(UserProfileUpdateEvent.class, userProfileUpdateEventReceiver);
	}

	public void unsubscribeFromEvents() {
		LocalEventBus localEventBus = LocalEventBus.getInstance(parent.getApplicationContext());
		localEventBus.unsubscribe(followCompleteEventReceiver);
		localEventBus.unsubscribe(userProfileUpdateEventReceiver);
	}

	@Override
	public void onFollowComplete(String objectId, boolean followed, MultiMap resultMap) {
		// A FOLLOWED value in the server result overrides the flag passed in.
		if (resultMap != null && resultMap.containsKey(FollowHandler.FOLLOWED)) {
			followed = resultMap.getBoolean(FollowHandler.FOLLOWED);
		}

		// Following someone from one's own profile screen changes one's own following count.
		if (isCurrentUser()) {
			augmentFollowingCount(followed);
		}

		// Only an event for the user shown here updates the button and clears the processing flag.
		if (objectId != null && objectId.equals(getObjectId())) {
			setFollowState(followed);
		}
	}

	@Override
	public void onFollowFail(int position, boolean followed, Exception e) {
		// Toggles back, which also restores the follower count, and re-enables the button.
		undoFollow();

		if (e != null) {
			App.resolveException(GTException.wrapException(e));
		}
	}

	public void incrementFollowingCount() {
		augmentFollowingCount(true);
	}

	public void decrementFollowingCount() {
		augmentFollowingCount(false);
	}

	public void augmentFollowingCount(boolean increment) {
		synchronized (dataGuard) {
			// Read, adjust and write happen under the lock, e.g. 7 becomes 8 on increment. The
			// view update is posted through a Handler bound to the calling thread's Looper, so the
			// caller needs one.
			final int followingNo = data.getInt(UserProfileFragment.FOLLOWING_NO) + (increment ? 1 : -1);
			data.putInt(UserProfileFragment.FOLLOWING_NO, followingNo);

			new Handler().post(new Runnable() {
				@Override
				public void run() {
					updateFollowingCount(followingNo);
				}
			});
		}
	}

	public boolean startFollow() {
		// The order matters: toggle first, so the button shows the new label, then mark it
		// processing.
		boolean followed = toggleFollow();
		hideFollowButton();
		return followed;
	}

	public boolean toggleFollow() {
		// Returns the state before the flip. For example, not followed with 10 followers becomes
		// followed with 11, and the method returns false.
		boolean followed = data.getBoolean(UserProfileFragment.FOLLOWED);

		int followerCount = data.getInt(UserProfileFragment.FOLLOWER_NO);
		followerCount = followerCount + ((followed) ? -1 : 1);
		data.putInt(UserProfileFragment.FOLLOWER_NO, followerCount);

		data.putBoolean(UserProfileFragment.FOLLOWED, !followed);

		updateUserFollowStatus();
		updateFollowerCount(followerCount);

		return followed;
	}

	public void hideFollowButton() {
		// The button stays visible; the processing flag disables it and dims its text.
		data.putBoolean(UserProfileFragment.FOLLOW_PROCESSING, true);
		updateUserFollowStatus();
	}

	public void undoFollow() {
		toggleFollow();
		showFollowButton();
	}

	public void showFollowButton() {
		// Removing the key rather than setting it false keeps the map holding only server-side
		// fields when the button is idle.
		data.remove(UserProfileFragment.FOLLOW_PROCESSING);
		updateUserFollowStatus();
	}

	public void setFollowState(boolean followed) {
		data.putBoolean(UserProfileFragment.FOLLOWED, followed);
		showFollowButton();
	}

	@Override
	public void onUserProfileUpdate(MultiMap changes) {
		if (isCurrentUser()) {
			// Changes apply only to one's own profile; they are merged into the map and redrawn on
			// the next onResume.
			data.putAll(changes);
			shouldUpdateDisplay = true;
		}
	}

	@Override
	public void onUserProfileUpdateFail(MultiMap oldValues, MultiMap changes, Exception e) {
		if (isCurrentUser()) {
			// Restores the values from before the failed edit, again redrawn on resume.
			data.putAll(oldValues);
			shouldUpdateDisplay = true;
			if (e != null) {
				App.resolveException(GTException.wrapException(e));
			}
		}
	}

	private boolean isCurrentUser() {
		String objectId = getObjectId();
		// Goes through getObjectId, so a missing id also reports the null-id error here.
		return (objectId != null && objectId.equals(AppSession.curUserId()));
	}

	private static class HeaderHeightChangeHandler extends PauseHandler {
		/**
		 * A weak reference, so messages held while paused do not keep a destroyed fragment in
		 * memory.
		 */
		private WeakReference<UserProfileFragment> fragmentWR;

		public HeaderHeightChangeHandler(UserProfileFragment fragment) {
			fragmentWR = new WeakReference<UserProfileFragment>(fragment);
		}

		@Override
		protected boolean storeMessage(Message message) {
			// Returning true stores every message while paused instead of dropping it.
			return true;
		}

		@Override
		protected void processMessage(Message message) {
			UserProfileFragment fragment = fragmentWR.get();
			// The fragment may be gone, or the message may carry no height; either case is
			// skipped.
			if (fragment != null && message != null) {
				Bundle data = message.getData();
				if (data != null && data.containsKey(HEADER_HEIGHT)) {
					int headerHeight = data.getInt(HEADER_HEIGHT);
					// Replaces the list frame with the shared claim fragment, padded by the
					// measured header height.
					FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction()
							.replace(R.id.frmFragment, fragment.getListClaimFragment(headerHeight));
					fragment.commitTransaction(transaction, false);
				}
			}
		}
	}
}
