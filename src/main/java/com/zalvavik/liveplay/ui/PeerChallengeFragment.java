/*
 * Lists the current user's followers so one can be picked as the target of a peer challenge whose
 * ID comes in the fragment arguments. Tapping a row keeps that row's map and opens a confirm
 * dialog aimed back at this fragment. Confirming sends the challenge through a new API object,
 * shows a sending toast and closes the host screen at once, so a static handler that holds only
 * the target's name reports the outcome later. A menu item shares an invite link for the same
 * challenge, using share text set by withShareText and kept across state saves. An empty follower
 * list shows a toast and closes the screen.
 */
package com.zalvavik.liveplay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.PauseHandler;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.gtbase.GTListAdapter;
import com.zalvavik.liveplay.gtbase.GTListFragment;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.adapter.FollowerAdapter;
import com.zalvavik.liveplay.ui.dialog.ConfirmDialogFragment;
import com.zalvavik.liveplay.util.ShareUtil;

import java.util.List;

/**
 * Sub-class of GTListFragment for displaying a peer-challenger friend selection list.
 * 
 */
public class PeerChallengeFragment extends GTListFragment
		implements ConfirmDialogFragment.ConfirmDialogListener {
	/* Static values */
	private static final String CHALLENGE_ID = "peerChallenge.challengeId";
	/**
	 * Key for shareText in the saved instance state only; unlike CHALLENGE_ID it is never put into
	 * the arguments.
	 */
	private static final String SHARE_TEXT = "peerChallenge.shareText";

	/* Inner classes */
	private static class PeerChallengeHandler extends PauseHandler {
		/**
		 * Captured when the request starts, because the host screen has already finished by the
		 * time the reply is handled.
		 */
		private String targetUserName;

		private PeerChallengeHandler(String targetUserName) {
			this.targetUserName = targetUserName;
		}

		@Override
		protected boolean storeMessage(Message msg) {
			return false;
		}

		@Override
		protected void processMessage(Message msg) {
			// The message data carries either an "error" Serializable or a "result" MultiMap; a
			// message without data is ignored.
			if (msg != null && msg.getData() != null) {
				Exception error = (Exception) msg.getData()
						.getSerializable("error");
				if (error != null) {
					App.resolveException(GTException.wrapException(error)
							.makeNoise());
				} else { // we have a valid result
					MultiMap result = (MultiMap) msg.getData().getSerializable(
							"result");

					if (result != null) {
						int code = result.getInt(C.api.keyName.code);
						// A 200 code gives a toast naming the target and the analytics finish
						// event; any other code shows the server's error string, or nothing if it
						// has none.
						if (code == 200) {
							App.toastMsg(App
									.getContext()
									.getString(
											R.string.txt_peerchallenge_challenge_sent,
											targetUserName));
							App.sendAnalyticsEventActionHit(R.string.analytics_key_event_peer_challenge_finish);
						} else {
							String errorString = result
									.getString(C.api.keyName.error);
							if (errorString != null) {
								App.toastMsg(errorString);
							}
						}
					}
				}
			}
		}
	}
	
	/* Instance fields */
	private MultiMap targetUserMap;
	private String shareText;

	/* Constructors */
	public static PeerChallengeFragment newInstance(String challengeId) {
		// Only the challenge ID goes into the arguments; share text must be attached afterwards
		// with withShareText.
		PeerChallengeFragment fragment = new PeerChallengeFragment();

		Bundle argBundle = new Bundle(1);
		argBundle.putString(PeerChallengeFragment.CHALLENGE_ID, challengeId);

		fragment.setArguments(argBundle);
		return fragment;
	}

	/* Interface for chaining */
	public PeerChallengeFragment withShareText(String shareText) {
		// Returns this so it can follow newInstance in one expression, such as
		// newInstance(id).withShareText(text).
		this.shareText = shareText;
		return this;
	}

	/* GTListFragment methods */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only when set; restoreFromSavedState checks for the key, so a missing key leaves
		// the field unchanged.
		if (shareText != null) {
			outState.putString(PeerChallengeFragment.SHARE_TEXT, shareText);
		}
	}

	@Override
	protected boolean restoreFromSavedState(Bundle savedInstanceState) {
		// If the base class fails to restore, shareText is left untouched and false is passed up.
		if (!super.restoreFromSavedState(savedInstanceState)) {
			return false;
		} else {
			if (savedInstanceState.containsKey(PeerChallengeFragment.SHARE_TEXT)) {
				this.shareText = savedInstanceState
						.getString(PeerChallengeFragment.SHARE_TEXT);
			}

			return true;
		}
	}

	@Override
	protected String[] getDataProjectionArray() {
		return this.getStringArray(R.array.projection_get_user_follower_list);
	}

	@Override
	protected GTListAdapter getNewAdapter(List<MultiMap> data) {
		// Uses the row layout without a call-to-action, with the same projection the list data is
		// loaded with.
		return new FollowerAdapter(this.parent,
				R.layout.listitem_follower_no_cta, data,
				this.getDataProjectionArray(), null);
	}

	@Override
	protected String getDefaultEmptyText() {
		return this.getString(R.string.txt_empty_following_peer);
	}

	@Override
	protected String getDefaultLoadingText() {
		return this.getString(R.string.txt_loading_follower);
	}

	@Override
	protected int getDefaultItemLimit() {
		return this.getResources().getInteger(
				R.integer.setting_itemlimit_follower);
	}

	@Override
	protected boolean getData() {
		// The base class decides whether a load should begin; only then is the follower list of
		// the signed-in user requested in USER scope.
		boolean isLoading = super.getData();

		// Start new API request
		if (isLoading) {
			this.api.getUserFollowerList(true, APIConnector.ListScope.USER,
					AppSession.curUserId());
		}

		return isLoading;
	}

	/* Option menu methods */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflate with a section-specific menu
		inflater.inflate(R.menu.menu_friends, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// The invite needs arguments and a challenge ID; without them nothing is shared, but the
		// item is still reported as handled.
		case R.id.option_invite_friends:
			Bundle bundle = this.getArguments();
			if (bundle != null) {
				String challengeId = bundle
						.getString(PeerChallengeFragment.CHALLENGE_ID);

				if (challengeId != null) {
					this.startActivity(Intent.createChooser(ShareUtil
							.createInviteIntent(shareText,
									URLHandlerActivity.WebLinkType.CHALLENGE_PROFILE,
									challengeId),
							this.getString(R.string.txt_sharing_app_invite_chooser)));
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/* GTBaseFragment methods */
	@Override
	protected void onListItemSelected(View v, MultiMap map) {
		// The row map is kept so dialogConfirm can read the target's ID and name after the dialog;
		// the dialog ID must match the case handled there.
		String userName = map
				.getString(FollowerAdapter.NAME);
		this.targetUserMap = map;

		// Ask user to confirm the challenge
		ConfirmDialogFragment dialog = ConfirmDialogFragment
				.newInstance(
						this.getString(
								R.string.txt_peerchallenge_dialog_confirm_challenge_friend,
								userName), R.id.dialog_default);
		dialog.setTargetFragment(this, 1);
		parent.showDialog(dialog);
	}

	@Override
	protected void onEmptyListRetrieved() {
		super.onEmptyListRetrieved();
		// With no followers there is no one to challenge, so the user is told and the screen
		// closes.
		App.toastMsg(this.getDefaultEmptyText());
		parent.finish();
	}

	/* OnLongClickListener methods */
	@Override
	public boolean onLongClick(View v) {
		// Long clicks are never consumed.
		return false;
	}

	/* ConfirmDialogListener methods */
	@Override
	public void dialogConfirm(int dialogId) {
		// Only the default dialog is handled; a confirm without a selected row, arguments or
		// challenge ID does nothing.
		switch (dialogId) {
		case R.id.dialog_default:
			if (this.targetUserMap != null) {
				Bundle bundle = this.getArguments();
				if (bundle != null) {
					String challengeId = bundle
							.getString(PeerChallengeFragment.CHALLENGE_ID);
					String targetUserName = this.targetUserMap
							.getString(FollowerAdapter.NAME);

					if (challengeId != null) {
						// Start API request for creating a peer challenge
						App.sendAnalyticsEventActionHit(R.string.analytics_key_event_peer_challenge_start);
						// A new API object per request, bound to a handler that carries the
						// target's name for the result toast.
						API api = new API(new PeerChallengeHandler(
								targetUserName), new String[0]);
						api.doPeerChallenge(
								this.targetUserMap
										.getString(FollowerAdapter.ID),
								challengeId);
						// This toast only reports that the request was sent; the handler shows the
						// outcome.
						App.toastMsg(this.getString(
								R.string.txt_peerchallenge_challenge_sending,
								targetUserName));

						// Exit the friend selection screen
						parent.finish();
					}
				}
			}
			break;
		}
	}
}
