/*
 * Adapter that shows challenge rows, each a MultiMap read through column keys taken from a
 * projection array resource. It also keeps the short-lived local flags CHALLENGE_PROCESSING,
 * ACCEPT_PROCESSING and ACCEPT_UNDO_PROCESSING in those maps while requests run. Accept,
 * completion and vote events arrive through receivers registered on the LocalEventBus, and their
 * callbacks change counts and flags in the matching item. Each change calls notifyDataSetChanged,
 * so fillView rebuilds button text, icon, enabled state and the removing label from the flags.
 * subscribeToEvents and unsubscribeFromEvents must be called in pairs, because both use the same
 * receiver instances made in the constructor.
 */
package com.zalvavik.liveplay.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptFailedEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptStartedEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeCompletionFailedEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeCompletionStartedEvent;
import com.zalvavik.liveplay.broadcast.events.VoteCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptFailedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptStartedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeCompletionFailedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeCompletionStartedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.VoteCompleteEventReceiver;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptListener;
import com.zalvavik.liveplay.component.callback.ChallengeCompleteListener;
import com.zalvavik.liveplay.component.callback.VoteHandler;
import com.zalvavik.liveplay.component.callback.VoteListener;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ProjectionList;
import com.zalvavik.liveplay.component.model.ViewHolder;
import com.zalvavik.liveplay.component.type.VoteType;
import com.zalvavik.liveplay.component.type.VoteTypeManager;
import com.zalvavik.liveplay.gtbase.GTListAdapter;
import com.zalvavik.liveplay.util.ComponentUtil;
import com.zalvavik.liveplay.util.DisplayUtil;
import com.zalvavik.liveplay.util.TextUtil;

import java.util.List;

