/*
 * Renders claim activity rows and keeps their vote counts, comment counts and removal state in
 * step with events from the app's local event bus. Row data lives in MultiMap items. Their keys
 * are read from projection arrays into static constants: the vote keys once at class load, the
 * rest on each construction. fillView binds one row. The vote methods change the item
 * optimistically and mark it processing, and setVoteCountAndState later writes the server result
 * and clears that mark. Events reach the adapter only between subscribeToEvents and
 * unsubscribeFromEvents, and each handler updates or removes the item with the matching claim id.
 */
package com.zalvavik.liveplay.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.broadcast.events.ClaimDeleteCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ClaimDeleteFailedEvent;
import com.zalvavik.liveplay.broadcast.events.ClaimDeleteStartedEvent;
import com.zalvavik.liveplay.broadcast.events.CommentCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ContentHideCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ContentHideFailedEvent;
import com.zalvavik.liveplay.broadcast.events.ContentHideStartedEvent;
import com.zalvavik.liveplay.broadcast.events.VoteCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.broadcast.receivers.ClaimDeleteCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ClaimDeleteFailedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ClaimDeleteStartedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.CommentListCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ContentHideCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ContentHideFailedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ContentHideStartedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.VoteCompleteEventReceiver;
import com.zalvavik.liveplay.component.callback.ClaimDeleteListener;
import com.zalvavik.liveplay.component.callback.CommentListListener;
import com.zalvavik.liveplay.component.callback.ContentHideListener;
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

