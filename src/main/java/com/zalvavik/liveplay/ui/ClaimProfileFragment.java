/*
 * Shows one claim as the header above a comment list. The claim's fields arrive as a MultiMap
 * whose keys are read in order from a projection resource, and displayHeaderData passes them to
 * the user, challenge, points, image, text, hi5-button and response-summary views. Tapping hi5
 * updates headerData at once and disables the button before the vote is sent; onVoteComplete
 * writes the server's numbers back, and onVoteFail flips them again. Receivers live from
 * onActivityCreated to onDestroy, and a hide or delete of this claim closes the host activity.
 */
package com.zalvavik.liveplay.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.api.exception.APIException;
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
import com.zalvavik.liveplay.broadcast.receivers.CommentCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ContentHideCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ContentHideFailedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ContentHideStartedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.VoteCompleteEventReceiver;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.ClaimDeleteListener;
import com.zalvavik.liveplay.component.callback.CommentListener;
import com.zalvavik.liveplay.component.callback.ContentHideListener;
import com.zalvavik.liveplay.component.callback.VoteHandler;
import com.zalvavik.liveplay.component.callback.VoteListener;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ProjectionList;
import com.zalvavik.liveplay.component.type.ContentHideReason;
import com.zalvavik.liveplay.component.type.VoteType;
import com.zalvavik.liveplay.component.type.VoteTypeManager;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.dialog.ConfirmDialogFragment;
import com.zalvavik.liveplay.ui.util.ListClaimUtil;
import com.zalvavik.liveplay.util.ComponentUtil;
import com.zalvavik.liveplay.util.DisplayUtil;
import com.zalvavik.liveplay.util.ReportUtil;
import com.zalvavik.liveplay.util.ShareUtil;
import com.zalvavik.liveplay.util.TextUtil;

/**
 * The listener interfaces let the event receivers and the confirmation dialog call back into this
 * fragment. headerData, parent and the comment list come from the superclass.
 */