public class ChallengeAdapter extends GTListAdapter implements ChallengeAcceptListener,
    ChallengeCompleteListener, VoteListener {

	/**
	 * Local-only keys, not projection columns. CHALLENGE_PROCESSING is set by
	 * onChallengeCompletionStarted and removed by setChallengeClaimed or
	 * onChallengeCompletionFailed. The two accept keys are set by onChallengeAcceptStarted and
	 * removed by setChallengeAccepted or onChallengeAcceptFailed.
	 */
	public static final String CHALLENGE_PROCESSING = "challengeProcessing";
	public static final String ACCEPT_PROCESSING = "acceptProcessing";
	public static final String ACCEPT_UNDO_PROCESSING = "acceptUndoProcessing";

		public static final String ID;

		public static final String TITLE;

		public static final String CHALLENGE_TYPE;

		public static final String CHALLENGE_TYPE_ID;

		public static final String IMG_LRG;

		public static final String IMG_MED;

		public static final String IMG_SML;

		public static final String IMG_TYPE;

		public static final String FOOTNOTE;

		public static final String EXPIRED_AT;

		public static final String UPDATED_AT;

		public static final String CREATED_AT;

		public static final String REPEAT;

		/** Unlocked by other challenge */
		public static final String UNLOCKABLE;

		public static final String LOCATION_ONLY;

		public static final String PHOTO_ONLY;

		public static final String EXPIRED;

		/** Equivalent to no. accepted */
		public static final String RATINGS;

		/** Equivalent to no. claimed */
		public static final String CLAIM_NO;

		public static final String COMMENT_NO;

		public static final String LOL_NO;

		public static final String EASY_NO;

		public static final String HARD_NO;

		public static final String ACCEPTED;

		public static final String CLAIMED;

		public static final String CLAIMED_BEFORE;

		public static final String RATED_LOL;

		public static final String RATED_EASY;

		public static final String RATED_HARD;

		public static final String CHOICE_OPTIONS;
		public static final String CHOICE_OPTION_ID;
		public static final String CHOICE_OPTION_TITLE;

		static {
			// Each getNext call takes the next entry of the projection list, so the order of the
			// assignments below decides which entry each key constant gets; reordering them would
			// bind keys to the wrong values.
			ProjectionList fields = new ProjectionList(R.array.projection_get_challenge_list, 1);

			ID = fields.getNext();

			TITLE = fields.getNext();

			CHALLENGE_TYPE = fields.getNext();

			CHALLENGE_TYPE_ID = fields.getNext();

			IMG_LRG = fields.getNext();

			IMG_MED = fields.getNext();

			IMG_SML = fields.getNext();

			IMG_TYPE = fields.getNext();

			FOOTNOTE = fields.getNext();

			EXPIRED_AT = fields.getNext();

			UPDATED_AT = fields.getNext();

			CREATED_AT = fields.getNext();

			REPEAT = fields.getNext();

			UNLOCKABLE = fields.getNext();

			LOCATION_ONLY = fields.getNext();

			PHOTO_ONLY = fields.getNext();

			EXPIRED = fields.getNext();

			RATINGS = fields.getNext();
			CLAIM_NO = fields.getNext();
			COMMENT_NO = fields.getNext();

			LOL_NO = fields.getNext();
			EASY_NO = fields.getNext();
			HARD_NO = fields.getNext();

			ACCEPTED = fields.getNext();
			CLAIMED = fields.getNext();
			CLAIMED_BEFORE = fields.getNext();

			RATED_LOL = fields.getNext();
			RATED_EASY = fields.getNext();
			RATED_HARD = fields.getNext();

			CHOICE_OPTIONS = fields.getNext();
			CHOICE_OPTION_ID = fields.getNext();
			CHOICE_OPTION_TITLE = fields.getNext();
		}

	/**
	 * Receives clicks from the self and friend buttons and from the popup menu image, forwarded
	 * together with the row position.
	 */
	private GTListAdapter.ListItemChildClickListener onClickListener;

	/**
	 * Created once and kept, so that unsubscribeFromEvents can remove the same instances that
	 * subscribeToEvents registered.
	 */
	private ChallengeAcceptStartedEventReceiver challengeAcceptStartedEventReceiver;
	private ChallengeAcceptCompleteEventReceiver challengeAcceptCompleteEventReceiver;
	private ChallengeAcceptFailedEventReceiver challengeAcceptFailedEventReceiver;
	private ChallengeCompletionStartedEventReceiver challengeCompletionStartedEventReceiver;
	private ChallengeCompleteEventReceiver challengeCompleteEventReceiver;
	private ChallengeCompletionFailedEventReceiver challengeCompletionFailedEventReceiver;
	private VoteCompleteEventReceiver voteCompleteEventReceiver;

	public ChallengeAdapter(Context context, int viewResourceId, List<MultiMap> items,
                          String[] fields, GTListAdapter.ListItemChildClickListener onClickListener) {

		super(context, viewResourceId, items, fields);

		this.onClickListener = onClickListener;

		// Each receiver is given this adapter, which implements the accept, complete and vote
		// listener callbacks below.
		challengeAcceptStartedEventReceiver = new ChallengeAcceptStartedEventReceiver(this);
		challengeAcceptCompleteEventReceiver = new ChallengeAcceptCompleteEventReceiver(this);
		challengeAcceptFailedEventReceiver = new ChallengeAcceptFailedEventReceiver(this);
		challengeCompletionStartedEventReceiver = new ChallengeCompletionStartedEventReceiver(this);
		challengeCompleteEventReceiver = new ChallengeCompleteEventReceiver(this);
		challengeCompletionFailedEventReceiver = new ChallengeCompletionFailedEventReceiver(this);
		voteCompleteEventReceiver = new VoteCompleteEventReceiver(this);
	}

	@Override
	protected View fillView(int pos, MultiMap data, View convertView) {

		/* Connector forwards child clicks to the list listener with the item position */
		final ListItemChildClickListenerConnector clickListener =
        new ListItemChildClickListenerConnector(onClickListener, pos);

		// ViewHolder.get may return null when the row layout has no such view, so each block
		// checks for null or passes through ComponentUtil.
		ImageView imgPhoto = ViewHolder.<ImageView>get(convertView, R.id.imgChallengePhoto);
		/* When a large photo exists, show the medium one if available, otherwise the large one */
		if(imgPhoto != null) {
			String imgUrlLrg = data.getString(IMG_LRG);
			String imgUrlMed = data.getString(IMG_MED);
			// Only a non-empty large URL enables loading. For example, large "a" with an empty
			// medium URL loads "a", while an empty large URL shows the static placeholder even if
			// a medium URL exists.
			if(!TextUtils.isEmpty(imgUrlLrg)) {
				if(!TextUtils.isEmpty(imgUrlMed)) {
					DisplayUtil.bindUrlImage(imgPhoto, imgUrlMed,
              R.drawable.placeholder_image_loading);
				} else {
					DisplayUtil.bindUrlImage(imgPhoto, imgUrlLrg,
              R.drawable.placeholder_image_loading);
				}
			} else {
				imgPhoto.setImageDrawable(res.getDrawable(R.drawable.placeholder_challenge_photo));
			}
		}

		TextView txtChallenge = ViewHolder.<TextView>get(convertView, R.id.txtChallengeText);
		TextUtil.setLinkableText(txtChallenge, data.getString(TITLE));

		Button btnSelf = ViewHolder.<Button>get(convertView, R.id.btnChallengeSelf);
		Button btnFriend = ViewHolder.<Button>get(convertView, R.id.btnChallengeFriend);
		// Both buttons must exist; layouts without them skip all button state and click wiring.
		if(btnSelf != null && btnFriend != null) {
			boolean claimedBefore = data.getBoolean(CLAIMED_BEFORE);
			/* If challenge was claimed before, show "Friend" Button only */
			btnSelf.setVisibility(claimedBefore ? View.INVISIBLE : View.VISIBLE);
			btnFriend.setVisibility(claimedBefore ? View.VISIBLE : View.INVISIBLE);

			boolean accepted = data.getBoolean(ACCEPTED);

			boolean isChallengeProcessing = data.getBoolean(CHALLENGE_PROCESSING);
			boolean isAcceptProcessing = data.getBoolean(ACCEPT_PROCESSING);
			// The self button is disabled while completing or accepting, but not during an undo of
			// an accept.
			boolean isButtonBusy = isChallengeProcessing || isAcceptProcessing;

			int btnTextResId = 0;
			int btnIconResId = 0;
			// Text precedence is accept processing, then completion processing, then not accepted,
			// then accepted. For example, ACCEPTED true with CHALLENGE_PROCESSING true gives the
			// do-processing text, the complete icon and a disabled button.
			if(isAcceptProcessing) {
				/* If accepting, we don't care if it was accepted before, etc */
				btnTextResId = R.string.txt_challenge_btn_accept_processing;
			} else if(isChallengeProcessing) {
				btnTextResId = R.string.txt_challenge_btn_do_processing;
			} else if(!accepted) {
				btnTextResId = R.string.txt_challenge_btn_accept;
			} else {
				btnTextResId = R.string.txt_challenge_btn_do;
			}

			// The accept icon shows only when the challenge is neither accepted nor completing, so
			// while an accept is in progress the icon stays the accept one.
			if(!accepted && !isChallengeProcessing) {
				btnIconResId = R.drawable.btn_challenge_accept;
			} else {
				btnIconResId = R.drawable.btn_challenge_complete;
			}

			btnSelf.setText(res.getString(btnTextResId));
			btnSelf.setEnabled(!isButtonBusy);
			// Puts the icon at the start side only; the zeros leave the top, end and bottom
			// drawables empty.
			ComponentUtil.setCompoundDrawableRelativeWithIntrinsicBounds(btnSelf, btnIconResId, 0, 0, 0);

			// Both buttons share one connector, so the receiving listener gets the same position
			// whichever button was clicked.
			ComponentUtil.setOnClickListener(btnSelf, clickListener);
			ComponentUtil.setOnClickListener(btnFriend, clickListener);
		}

		TextView txtAcceptCount = ViewHolder.<TextView>get(convertView, R.id.txtChallengeAcceptCount);
		ComponentUtil.setText(txtAcceptCount, data, RATINGS);

		TextView txtCompleteCount = ViewHolder.<TextView>get(convertView, R.id.txtChallengeCompleteCount);
		ComponentUtil.setText(txtCompleteCount, data, CLAIM_NO);

		ComponentUtil.setOnClickListener(convertView, R.id.imgChallengePopupMenu, clickListener);

		/* Removal is in progress when the item is being deleted or its accept is being undone */
		boolean isBusy = data.getBoolean(DELETE_PROCESSING) ||
        data.getBoolean(ACCEPT_UNDO_PROCESSING);

		// Only deletion disables the row. An undo of an accept leaves it enabled while still
		// showing the removing label.
		convertView.setEnabled(!data.getBoolean(DELETE_PROCESSING));

		TextView txtRemoving = ViewHolder.<TextView>get(convertView, R.id.txtRemoving);
		// If both flags are set, the undo text wins over the generic removing text.
		int resId = data.getBoolean(ACCEPT_UNDO_PROCESSING) ?
        R.string.txt_challenge_btn_accept_undo_processing :
        R.string.txt_list_removing;

		ComponentUtil.setText(txtRemoving, res.getString(resId));
		ComponentUtil.setVisibility(txtRemoving, isBusy ? View.VISIBLE : View.GONE);

		return convertView;
	}

	/**
	 * Supplies the ID column key as the key that identifies items for the base adapter.
	 */
	@Override
	public String getIdKeyName() {
		return ID;
	}

	public void setChallengeClaimed(String id) {
		setChallengeClaimed(getItemById(id));
	}

	public void setChallengeClaimed(int pos) {
		// The position must be a valid index into items, otherwise List.get throws.
		setChallengeClaimed(items.get(pos));
	}

	/**
	 * Ends a completion: the claim count goes up by one (4 becomes 5), the completing flag is
	 * cleared, and both claim flags are set. CLAIMED_BEFORE then makes the next fillView show only
	 * the friend button. Each call adds one, and a null item is ignored.
	 */
	public void setChallengeClaimed(MultiMap data) {
		if(data == null) {
			return;
		}
		/* Add another claim */
		int noOfClaims = data.getInt(ChallengeAdapter.CLAIM_NO);
		noOfClaims++;

		data.putInt(ChallengeAdapter.CLAIM_NO, noOfClaims);

		/* Unset claiming flag */
		data.remove(CHALLENGE_PROCESSING);

		/* Set challenge to Claimed state */
		data.putBoolean(ChallengeAdapter.CLAIMED, true);
		data.putBoolean(ChallengeAdapter.CLAIMED_BEFORE, true);

		notifyDataSetChanged();
	}

	public void setChallengeAccepted(String id, boolean accepted) {
		setChallengeAccepted(getItemById(id), accepted);
	}

	public void setChallengeAccepted(final int pos, final boolean accepted) {
		setChallengeAccepted(items.get(pos), accepted);
	}

	/**
	 * Ends an accept or undo: RATINGS moves by plus or minus one (3 becomes 2 on undo), and both
	 * accept flags are cleared whichever one was set. A null item is ignored.
	 */
	public void setChallengeAccepted(MultiMap data, boolean accepted) {
		if(data == null) {
			return;
		}
		/* Add another accepted (take one away on an undo) */
		int noOfAccepts = data.getInt(ChallengeAdapter.RATINGS);
		noOfAccepts += accepted ? 1 : -1;

		data.putInt(ChallengeAdapter.RATINGS, noOfAccepts);

		/* Unset accepting flag */
		data.remove(ACCEPT_PROCESSING);
		data.remove(ACCEPT_UNDO_PROCESSING);

		/* Set challenge to Accepted state (or revert to Unaccepted state) */
		data.putBoolean(ChallengeAdapter.ACCEPTED, accepted);
		/* Do not clear CLAIMED_BEFORE, that flag is used to show "Friend" Button only */

		notifyDataSetChanged();
	}

	/**
	 * Only the LOL, EASY and HARD values of VoteTypeManager.Challenges map to a count key and a
	 * rated key; any other vote type, or a missing item, returns with no change.
	 */
	public void setVoteCountAndState(String id, VoteType voteType, int voteCount, boolean ratedState) {
		String voteParam = null;
		String ratedParam = null;
		if(voteType instanceof VoteTypeManager.Challenges) {
			VoteTypeManager.Challenges challengesVoteType = (VoteTypeManager.Challenges) voteType;
			switch(challengesVoteType) {
				case LOL:
					voteParam = ChallengeAdapter.LOL_NO;
					ratedParam = ChallengeAdapter.RATED_LOL;
					break;
				case EASY:
					voteParam = ChallengeAdapter.EASY_NO;
					ratedParam = ChallengeAdapter.RATED_EASY;
					break;
				case HARD:
					voteParam = ChallengeAdapter.HARD_NO;
					ratedParam = ChallengeAdapter.RATED_HARD;
					break;
				default:
					return;
			}
		} else {
			return;
		}

		MultiMap data = getItemById(id);
		if(data == null) {
			return;
		}

		/* A negative count keeps the old value */
		if(voteCount >= 0) {
			data.putInt(voteParam, voteCount);
		}
		data.putBoolean(ratedParam, ratedState);

		notifyDataSetChanged();
	}

	/**
	 * Users responses
	 */
	@Override
	public void onChallengeAcceptStarted(String challengeId, boolean isUndo) {

		MultiMap data = getItemById(challengeId);
		if(data == null) {
			return;
		}

		/* Set accepting flag */
		data.putBoolean(isUndo ? ChallengeAdapter.ACCEPT_UNDO_PROCESSING :
        ChallengeAdapter.ACCEPT_PROCESSING, true);

		notifyDataSetChanged();
	}

	@Override
	public void onChallengeAccepted(String challengeId, boolean isUndo) {
		setChallengeAccepted(challengeId, !isUndo);
	}

	@Override
	public void onChallengeAcceptFailed(String challengeId, boolean isUndo) {

		MultiMap data = getItemById(challengeId);
		if(data == null) {
			return;
		}

		/* Remove accepting flag */
		data.remove(ChallengeAdapter.ACCEPT_PROCESSING);
		data.remove(ChallengeAdapter.ACCEPT_UNDO_PROCESSING);

		notifyDataSetChanged();
	}

	@Override
	public void onChallengeCompletionStarted(String id) {

		MultiMap data = getItemById(id);
		if(data == null) {
			return;
		}

		data.putBoolean(ChallengeAdapter.CHALLENGE_PROCESSING, true);

		notifyDataSetChanged();
	}

	@Override
	public void onChallengeComplete(String id, String[] unlockedChallenges) {
		setChallengeClaimed(id);

		if(unlockedChallenges != null) {
			for(String challengeId : unlockedChallenges) {
				if(challengeId == null) {
					continue;
				}

				setChallengeAccepted(challengeId, true);
			}
		}
	}

	@Override
	public void onChallengeCompletionFailed(String id) {

		MultiMap data = getItemById(id);
		if(data == null) {
			return;
		}

		data.remove(ChallengeAdapter.CHALLENGE_PROCESSING);

		notifyDataSetChanged();
	}

	@Override
	public void onVoteFail(int position, VoteType type, Exception e) {
		return;
	}

	@Override
	public void onVoteComplete(String id, VoteType type, MultiMap result) {
		if(id == null || type == null || result == null) {
			return;
		}

		int voteCount = result.getInt(VoteHandler.VOTE_NO);
		boolean ratedState = result.getBoolean(VoteHandler.RATED);

		setVoteCountAndState(id, type, voteCount, ratedState);
	}

	public void subscribeToEvents() {
		// The bus is looked up with the application context; unsubscribeFromEvents looks it up the
		// same way to reach the same registrations.
		LocalEventBus localEventBus = LocalEventBus.getInstance(context.getApplicationContext());

		localEventBus.subscribe(ChallengeAcceptStartedEvent.class, challengeAcceptStartedEventReceiver);
		localEventBus.subscribe(ChallengeAcceptCompleteEvent.class, challengeAcceptCompleteEventReceiver);
		localEventBus.subscribe(ChallengeAcceptFailedEvent.class, challengeAcceptFailedEventReceiver);
		localEventBus.subscribe(ChallengeCompletionStartedEvent.class, challengeCompletionStartedEventReceiver);
		localEventBus.subscribe(ChallengeCompleteEvent.class, challengeCompleteEventReceiver);
		localEventBus.subscribe(ChallengeCompletionFailedEvent.class, challengeCompletionFailedEventReceiver);
		localEventBus.subscribe(VoteCompleteEvent.class, voteCompleteEventReceiver);
	}

	public void unsubscribeFromEvents() {
		LocalEventBus localEventBus = LocalEventBus.getInstance(context.getApplicationContext());

		localEventBus.unsubscribe(challengeAcceptStartedEventReceiver);
		localEventBus.unsubscribe(challengeAcceptCompleteEventReceiver);
		localEventBus.unsubscribe(challengeAcceptFailedEventReceiver);
		localEventBus.unsubscribe(challengeCompletionStartedEventReceiver);
		localEventBus.unsubscribe(challengeCompleteEventReceiver);
		localEventBus.unsubscribe(challengeCompletionFailedEventReceiver);
		localEventBus.unsubscribe(voteCompleteEventReceiver);
	}
}