public class ActivityAdapter
        extends GTListAdapter
        implements VoteListener, CommentListListener, ContentHideListener, ClaimDeleteListener {

    /**
     * Column keys for the item maps. These non-final statics are reassigned from the projection
     * passed to each new adapter, so every instance shares the keys of the most recently
     * constructed one.
     */
    public static String ID;
    public static String CLAIM_TYPE;
    public static String CLAIM_TEXT;
    public static String USER_ID;

    public static String CHALLENGE;
    public static String COMMENT_NO;
    public static String CHALLENGE_ID;
    public static String CHALLENGE_TITLE;

    public static String CREATED_AT;
    public static String USER_NAME;
    public static String LOCATION_ONLY;
    public static String PHOTO_ONLY;
    public static String POINTS;

    public static String IMG_SML;
    public static String IMG_MED;
    public static String IMG_LRG;
    public static String IMG_TYPE;

    public static String USER_PHOTO_LRG;
    public static String USER_PHOTO_SML;

    /**
     * Local flags stored in a claim map while a vote request runs; updateButtonView disables the
     * matching button while its flag is true.
     */
    public static final String HI5_PROCESSING = "hi5Processing";
    public static final String VOUCH_PROCESSING = "vouchrocessing";
    public static final String DOUBT_PROCESSING = "doubtrocessing";

    /**
     * Vote keys taken from the claim list projection in the static block, independent of the
     * projection given to the constructor.
     */
    public static final String HI5_NO;
    public static final String VOUCH_NO;
    public static final String DOUBT_NO;
    public static final String RATED_HI5;
    public static final String RATED_VOUCH;
    public static final String RATED_DOUBT;

    private ListItemChildClickListener onClickListener;

    /**
     * One receiver per event type, each calling back into this adapter; they deliver nothing until
     * subscribeToEvents registers them.
     */
    private VoteCompleteEventReceiver voteCompleteEventReceiver;
    private CommentListCompleteEventReceiver commentListCompleteEventReceiver;
    private ContentHideStartedEventReceiver contentHideStartedEventReceiver;
    private ContentHideCompleteEventReceiver contentHideCompleteEventReceiver;
    private ContentHideFailedEventReceiver contentHideFailedEventReceiver;
    private ClaimDeleteStartedEventReceiver claimDeleteStartedEventReceiver;
    private ClaimDeleteCompleteEventReceiver claimDeleteCompleteEventReceiver;
    private ClaimDeleteFailedEventReceiver claimDeleteFailedEventReceiver;

    static {
        // Each getNext call takes the following name in the projection, so the calls whose result
        // is discarded keep the later keys on their proper positions. Reordering or removing any
        // call shifts every key after it.
        ProjectionList voteFields = new ProjectionList(R.array.projection_get_claim_list, 14);
        HI5_NO = voteFields.getNext();
        VOUCH_NO = voteFields.getNext();
        DOUBT_NO = voteFields.getNext();
        voteFields.getNext();
        voteFields.getNext();

        RATED_HI5 = voteFields.getNext();
        RATED_VOUCH = voteFields.getNext();
        RATED_DOUBT = voteFields.getNext();
    }

    public ActivityAdapter(Context context, int resource, List<MultiMap> items, String[] projectionArray, boolean isDetached,
                           ListItemChildClickListener onClickListener) {
        // The superclass call must come first, because the keys below are read from the fields
        // projection it builds from projectionArray.
        super(context, resource, items, projectionArray, isDetached);

        this.onClickListener = onClickListener;

        this.voteCompleteEventReceiver = new VoteCompleteEventReceiver(this);
        this.commentListCompleteEventReceiver = new CommentListCompleteEventReceiver(this, APIConnector.ObjectType.CLAIM);
        this.contentHideStartedEventReceiver = new ContentHideStartedEventReceiver(this, APIConnector.ObjectType.CLAIM);
        this.contentHideCompleteEventReceiver = new ContentHideCompleteEventReceiver(this, APIConnector.ObjectType.CLAIM);
        this.contentHideFailedEventReceiver = new ContentHideFailedEventReceiver(this, APIConnector.ObjectType.CLAIM);
        this.claimDeleteStartedEventReceiver = new ClaimDeleteStartedEventReceiver(this);
        this.claimDeleteCompleteEventReceiver = new ClaimDeleteCompleteEventReceiver(this);
        this.claimDeleteFailedEventReceiver = new ClaimDeleteFailedEventReceiver(this);

        // Same sequential reading as the static block; this order must match projectionArray
        // exactly, including the discarded positions.
        CHALLENGE = fields.getNext();
        CHALLENGE_ID = fields.getNext();
        LOCATION_ONLY = fields.getNext();
        PHOTO_ONLY = fields.getNext();
        CHALLENGE_TITLE = fields.getNext();

        IMG_SML = fields.getNext();
        IMG_MED = fields.getNext();
        IMG_LRG = fields.getNext();
        IMG_TYPE = fields.getNext();
        CLAIM_TYPE = fields.getNext();

        COMMENT_NO = fields.getNext();
        CREATED_AT = fields.getNext();
        ID = fields.getNext();
        fields.getNext();
        fields.getNext();

        fields.getNext();
        CLAIM_TEXT = fields.getNext();
        POINTS = fields.getNext();
        fields.getNext();
        fields.getNext();

        fields.getNext();
        USER_ID = fields.getNext();
        USER_NAME = fields.getNext();
        USER_PHOTO_LRG = fields.getNext();
        USER_PHOTO_SML = fields.getNext();
    }

    @Override
    public String getIdKeyName() {
        return ID;
    }

    @Override
    protected View fillView(int position, MultiMap currentElement, View convertView) {
        // Pairs the shared click listener with this row's position; the same connector is set on
        // the avatar, the name/date area, the popup menu and the vote and comment buttons.
        ListItemChildClickListenerConnector listenerConnector =
            new ListItemChildClickListenerConnector(onClickListener, position);

        ImageView imgUserProfile =
                ViewHolder.get(convertView, R.id.imgActivityUserPhoto);
        if (imgUserProfile != null) {
            // The placeholder is set first so a recycled view does not keep the previous row's
            // photo when this item has no photo URL.
            imgUserProfile.setImageDrawable(res.getDrawable(R.drawable.placeholder_user_avatar));
            String userPhoto = currentElement.getString(USER_PHOTO_SML);
            if (!TextUtils.isEmpty(userPhoto)) {
                DisplayUtil.bindUrlImage(imgUserProfile, userPhoto, R.drawable.placeholder_user_avatar);
            }
            ComponentUtil.setOnClickListener(imgUserProfile,
                    listenerConnector);
        }

        TextView txtUserName =
                ViewHolder.get(convertView, R.id.txtActivityUserName);
        ComponentUtil.setText(txtUserName, currentElement.getString(USER_NAME, true));

        TextView txtDateTime =
                ViewHolder.get(convertView, R.id.txtActivityDateTime);
        ComponentUtil.setText(txtDateTime, currentElement, CREATED_AT);

        ComponentUtil.setOnClickListener(ViewHolder.get(convertView, R.id.ltActivityUserDateTime),
                listenerConnector);

        ComponentUtil.setOnClickListener(ViewHolder.get(convertView, R.id.imgActivityPopupMenu),
                listenerConnector);

        MultiMap challenge = currentElement.getMap(CHALLENGE);
        TextView txtChallengeTitle =
                ViewHolder.get(convertView, R.id.txtActivityChallengeTitle);
        // A null challenge map gives an empty title, which is still formatted into the activity
        // string.
        ComponentUtil.setText(txtChallengeTitle, res.getString(R.string.txt_claims_activity,
                challenge != null ? challenge.getString(CHALLENGE_TITLE, true) : ""));

        TextView txtPoints =
                ViewHolder.get(convertView, R.id.txtActivityPoints);
        // Points get a leading plus, e.g. a stored value of 15 displays as "+15".
        ComponentUtil.setText(txtPoints, "+"+currentElement.getString(POINTS, true));

        ImageView imgPhoto =
                ViewHolder.get(convertView, R.id.imgActivityPhoto);
        if (imgPhoto != null) {
            String imgLrg = currentElement.getString(IMG_LRG, true);
            if (!TextUtils.isEmpty(imgLrg)) {
                DisplayUtil.bindUrlImage(imgPhoto,
                        imgLrg, R.drawable.placeholder_image_loading);
                // A missing large image URL hides the photo view instead of leaving a placeholder
                // in the row.
                imgPhoto.setVisibility(View.VISIBLE);
            } else {
                imgPhoto.setVisibility(View.GONE);
            }
        }

        TextView txtActivityText =
                ViewHolder.get(convertView, R.id.txtActivityText);
        if (txtActivityText != null) {
            // Only null hides the text; an empty string leaves the view visible but blank.
            String activityText = currentElement.getString(CLAIM_TEXT);
            if (activityText != null) {
                txtActivityText.setText(activityText);
                TextUtil.setLinkableText(txtActivityText, activityText);
                txtActivityText.setVisibility(View.VISIBLE);
            } else {
                txtActivityText.setVisibility(View.GONE);
            }
        }

        Button btnHighFive =
                ViewHolder.get(convertView, R.id.btnActivityHighFive);
        // Shows the high-five count, picks normal or selected styling from the rated flag, and
        // stays disabled while HI5_PROCESSING is set.
        VoteButtonType.HI5.updateButtonView(btnHighFive, currentElement, res, listenerConnector);

        ComponentUtil.setOnClickListener(ViewHolder.get(convertView, R.id.btnActivityComment),
                listenerConnector);

        TextView txtCommentCount =
                ViewHolder.get(convertView, R.id.txtActivityCommentCount);
        ComponentUtil.setText(txtCommentCount, currentElement, COMMENT_NO);

        // Set by flagDelete while a hide or delete request is in flight. The row stays disabled
        // with the removing label shown until the item is removed, or until the flag is cleared on
        // failure.
        boolean deleteProcessing = currentElement.getBoolean(DELETE_PROCESSING);

        convertView.setEnabled(!deleteProcessing);
        ComponentUtil.setVisibility(convertView, R.id.txtRemoving,
                deleteProcessing ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public void onVoteComplete(String claimId, VoteType voteType, MultiMap data) {
        // Events with any null argument are dropped without changing the list.
        if (claimId != null && voteType != null && data != null) {
            // Values pass straight through; setVoteCountAndState ignores a negative count or
            // negative points.
            int voteNo = data.getInt(VoteHandler.VOTE_NO);
            int points = data.getInt(VoteHandler.POINTS);
            boolean isRated = data.getBoolean(VoteHandler.RATED);

            setVoteCountAndState(claimId, voteType, voteNo, points, isRated);
        }
    }

    @Override
    public void onVoteFail(int position, VoteType type, Exception exception) {
    }

    @Override
    public void insertLatestComment(String latestComment, String claimId) {
        // Only the count rises by one, e.g. 3 becomes 4, and the comment text itself is not
        // stored. An id not in the list is ignored.
        MultiMap claim = getItemById(claimId);
        if (claim != null) {
            int newCommentCount = claim.getInt(COMMENT_NO) + 1;
            claim.putInt(COMMENT_NO, newCommentCount);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onContentHideStarted(String claimId) {
        // Started marks the row as removing, complete drops it from the list, and failed clears
        // the mark so the row is usable again.
        flagDelete(claimId, true);
    }

    @Override
    public void onContentHideComplete(String claimId) {
        deleteItemById(claimId);
    }

    @Override
    public void onContentHideFailed(String claimId) {
        flagDelete(claimId, false);
    }

    @Override
    public void onClaimDeleteStarted(String claimId) {
        // Claim deletion follows the same three steps as hiding above.
        flagDelete(claimId, true);
    }

    @Override
    public void onClaimDeleted(String claimId) {
        deleteItemById(claimId);
    }

    @Override
    public void onClaimDeleteFailed(String claimId) {
        flagDelete(claimId, false);
    }

    //------------------------------------------------------------------------------------------
    // Vote methods
    //------------------------------------------------------------------------------------------

    public void startVote(int index, VoteType voteType) {
        // Optimistic vote: the count and rated flag flip now and the button is disabled.
        // onVoteComplete later overwrites them with the server values, or undoVote reverses them.
        MultiMap claim = items.get(index);
        toggleVote(claim, voteType);
        hideVoteButton(claim, voteType);
    }

    public void toggleVote(int index, VoteType voteType) {
        MultiMap claim = items.get(index);
        toggleVote(claim, voteType);
    }

    public void toggleVote(MultiMap claim, VoteType voteType) {
        // Flips the rated flag and moves the count by one in the matching direction. For example,
        // rated with count 5 becomes unrated with 4, and unrated with 5 becomes rated with 6. Vote
        // types without a VoteButtonType leave the claim untouched, and no redraw is requested
        // here.
        VoteButtonType buttonEnum = VoteButtonType.from(voteType);
        if (buttonEnum != null) {
            String ratedStateFieldName = buttonEnum.getRatedStateParam();
            String countFieldName = buttonEnum.getCountParam();

            boolean isHighFived = claim.getBoolean(ratedStateFieldName);
            int voteCount = claim.getInt(countFieldName);

            voteCount = isHighFived ? voteCount - 1 : voteCount + 1;

            claim.putInt(countFieldName, voteCount);
            claim.putBoolean(ratedStateFieldName, !isHighFived);
        }
    }

    public void hideVoteButton(int index, VoteType voteType) {
        MultiMap claim = items.get(index);
        hideVoteButton(claim, voteType);
    }

    public void hideVoteButton(MultiMap claim, VoteType voteType) {
        VoteButtonType buttonEnum = VoteButtonType.from(voteType);
        if (buttonEnum != null) {
            // The button is not removed; the processing flag makes updateButtonView render it
            // disabled until the flag is cleared.
            claim.putBoolean(buttonEnum.getProcessingParam(), true);
            notifyDataSetChanged();
        }
    }

    public void undoVote(int index, VoteType voteType) {
        MultiMap claim = items.get(index);
        // Toggling again restores the count and flag changed by startVote, and removing the
        // processing flag re-enables the button. Without a prior startVote this would flip the
        // vote instead of restoring it.
        toggleVote(claim, voteType);

        VoteButtonType buttonEnum = VoteButtonType.from(voteType);
        if (buttonEnum != null) {
            claim.remove(buttonEnum.getProcessingParam());
            notifyDataSetChanged();
        }
    }

    public void setVoteCountAndState(String claimId, VoteType voteType, int voteCount, int points, boolean isVoteRated) {
        MultiMap claim = getItemById(claimId);
        if (claim != null) {
            VoteButtonType buttonEnum = VoteButtonType.from(voteType);
            if (buttonEnum != null) {
                // A negative count or points value leaves the stored value unchanged. For example,
                // voteCount -1 with points 20 updates only the points. The rated flag is always
                // written and the processing flag always cleared.
                if (voteCount >= 0) {
                    claim.putInt(buttonEnum.getCountParam(), voteCount);
                }

                if (points >= 0) {
                    claim.putInt(POINTS, points);
                }

                claim.putBoolean(buttonEnum.getRatedStateParam(), isVoteRated);
                claim.remove(buttonEnum.getProcessingParam());

                notifyDataSetChanged();
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // Event subscription
    //------------------------------------------------------------------------------------------

    public void subscribeToEvents() {
        // Until this runs, no vote, comment, hide or delete event reaches the adapter. It is
        // paired with unsubscribeFromEvents, which removes the same eight receivers.
        LocalEventBus localEventBus = LocalEventBus.getInstance(context.getApplicationContext());
        localEventBus.subscribe(VoteCompleteEvent.class, voteCompleteEventReceiver);
        localEventBus.subscribe(CommentCompleteEvent.class, commentListCompleteEventReceiver);
        localEventBus.subscribe(ContentHideStartedEvent.class, contentHideStartedEventReceiver);
        localEventBus.subscribe(ContentHideCompleteEvent.class, contentHideCompleteEventReceiver);
        localEventBus.subscribe(ContentHideFailedEvent.class, contentHideFailedEventReceiver);
        localEventBus.subscribe(ClaimDeleteStartedEvent.class, claimDeleteStartedEventReceiver);
        localEventBus.subscribe(ClaimDeleteCompleteEvent.class, claimDeleteCompleteEventReceiver);
        localEventBus.subscribe(ClaimDeleteFailedEvent.class, claimDeleteFailedEventReceiver);
    }

    public void unsubscribeFromEvents() {
        // Removes each receiver registered in subscribeToEvents; afterwards the list no longer
        // reacts to these events.
        LocalEventBus localEventBus = LocalEventBus.getInstance(context.getApplicationContext());
        localEventBus.unsubscribe(voteCompleteEventReceiver);
        localEventBus.unsubscribe(commentListCompleteEventReceiver);
        localEventBus.unsubscribe(contentHideStartedEventReceiver);
        localEventBus.unsubscribe(contentHideCompleteEventReceiver);
        localEventBus.unsubscribe(contentHideFailedEventReceiver);
        localEventBus.unsubscribe(claimDeleteStartedEventReceiver);
        localEventBus.unsubscribe(claimDeleteCompleteEventReceiver);
        localEventBus.unsubscribe(claimDeleteFailedEventReceiver);
    }

    //------------------------------------------------------------------------------------------
    // Button type enum
    //------------------------------------------------------------------------------------------

    private enum VoteButtonType {
        /**
         * Maps each social vote type to its item keys and to the icon, background and text colour
         * used when unrated and when rated. The enum reads the outer static keys when it is first
         * initialized, so they come from the static block.
         */
        HI5(VoteTypeManager.Social.HI5, HI5_NO, RATED_HI5, HI5_PROCESSING,
                R.drawable.btn_activity_like_csl, R.drawable.btn_default_bg, R.color.context_social,
                R.drawable.btn_activity_like_csl_selected, R.drawable.btn_default_bg, R.color.context_social),
        VOUCH(VoteTypeManager.Social.VOUCH, VOUCH_NO, RATED_VOUCH, VOUCH_PROCESSING,
                R.drawable.btn_activity_vouch_csl, R.drawable.btn_social_bg, R.color.context_social,
                R.drawable.btn_activity_vouch_selected, R.drawable.btn_social_bg_selected, R.color.default_text_alt),
        DOUBT(VoteTypeManager.Social.DOUBT, DOUBT_NO, RATED_DOUBT, DOUBT_PROCESSING,
                R.drawable.btn_activity_doubt_csl, R.drawable.btn_social_bg, R.color.context_social,
                R.drawable.btn_activity_doubt_selected, R.drawable.btn_social_bg_selected, R.color.default_text_alt);

        private VoteType voteType;
        private String countParam;
        private String ratedStateParam;
        private String processingParam;

        private int normalIconResId;
        private int normalBackgroundResId;
        private int normalTextColorResId;
        private int selectedIconResId;
        private int selectedBackgroundResId;
        private int selectedTextColorResId;

        VoteButtonType(VoteType voteType, String countParam, String ratedStateParam, String processingParam,
                       int normalIconResId, int normalBackgroundResId, int normalTextColorResId,
                       int selectedIconResId, int selectedBackgroundResId, int selectedTextColorResId) {
            this.voteType = voteType;
            this.countParam = countParam;
            this.ratedStateParam = ratedStateParam;
            this.processingParam = processingParam;

            this.normalIconResId = normalIconResId;
            this.normalBackgroundResId = normalBackgroundResId;
            this.normalTextColorResId = normalTextColorResId;
            this.selectedIconResId = selectedIconResId;
            this.selectedBackgroundResId = selectedBackgroundResId;
            this.selectedTextColorResId = selectedTextColorResId;
        }

        public VoteType getVoteType() {
            return this.voteType;
        }

        public String getCountParam() {
            return this.countParam;
        }

        public String getRatedStateParam() {
            return this.ratedStateParam;
        }

        public String getProcessingParam() {
            return this.processingParam;
        }

        public int getNormalIconResId() {
            return this.normalIconResId;
        }

        public int getNormalBackgroundResId() {
            return this.normalBackgroundResId;
        }

        public int getNormalTextColorResId() {
            return this.normalTextColorResId;
        }

        public int getSelectedIconResId() {
            return this.selectedIconResId;
        }

        public int getSelectedBackgroundResId() {
            return this.selectedBackgroundResId;
        }

        public int getSelectedTextColorResId() {
            return this.selectedTextColorResId;
        }

        public static VoteButtonType from(VoteType voteType) {
            // Only VoteTypeManager.Social values match, compared by identity. Null or any other
            // VoteType yields null, which the vote methods treat as nothing to do.
            if ((voteType != null) && (voteType instanceof VoteTypeManager.Social)) {
                VoteTypeManager.Social type = (VoteTypeManager.Social) voteType;
                for (VoteButtonType buttonEnum : values()) {
                    if (buttonEnum.getVoteType() == type) {
                        return buttonEnum;
                    }
                }
            }

            return null;
        }

        public void updateButtonView(Button button, MultiMap listItem, Resources res, View.OnClickListener onClickListener) {
            if (button != null) {
                // The count is shown as a plain number. For example, a rated VOUCH with count 7
                // shows "7" with the selected vouch icon, the selected social background and the
                // default_text_alt colour.
                button.setText(String.valueOf(listItem.getInt(countParam)));

                int iconResId;
                int backgroundResId;
                int textColorResId;

                if (listItem.getBoolean(ratedStateParam)) {
                    iconResId = selectedIconResId;
                    backgroundResId = selectedBackgroundResId;
                    textColorResId = selectedTextColorResId;
                } else {
                    iconResId = normalIconResId;
                    backgroundResId = normalBackgroundResId;
                    textColorResId = normalTextColorResId;
                }

                button.setBackgroundResource(backgroundResId);
                ComponentUtil.setCompoundDrawableRelativeWithIntrinsicBounds(button, iconResId, 0, 0, 0);
                button.setTextColor(res.getColorStateList(textColorResId));

                // Disabled while this vote type's processing flag is set, that is, from startVote
                // until the result arrives or undoVote runs.
                button.setEnabled(!listItem.getBoolean(processingParam));
                button.setOnClickListener(onClickListener);
            }
        }
    }
}