public class ClaimProfileFragment extends HeaderListCommentFragment
        implements VoteListener, CommentListener, ContentHideListener, ClaimDeleteListener,
        ConfirmDialogFragment.ConfirmDialogListener {
    /**
     * These keys mark a vote in flight inside headerData. They are kept apart from the
     * projection-derived keys below and are only set and removed by the vote methods.
     */
    public static final String HI5_PROCESSING = "hi5Processing";
    public static final String VOUCH_PROCESSING = "vouchrocessing";
    public static final String DOUBT_PROCESSING = "doubtrocessing";

    /**
     * These field names are filled in by the static block from the claim-profile projection. They
     * are the keys read from headerData and from its nested CHALLENGE map.
     */
    public static final String CHALLENGE;
    public static final String CHALLENGE_ID;
    public static final String LOCATION_ONLY;
    public static final String PHOTO_ONLY;
    public static final String CHALLENGE_TITLE;
    public static final String IMG_SML;
    public static final String IMG_MED;
    public static final String IMG_LRG;
    public static final String IMG_TYPE;
    public static final String CLAIM_TYPE;
    public static final String COMMENT_NO;
    public static final String CREATED_AT;
    public static final String ID;
    public static final String HI5_NO;
    public static final String VOUCH_NO;
    public static final String DOUBT_NO;
    public static final String CLAIM_TEXT;
    public static final String POINTS;
    public static final String RATED_HI5;
    public static final String RATED_VOUCH;
    public static final String RATED_DOUBT;
    public static final String USER_ID;
    public static final String USER_NAME;
    public static final String USER_PHOTO_LRG;
    public static final String USER_PHOTO_SML;
    /**
     * Bundle key under which newInstance stores the MultiMap that getHeaderListInitialData reads
     * back.
     */
    public static final String INITIAL_DATA = "claimProfile.initialData";
    static {
        // Each getNext call takes the following name from the projection array, so the assignment
        // order here must follow the entry order in that resource. Swapping two lines silently
        // swaps which field each key reads.
        ProjectionList claimFields = new ProjectionList(R.array.projection_get_claim_profile);
        CHALLENGE = claimFields.getNext();
        CHALLENGE_ID = claimFields.getNext();
        LOCATION_ONLY = claimFields.getNext();
        PHOTO_ONLY = claimFields.getNext();
        CHALLENGE_TITLE = claimFields.getNext();
        IMG_SML = claimFields.getNext();
        IMG_MED = claimFields.getNext();
        IMG_LRG = claimFields.getNext();
        IMG_TYPE = claimFields.getNext();
        CLAIM_TYPE = claimFields.getNext();
        COMMENT_NO = claimFields.getNext();
        CREATED_AT = claimFields.getNext();
        ID = claimFields.getNext();
        HI5_NO = claimFields.getNext();
        VOUCH_NO = claimFields.getNext();
        DOUBT_NO = claimFields.getNext();
        CLAIM_TEXT = claimFields.getNext();
        POINTS = claimFields.getNext();
        RATED_HI5 = claimFields.getNext();
        RATED_VOUCH = claimFields.getNext();
        RATED_DOUBT = claimFields.getNext();
        USER_ID = claimFields.getNext();
        USER_NAME = claimFields.getNext();
        USER_PHOTO_LRG = claimFields.getNext();
        USER_PHOTO_SML = claimFields.getNext();
    }

    /**
     * The initial data is serialized into the arguments bundle so it is still there when the
     * fragment is re-created.
     */
    public static ClaimProfileFragment newInstance(MultiMap initialData) {
        ClaimProfileFragment fragment = new ClaimProfileFragment();

        Bundle args = new Bundle(1);
        args.putSerializable(INITIAL_DATA, initialData);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Set only when the host is a ClaimProfileActivity. While it is null, getObjectId has no
     * fallback and hide or delete events cannot close the screen.
     */
    private ClaimProfileActivity profileParent;
    /**
     * Created for each menu in onCreateOptionsMenu. Until then it is null, and updateShareIntent
     * does nothing.
     */
    private ShareActionProvider mShareActionProvider;
    /**
     * Cached claim ID, filled lazily by getObjectId from profileParent.
     */
    private String objectId;
    /**
     * Each receiver handles one event class on the local event bus. All of them are created in
     * onActivityCreated and dropped in onDestroy.
     */
    private VoteCompleteEventReceiver voteCompleteEventReceiver;
    private CommentCompleteEventReceiver commentCompleteEventReceiver;
    private ContentHideStartedEventReceiver contentHideStartedEventReceiver;
    private ContentHideCompleteEventReceiver contentHideCompleteEventReceiver;
    private ContentHideFailedEventReceiver contentHideFailedEventReceiver;
    private ClaimDeleteStartedEventReceiver claimDeleteStartedEventReceiver;
    private ClaimDeleteCompleteEventReceiver claimDeleteCompleteEventReceiver;
    private ClaimDeleteFailedEventReceiver claimDeleteFailedEventReceiver;

    public ClaimProfileFragment() {}

    @Override
    public void onAttach(Activity activity) {
        // The cast reads parent only after super.onAttach has returned. Any other host type leaves
        // profileParent null.
        super.onAttach(activity);

        if (parent instanceof ClaimProfileActivity) {
            profileParent = (ClaimProfileActivity) parent;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create event receivers
        voteCompleteEventReceiver = new VoteCompleteEventReceiver(this);
        // getObjectId() is read once here, so the comment receiver is bound to the ID known at
        // this point. onAttach has already run, so the profileParent fallback is available.
        commentCompleteEventReceiver = new CommentCompleteEventReceiver(this, getObjectType(), getObjectId());
        // Hide events are narrowed to the CLAIM object type here. The check against this claim's
        // ID happens in the listener methods below.
        contentHideStartedEventReceiver = new ContentHideStartedEventReceiver(this, APIConnector
                .ObjectType.CLAIM);
        contentHideCompleteEventReceiver = new ContentHideCompleteEventReceiver(this, APIConnector
                .ObjectType.CLAIM);
        contentHideFailedEventReceiver = new ContentHideFailedEventReceiver(this, APIConnector
                .ObjectType.CLAIM);
        claimDeleteStartedEventReceiver = new ClaimDeleteStartedEventReceiver(this);
        claimDeleteCompleteEventReceiver = new ClaimDeleteCompleteEventReceiver(this);
        claimDeleteFailedEventReceiver = new ClaimDeleteFailedEventReceiver(this);

        // Subscribing last means every receiver field is already set when the bus can deliver to
        // it. unsubscribeFromEvents undoes these same eight subscriptions.
        subscribeToEvents();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater); // Let super setup the default menu first
        // Adds this fragment's menu items, including the share item looked up below and the
        // owner-only group toggled in onPrepareOptionsMenu.
        inflater.inflate(R.menu.menu_activity, menu);

        // Get the ShareActionProvider of the share item
        MenuItem item = menu.findItem(R.id.popup_option_activity_share);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(
                item);
        // A new provider comes with each menu (made again after every invalidate, and maybe only
        // after the claim has loaded), so it takes the claim's intent here.
        updateShareIntent(headerData);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The owner-only group shows only after the header has loaded and its USER_ID matches the
        // signed-in user. displayHeaderData invalidates the menu so this runs again after loading.
        menu.setGroupVisible(R.id.mnuGrp_menu_activity_player,
                headerData != null && AppSession.curUserId().equals(headerData.getString(USER_ID)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        // activityId stays null until the header loads. The report and delete paths check
        // headerData themselves before using it.
        String activityId = (headerData != null ? headerData.getString(ID) : null);
        String playerId = AppSession.curUserId();
        boolean curUserActivity =
                (headerData != null && playerId.equals(headerData.getString(USER_ID)));

        switch (id) {
            // The ShareActionProvider acts on the intent it was given, so this selection needs no
            // work here but still counts as handled.
            case R.id.popup_option_activity_share:
                break;
            case R.id.popup_option_activity_dislike:
                // Hides the claim with the DISLIKE reason, using the application context rather
                // than the activity.
                ListClaimUtil.hideClaim(activityId, ContentHideReason.DISLIKE,
                        parent.getApplicationContext());
                break;
            case R.id.popup_option_activity_report:
                if (headerData != null) {
                    Resources res = getResources();
                    // When the challenge map is absent, the report carries neither a parent type
                    // nor a parent ID, rather than half of the pair.
                    MultiMap challengeMap = headerData.getMap(CHALLENGE);
                    boolean challengeDataAvailable = (challengeMap != null);

                    startActivity(ReportUtil.wrapChooser(
                            ReportUtil.createContentReportIntent(res, ReportUtil.ContentType.CLAIM, activityId,
                                    headerData.getString(CLAIM_TEXT),
                                    headerData.getString(IMG_LRG),
                                    (challengeDataAvailable ? ReportUtil.ParentType.CHALLENGE : null),
                                    (challengeDataAvailable ? challengeMap.getString(CHALLENGE_ID) : null)),
                            res));
                }
                break;
            case R.id.popup_option_activity_delete:
                // setTargetFragment routes the answer to dialogConfirm, carrying
                // R.id.dialog_default as the dialog ID. The request code 1 is not read in this
                // class.
                ConfirmDialogFragment dialogFragment =
                        ConfirmDialogFragment.newInstance(getString(R.string.txt_claims_dialog_confirm_delete_activity),
                                R.id.dialog_default);
                dialogFragment.setTargetFragment(this, 1);
                parent.showDialog(dialogFragment);
                break;
            default:
                // Items not listed here go to the superclass, and its answer becomes the return
                // value.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with subscribeToEvents in onActivityCreated, so the bus drops its references to
        // these receivers.
        unsubscribeFromEvents();
    }

    @Override
    public void displayHeaderData(MultiMap data) {
        // A null map leaves every view as it was.
        if (data != null) {
            // User info
            updateChallengerUserInfo(data);

            // Challenge info
            updateChallengeInfo(data.getMap(CHALLENGE));

            // Points
            updatePoints(data.getInt(POINTS));

            // Image
            updateImage(data.getString(IMG_LRG, true));

            // Text
            updateText(data.getString(CLAIM_TEXT));

            // Response Buttons
            updateResponseButtons(VoteTypeManager.Social.HI5, data);
            // All three types are passed, but updateResponseButtons finds a view only for HI5. The
            // VOUCH and DOUBT calls therefore change nothing on screen.
            updateResponseButtons(VoteTypeManager.Social.VOUCH, data);
            updateResponseButtons(VoteTypeManager.Social.DOUBT, data);

            // Response Description
            updateResponseDescription(data);

            updateShareIntent(data);

            // Makes the menu callbacks run again, so the owner-only group reflects the loaded
            // USER_ID.
            ActivityCompat.invalidateOptionsMenu(parent);
        }
    }

    public void updateChallengerUserInfo(MultiMap data) {
        // Each update method returns early when there is no view, for example after the view has
        // been destroyed.
        View rootView = getView();
        if (rootView != null) {
            ImageView imgUserProfile = (ImageView) rootView.findViewById(R.id.imgActivityUserPhoto);
            if (imgUserProfile != null) {
                // The placeholder is set first so an earlier photo does not stay when the new URL
                // is empty or still loading.
                imgUserProfile.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_user_avatar));
                String userPhoto = data.getString(USER_PHOTO_SML);
                if (!TextUtils.isEmpty(userPhoto)) {
                    DisplayUtil.bindUrlImage(imgUserProfile, userPhoto, R.drawable.placeholder_user_avatar);
                }
                // The photo and the name/date block both lead to onClick, which opens the user's
                // profile.
                ComponentUtil.setOnClickListener(imgUserProfile, this);
            }

            ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtActivityUserName),
                    data, USER_NAME);
            ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtActivityDateTime),
                    data, CREATED_AT);

            ComponentUtil.setOnClickListener(rootView.findViewById(R.id.ltActivityUserDateTime), this);
        }
    }

    public void updateChallengeInfo(MultiMap challenge) {
        View rootView = getView();
        if (rootView != null) {
            // A missing challenge map still fills the format string, with an empty title.
            ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtActivityChallengeTitle),
                    getString(R.string.txt_claims_activity,
                    (challenge != null ? challenge.getString(CHALLENGE_TITLE, true) : "")));
            ComponentUtil.setOnClickListener(rootView, R.id.txtActivityChallengeTitle, this);
        }
    }

    public void updatePoints(int points) {
        View rootView = getView();
        if (rootView != null) {
            // Example: 15 points shows as "+15".
            ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtActivityPoints),
                    "+" + points);
        }
    }

    public void updateImage(String imgUrl) {
        View rootView = getView();
        if (rootView != null) {
            ImageView imgPhoto = (ImageView) rootView.findViewById(R.id.imgActivityPhoto);
            if (imgPhoto != null) {
                // A null or empty URL hides the image view rather than showing the loading
                // placeholder.
                if (!TextUtils.isEmpty(imgUrl)) {
                    DisplayUtil.bindUrlImage(imgPhoto, imgUrl, R.drawable.placeholder_image_loading);
                    imgPhoto.setVisibility(View.VISIBLE);
                } else {
                    imgPhoto.setVisibility(View.GONE);
                }
            }
        }
    }

    public void updateText(String text) {
        View rootView = getView();
        if (rootView != null) {
            TextView txtActivityText = (TextView) rootView.findViewById(R.id.txtActivityText);
            if (txtActivityText != null) {
                // Only null hides the text. An empty string keeps the view visible but blank.
                if (text != null) {
                    txtActivityText.setText(text);
                    TextUtil.setLinkableText(txtActivityText, text);
                    txtActivityText.setVisibility(View.VISIBLE);
                } else {
                    txtActivityText.setVisibility(View.GONE);
                }
            }
        }
    }

    public void updateResponseButtons(VoteType type, MultiMap data) {
        View rootView = getView();
        if (rootView != null) {
            // from returns null for non-Social vote types, and then the buttons are left
            // untouched.
            VoteButtonType buttonType = VoteButtonType.from(type);
            if (buttonType != null) {
                Button btn;
                switch (buttonType) {
                    case HI5:
                        // Only the hi5 button is looked up. The other two cases pass a null
                        // button, which updateButtonView ignores.
                        btn = (Button) rootView.findViewById(R.id.btnActivityHighFive);
                        break;
                    case VOUCH:
                        btn = null;
                        break;
                    case DOUBT:
                        btn = null;
                        break;
                    default:
                        return;
                }
                buttonType.updateButtonView(btn, data, getResources(), this);
            }
        }
    }

    public void updateResponseDescription(MultiMap data) {
        View rootView = getView();
        if (rootView != null) {
            // Only the hi5 count is read. The vouch and doubt slots are fixed at zero, so the loop
            // adds at most one vote phrase.
            int[] counts = {data.getInt(HI5_NO), 0, 0};
            int[] verbResIds = {
                    R.plurals.txt_claim_response_verb_hi5,
                    R.plurals.txt_claim_response_verb_vouch,
                    R.plurals.txt_claim_response_verb_doubt
            };

            StringBuilder responseDescBld = new StringBuilder();
            int count;
            // countDispSubject stays true until a phrase is written. The first phrase uses the
            // full subject plural; any later one uses the abbreviated form after a comma.
            boolean countDispSubject = true;
            for (int i = 0; i < counts.length; i++) {
                count = counts[i];
                // Zero or negative counts add no phrase.
                if (count > 0) {
                    int subjectResId = countDispSubject
                            ? R.plurals.txt_claim_response_subject
                            : R.plurals.txt_claim_response_subject_abbreviated;
                    if (!countDispSubject) {
                        responseDescBld.append(", ");
                    }
                    countDispSubject = false;
                    responseDescBld.append(getQuantityString(subjectResId, count, count))
                            .append(' ').append(getQuantityString(verbResIds[i], count, count));
                }
            }

            // The object string closes the vote sentence only when some vote phrase was written.
            if (!countDispSubject) {
                responseDescBld.append(' ').append(getString(R.string.txt_claim_response_object));
            }

            // Example: 3 hi5s and 2 comments give subject(3) + ' ' + verb(3) + ' ' + object + ' '
            // + comments(2). With no hi5s, the comments phrase stands alone with no leading space.
            count = data.getInt(COMMENT_NO);
            if (count > 0) {
                if (!countDispSubject) {
                    responseDescBld.append(' ');
                }
                responseDescBld.append(getQuantityString(R.plurals.txt_claim_response_comments,
                        count, count));
            }

            String responseDescription = responseDescBld.toString();
            boolean emptyDesc = TextUtils.isEmpty(responseDescription);
            TextView txtResponseDesc =
                    (TextView) rootView.findViewById(R.id.txtActivityResponseDescription);
            // An empty result, meaning no votes and no comments, hides the view.
            ComponentUtil.setVisibility(txtResponseDesc, emptyDesc ? View.GONE : View.VISIBLE);
            ComponentUtil.setText(txtResponseDesc, responseDescription);
        }
    }

    public void updateShareIntent(MultiMap data) {
        // When you want to share set the share intent.
        if (mShareActionProvider != null) {
            // Does nothing until onCreateOptionsMenu has created the provider, which then calls
            // this itself. displayHeaderData calls this on every refresh.
            mShareActionProvider.setShareIntent(ShareUtil.createShareIntent(
                    (data != null ? data.getString(CLAIM_TEXT) : null),
                    URLHandlerActivity.WebLinkType.CLAIM_PROFILE,
                    getObjectId()));
        }
    }

    @Override
    public String[] getHeaderDataProjectionArray() {
        // This is the same resource the static block reads, so the keys requested here line up
        // with the constants.
        return getStringArray(R.array.projection_get_claim_profile);
    }

    @Override
    public int getHeaderLayoutId() {
        return R.layout.listheader_claim_profile;
    }

    @Override
    public int getHeaderLayoutElementId() {
        return R.id.ltActivityProfile;
    }

    @Override
    public MultiMap getHeaderListInitialData() {
        Bundle args = getArguments();
        return (args == null ? null :
                MultiMap.getMultiMapFromSerializable(args.getSerializable(INITIAL_DATA)));
    }

    @Override
    public boolean getData() {
        // The claim itself is requested only when the superclass reports success, and that success
        // value is returned unchanged.
        boolean success = super.getData();
        if (success) {
            headerApi.getClaim(getObjectId());
        }
        return success;
    }

    @Override
    protected APIConnector.ObjectType getObjectType() {
        return APIConnector.ObjectType.CLAIM;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        boolean voteAction = false;
        VoteType voteType = null;

        switch (id) {
            case R.id.imgActivityUserPhoto:
            case R.id.ltActivityUserDateTime:
                // These taps navigate only after the header has loaded. An empty USER_ID does
                // nothing.
                if (headerData != null) {
                    String userId = headerData.getString(USER_ID);
                    if (!TextUtils.isEmpty(userId)) {
                        gotoActivity(UserProfileActivity.class,
                                UserProfileActivity.generateParameterBundle(userId));
                    }
                }
                break;
            case R.id.txtActivityChallengeTitle:
                if (headerData != null) {
                    MultiMap challenge = headerData.getMap(CHALLENGE);
                    if (challenge != null) {
                        String challengeId = challenge.getString(CHALLENGE_ID);
                        String challengeTitle = challenge.getString(CHALLENGE_TITLE);
                        // Navigation needs a challenge ID. The title is passed along as read and
                        // may be null.
                        if (!TextUtils.isEmpty(challengeId)) {
                            gotoActivity(ChallengeProfileActivity.class,
                                    ChallengeProfileActivity.generateParameterBundle(challengeId,
                                            challengeTitle, null));
                        }
                    }
                }
                break;
            case R.id.btnActivityHighFive:
                // Only the hi5 button starts a vote. Every other unlisted ID goes to
                // super.onClick.
                voteAction = true;
                voteType = VoteTypeManager.Social.HI5;
                break;
            default:
                super.onClick(view);
                break;
        }

        // If this is an activity that was rated.
        String objectId = getObjectId();
        // A null ID means onObjectIdNull has already reported the error, so no vote is sent.
        if (voteAction && objectId != null) {
            // The analytics start event and the update to headerData both happen before the
            // request, and onVoteFail undoes the update. The -1 passed to VoteHandler is the
            // position that onVoteFail receives but does not use.
            voteType.sendAnalyticsStartEvent();
            // Visually represent the vote, but mark it as inactive, while executing the vote
            startVote(voteType);

            // Execute the vote
            new API(new VoteHandler(this, objectId, voteType, -1,
                    parent.getApplicationContext()),
                    getStringArray(R.array.projection_vote))
                    .doVote(objectId, voteType);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    public void subscribeToEvents() {
        // Subscribe and unsubscribe both look up the bus through the application context.
        LocalEventBus localEventBus = LocalEventBus.getInstance(parent.getApplicationContext());
        localEventBus.subscribe(VoteCompleteEvent.class, voteCompleteEventReceiver);
        localEventBus.subscribe(CommentCompleteEvent.class, commentCompleteEventReceiver);
        localEventBus.subscribe(ContentHideStartedEvent.class, contentHideStartedEventReceiver);
        localEventBus.subscribe(ContentHideCompleteEvent.class, contentHideCompleteEventReceiver);
        localEventBus.subscribe(ContentHideFailedEvent.class, contentHideFailedEventReceiver);
        localEventBus.subscribe(ClaimDeleteStartedEvent.class, claimDeleteStartedEventReceiver);
        localEventBus.subscribe(ClaimDeleteCompleteEvent.class, claimDeleteCompleteEventReceiver);
        localEventBus.subscribe(ClaimDeleteFailedEvent.class, claimDeleteFailedEventReceiver);
    }

    public void unsubscribeFromEvents() {
        LocalEventBus localEventBus = LocalEventBus.getInstance(parent.getApplicationContext());
        // Removal goes by receiver, not by event class.
        localEventBus.unsubscribe(voteCompleteEventReceiver);
        localEventBus.unsubscribe(commentCompleteEventReceiver);
        localEventBus.unsubscribe(contentHideStartedEventReceiver);
        localEventBus.unsubscribe(contentHideCompleteEventReceiver);
        localEventBus.unsubscribe(contentHideFailedEventReceiver);
        localEventBus.unsubscribe(claimDeleteStartedEventReceiver);
        localEventBus.unsubscribe(claimDeleteCompleteEventReceiver);
        localEventBus.unsubscribe(claimDeleteFailedEventReceiver);
    }

    /**
     * Vote Listener
     */
    @Override
    public void onVoteComplete(String objectId, VoteType type, MultiMap resultMap) {
        // A call with any null argument is ignored.
        if (objectId != null && type != null && resultMap != null) {
            // Is this a vote for this header? Before the header has loaded there is nothing to
            // update: it loads with the vote.
            if (headerData != null && objectId.equals(headerData.getString(ID))) {
                // The server's values replace the ones written by startVote. A negative count or
                // points value leaves that field as it is, as handled in setVoteCountAndState.
                int newVotes = resultMap.getInt(VoteHandler.VOTE_NO);
                int newPoints = resultMap.getInt(VoteHandler.POINTS);
                boolean ratedState = resultMap.getBoolean(VoteHandler.RATED);

                setVoteCountAndState(type, newVotes, newPoints, ratedState);
            }
        }
    }

    @Override
    public void onVoteFail(int position, VoteType type, Exception e) {
        // Flipping again restores the state from before startVote, for example count 4 back to 5
        // and rated back to true. The processing flag is then cleared.
        undoVote(type);

        if (e != null) {
            // With a null exception the vote is undone without any report.
            App.resolveException(GTException.wrapException(e));
        }
    }

    // Mark the current header data for this claim so that it visually reflects a vote has been cast.
    public void startVote(VoteType type) {
        // The toggle comes first, so the redraw in hideVoteButton already shows the new count and
        // state.
        toggleVote(type);
        hideVoteButton(type);
    }

    // Toggle the header data to reflect the updated vote action.
    public void toggleVote(VoteType type) {
        VoteButtonType buttonType = VoteButtonType.from(type);
        if (buttonType != null) {
            String ratedStateParam = buttonType.getRatedStateParam();
            String countParam = buttonType.getCountParam();
            // Example: rated=true with count 5 becomes rated=false with count 4, and rated=false
            // with count 5 becomes rated=true with count 6. headerData must be non-null when this
            // runs.
            boolean votedUp = headerData.getBoolean(ratedStateParam);
            int oldVotes = headerData.getInt(countParam);
            int newVotes = oldVotes + (votedUp ? -1 : 1);
            headerData.putInt(countParam, newVotes);
            headerData.putBoolean(ratedStateParam, !votedUp);
        }
    }

    // Disable the vote button while the vote is being processed.
    public void hideVoteButton(VoteType type) {
        VoteButtonType buttonType = VoteButtonType.from(type);
        if (buttonType != null) {
            // The processing flag keeps the button disabled in updateButtonView until undoVote or
            // setVoteCountAndState removes the key.
            headerData.putBoolean(buttonType.getProcessingParam(), true);
            updateResponseButtons(type, headerData);
        }
    }

    // Undo the current vote operation and enable the affected button again.
    public void undoVote(VoteType type) {
        // toggleVote is its own inverse, so calling it again restores the pre-vote count and
        // state.
        toggleVote(type);
        VoteButtonType buttonType = VoteButtonType.from(type);
        if (buttonType != null) {
            headerData.remove(buttonType.getProcessingParam());
            updateResponseButtons(type, headerData);
        }
    }

    // Set the new vote count and vote state
    public void setVoteCountAndState(VoteType type, int newVotes, int newPoints, boolean ratedState) {
        VoteButtonType buttonType = VoteButtonType.from(type);
        if (buttonType != null) {
            // Negative values are skipped, keeping whatever the earlier toggle wrote.
            if (newVotes >= 0) {
                headerData.putInt(buttonType.getCountParam(), newVotes);
            }
            headerData.putBoolean(buttonType.getRatedStateParam(), ratedState);
            // Removing the processing flag re-enables the button on the redraw below.
            headerData.remove(buttonType.getProcessingParam());
            updateResponseButtons(type, headerData);
            // The description is rebuilt as well because it shows the hi5 count.
            updateResponseDescription(headerData);

            if (newPoints >= 0) {
                headerData.putInt(POINTS, newPoints);
                updatePoints(newPoints);
            }
        }
    }

    @Override
    public void insertLatestComment(String latestComment) {
        if (headerData != null) {
            // Only the count changes; the comment text is not used here. Example: 4 becomes 5, and
            // the description is rebuilt.
            int newCommentCount = headerData.getInt(COMMENT_NO) + 1;
            headerData.putInt(COMMENT_NO, newCommentCount);
            updateResponseDescription(headerData);
        }
    }

    /**
     * Compares against the loaded header's ID when there is one, and otherwise against
     * getObjectId, which reports an error if it finds none. A match closes the host, but only when
     * the host is a ClaimProfileActivity.
     */
    @Override
    public void onContentHideStarted(String objectId) {
        // Is this the claim shown in this header?
        if (objectId != null &&
            (headerData == null || objectId.equals(headerData.getString(ID))) &&
            (headerData != null || objectId.equals(getObjectId())) &&
            profileParent != null) {
            profileParent.finish();
        }
    }

    /**
     * Uses the same ID match and closing rule as onContentHideStarted.
     */
    @Override
    public void onContentHideComplete(String objectId) {
        // Is this the claim shown in this header?
        if (objectId != null &&
            (headerData == null || objectId.equals(headerData.getString(ID))) &&
            (headerData != null || objectId.equals(getObjectId())) &&
            profileParent != null) {
            profileParent.finish();
        }
    }

    @Override
    public void onContentHideFailed(String objectId) {
        // Nothing to do
    }

    /**
     * Uses the same match as the hide handlers, so the screen closes as soon as the delete starts.
     */
    @Override
    public void onClaimDeleteStarted(String claimId) {
        // Is this the claim shown in this header?
        if (claimId != null &&
            (headerData == null || claimId.equals(headerData.getString(ID))) &&
            (headerData != null || claimId.equals(getObjectId())) &&
            profileParent != null) {
            profileParent.finish();
        }
    }

    /**
     * Uses the same match as onClaimDeleteStarted. If the screen was already closed at the start
     * of the delete, the finish call here repeats that step.
     */
    @Override
    public void onClaimDeleted(String claimId) {
        // Is this the claim shown in this header?
        if (claimId != null &&
            (headerData == null || claimId.equals(headerData.getString(ID))) &&
            (headerData != null || claimId.equals(getObjectId())) &&
            profileParent != null) {
            profileParent.finish();
        }
    }

    @Override
    public void onClaimDeleteFailed(String claimId) {
        // Nothing to do
    }

    @Override
    public void dialogConfirm(int dialogId) {
        // Only R.id.dialog_default, the ID used by the delete menu item, triggers the delete.
        // Ownership is worked out again from the loaded header.
        switch (dialogId) {
            case R.id.dialog_default:
                if (headerData != null) {
                    String activityId = headerData.getString(ID);
                    boolean ownedByplayer = AppSession.curUserId().equals(headerData.getString(USER_ID));
                    ListClaimUtil.deleteClaim(activityId, parent.getApplicationContext(), ownedByplayer);
                }
                break;
            default: /* Ignore */
                break;
        }

    }

    /**
     * The ID comes from the host once and is then cached. While it is still null, every call
     * reports an error through onObjectIdNull and returns null, so callers must handle null.
     */
    @Override
    public String getObjectId() {
        if (objectId == null && profileParent != null) {
            objectId = profileParent.getObjectId();
        }

        if (objectId == null) {
            onObjectIdNull();
        }

        return objectId;
    }

    public void onObjectIdNull() {
        // The error goes through handleException; nothing is thrown to the caller.
        handleException(new APIException(getClass() + ": Claim ID not supplied"));
    }

    /**
     * Ties each social vote type to its count, rated and processing keys in headerData. It also
     * holds the icon, background and text-colour resources for the unrated and rated looks.
     */
    private enum VoteButtonType {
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

        private VoteButtonType(VoteType voteType, String countParam,
                               String ratedStateParam, String processingParam,
                               int normalIconResId, int normalBackgroundResId,
                               int normalTextColorResId,
                               int selectedIconResId, int selectedBackgroundResId,
                               int selectedTextColorResId) {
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
            return voteType;
        }

        public String getCountParam() {
            return countParam;
        }

        public String getRatedStateParam() {
            return ratedStateParam;
        }

        public String getProcessingParam() {
            return processingParam;
        }

        public int getNormalIconResId() {
            return normalIconResId;
        }

        public int getNormalBackgroundResId() {
            return normalBackgroundResId;
        }

        public int getNormalTextColorResId() {
            return normalTextColorResId;
        }

        public int getSelectedIconResId() {
            return selectedIconResId;
        }

        public int getSelectedBackgroundResId() {
            return selectedBackgroundResId;
        }

        public int getSelectedTextColorResId() {
            return selectedTextColorResId;
        }

        /**
         * Returns null for null, for non-Social types and for a Social value with no entry here.
         * Matching is by identity over the three constants.
         */
        public static VoteButtonType from(VoteType type) {
            VoteButtonType result = null;
            if (type != null) {
                if (type instanceof VoteTypeManager.Social) {
                    VoteTypeManager.Social socialType = (VoteTypeManager.Social) type;
                    for (VoteButtonType candidate : values()) {
                        if (candidate.getVoteType() == socialType) {
                            result = candidate;
                            break;
                        }
                    }
                }
            }
            return result;
        }

        public void updateButtonView(Button btn, MultiMap item, Resources res, View.OnClickListener listener) {
            if (btn != null) {
                // The button shows the count as plain text. The selected resource set is used when
                // the rated flag is true, and the button is disabled while the processing flag is
                // set.
                int count = item.getInt(countParam);
                btn.setText(String.valueOf(count));
                int iconResId, backgroundResId, txtColorResId;
                if (item.getBoolean(ratedStateParam)) {
                    iconResId = selectedIconResId;
                    backgroundResId = selectedBackgroundResId;
                    txtColorResId = selectedTextColorResId;
                } else {
                    iconResId = normalIconResId;
                    backgroundResId = normalBackgroundResId;
                    txtColorResId = normalTextColorResId;
                }
                btn.setBackgroundResource(backgroundResId);
                ComponentUtil.setCompoundDrawableRelativeWithIntrinsicBounds(btn,
                        iconResId, 0, 0, 0);
                // A colour state list lets the text colour follow the button's states.
                btn.setTextColor(res.getColorStateList(txtColorResId));
                btn.setEnabled(!item.getBoolean(processingParam));
                // The listener is set again on every redraw, and taps land in the fragment's
                // onClick.
                btn.setOnClickListener(listener);
            }
        }
    }
}
