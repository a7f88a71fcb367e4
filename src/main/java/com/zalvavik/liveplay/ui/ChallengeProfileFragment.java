/*
 * Shows one challenge's profile screen and keeps it in step with accept, completion, vote and
 * comment events. displayData takes the challenge MultiMap and hands it to update methods that
 * each redraw one part of the layout; later events edit that same map in place and redraw only the
 * parts they touch. Keys for the map are read by position from the challenge profile projection
 * array, the vote keys in a static block and the rest in onActivityCreated, so both must keep the
 * array's order. Scroll callbacks drive a parallax header, a fading overlay and a footer of
 * response buttons, and are attached only once the toolbar and title have been measured.
 */
package com.zalvavik.liveplay.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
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
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptFailedEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptStartedEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeCompletionFailedEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeCompletionStartedEvent;
import com.zalvavik.liveplay.broadcast.events.CommentCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.VoteCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptFailedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptStartedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeCompletionFailedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeCompletionStartedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.CommentCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.VoteCompleteEventReceiver;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptHandler;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptListener;
import com.zalvavik.liveplay.component.callback.ChallengeCompleteListener;
import com.zalvavik.liveplay.component.callback.CommentListener;
import com.zalvavik.liveplay.component.callback.VoteHandler;
import com.zalvavik.liveplay.component.callback.VoteListener;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ProjectionList;
import com.zalvavik.liveplay.component.type.VoteType;
import com.zalvavik.liveplay.component.type.VoteTypeManager;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.gtbase.GTDataFragment;
import com.zalvavik.liveplay.gtbase.GTDetailActivity;
import com.zalvavik.liveplay.gtbase.GTListActivity;
import com.zalvavik.liveplay.gtbase.GTToolbarDetailActivity;
import com.zalvavik.liveplay.ui.exception.UIException;
import com.zalvavik.liveplay.util.ComponentUtil;
import com.zalvavik.liveplay.util.DisplayUtil;
import com.zalvavik.liveplay.util.ReportUtil;
import com.zalvavik.liveplay.util.ShareUtil;
import com.zalvavik.liveplay.util.TextUtil;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;

import java.util.List;

/**
 * A {@link android.support.v4.app.Fragment} that represents a Challenge.
 * <p/>
 * The layout must contain the toolbar, overlay and scroll views; if one is missing,
 * the parent activity is finished.
 *
 * @property parent the parent activity
 * @property toolbarParent parent cast as a {@link GTToolbarDetailActivity}
 * @property challengeParent parent cast as a {@link ChallengeProfileActivity}
 * @see #onViewCreated(android.view.View, android.os.Bundle)
 */
public class ChallengeProfileFragment extends GTDataFragment
    implements ObservableScrollViewCallbacks, VoteListener, ChallengeAcceptListener, ChallengeCompleteListener,
    CommentListener {

    /**
     * Keys for in-flight accept and completion state in the data map. They are not part of the
     * projection; the started events set them and the complete or failed events remove them, and
     * updateChallengeState reads them to pick the self button's label.
     */
    public static final String ACCEPT_PROCESSING = "acceptProcessing";
    public static final String CHALLENGE_PROCESSING = "challengeProcessing";
    /**
     * Bundle key for the scroll offset that onSaveInstanceState stores and setupView reads back
     * when it restores the scroll position.
     */
    private static final String SCROLL_Y = "challengeProfile.scrollY";
    /**
     * Per-vote-type processing keys. VoteButtonType hands each one to hideVoteButton, which sets
     * it to disable that type's buttons and removes it to enable them again.
     */
    public static final String LOL_PROCESSING = "lolProcessing";
    public static final String EASY_PROCESSING = "easyProcessing";
    public static final String HARD_PROCESSING = "hardProcessing";
    private static final float MAX_TEXT_SCALE_DELTA = 0.2f;
    private static final float MAX_TEXT_SCALE = 1.2f;

    /**
     * Data map keys taken from the projection array by position in onActivityCreated. They are
     * static, so every instance shares them, and each call to onActivityCreated assigns them
     * again.
     */
    private static String ID;
    private static String TITLE;
    private static String CHALLENGE_TYPE;
    private static String CHALLENGE_TYPE_ID;
    private static String IMG_LRG;
    private static String IMG_MED;
    private static String IMG_SML;
    private static String IMG_TYPE;
    private static String FOOTNOTE;
    private static String COMPLETION_MESSAGE;
    private static String LATITUDE;
    private static String LONGITUDE;
    private static String EXPIRED_AT;
    private static String UPDATED_AT;
    private static String CREATED_AT;
    private static String REPEAT;
    private static String UNLOCKABLE;
    private static String LOCATION_ONLY;
    private static String PHOTO_ONLY;
    private static String EXPIRED;
    private static String RATINGS;
    private static String CLAIM_NO;
    private static String COMMENT_NO;
    private static String ACCEPTED;
    private static String CLAIMED;
    private static String CLAIMED_BEFORE;
    private static String CHOICE_OPTIONS;
    private static String CHOICE_OPTION_ID;
    private static String CHOICE_OPTION_TITLE;
    private static String CLAIM_PHOTOS;
    private static String CLAIM_PHOTOS_CLAIM_ID;
    private static String CLAIM_PHOTOS_PHOTO_LRG;
    private static String CLAIM_PHOTOS_PHOTO_MED;
    private static String CLAIM_PHOTOS_PHOTO_SML;
    private static String CLAIM_PHOTOS_PHOTO_TYPE;
    private static String MEDIAS;
    private static String MEDIAS_URL;
    private static String MEDIAS_TYPE;

    /**
     * Vote keys are final and assigned in the static block, so VoteButtonType, whose constants are
     * built from them, always sees them set. onActivityCreated only steps over their positions.
     */
    public static final String LOL_NO;
    public static final String EASY_NO;
    public static final String HARD_NO;
    public static final String RATED_LOL;
    public static final String RATED_EASY;
    public static final String RATED_HARD;

    static {
        // Vote fields start at position 23 of the challenge profile projection
        ProjectionList voteFields = new ProjectionList(R.array.projection_get_challenge_profile, 23);
        // Reading starts at index 23. The three counts sit at 23 to 25. Positions 26 to 28 are
        // passed over because onActivityCreated assigns them to ACCEPTED, CLAIMED and
        // CLAIMED_BEFORE. The three rated flags follow at 29 to 31.
        LOL_NO = voteFields.getNext();
        EASY_NO = voteFields.getNext();
        HARD_NO = voteFields.getNext();
        // These three calls only advance the position; dropping one would shift the rated flags
        // onto the wrong names.
        voteFields.getNext();
        voteFields.getNext();
        voteFields.getNext();
        RATED_LOL = voteFields.getNext();
        RATED_EASY = voteFields.getNext();
        RATED_HARD = voteFields.getNext();
    }

    /**
     * Each is set in onAttach only when the parent has the matching type and stays null otherwise.
     * Code that uses them checks for null first, so that feature is simply skipped.
     */
    protected ChallengeProfileActivity challengeParent;
    protected GTToolbarDetailActivity toolbarParent;
    /**
     * The toolbar, overlay and scroll view are required by onViewCreated. The image, title, footer
     * and after-scroll row are expected but only asserted.
     */
    private View mToolbar;
    private View mOverlayView;
    private ObservableScrollView mScrollView;
    private TextView mTitleView;
    private View mImageView;
    /**
     * Toolbar height measured after layout in setupView. onScrollChanged subtracts it from
     * mImageHeight, and scroll callbacks are attached only after it is set.
     */
    private int mActionBarSize;
    /**
     * Header image height in pixels, set to the screen width in onViewCreated.
     */
    private int mImageHeight;
    /**
     * Title height in pixels and in DP, both measured after the title view has been laid out.
     */
    private int mTitleHeight;
    private float mTitleHeightDP;
    private int mTitleMargin;
    private View mFooter;
    private View mAfterScrollResponse;
    /**
     * Challenge ID cached by getObjectId from the detail parent. The view-all buttons and
     * onVoteComplete read this field directly, without going through getObjectId.
     */
    private String objectId;
    /**
     * Share provider from the inflated menu. It stays null until onCreateOptionsMenu runs, and
     * updateShareIntent does nothing until then.
     */
    private ShareActionProvider mShareActionProvider;
    /**
     * One receiver per event type. Each is created in onActivityCreated with this fragment as its
     * target, subscribed in subscribeToEvents and unsubscribed from onDestroy.
     */
    private CommentCompleteEventReceiver commentCompleteEventReceiver;
    private VoteCompleteEventReceiver voteCompleteEventReceiver;
    private ChallengeAcceptStartedEventReceiver challengeAcceptStartedEventReceiver;
    private ChallengeAcceptCompleteEventReceiver challengeAcceptCompleteEventReceiver;
    private ChallengeAcceptFailedEventReceiver challengeAcceptFailedEventReceiver;
    private ChallengeCompletionStartedEventReceiver challengeCompletionStartedEventReceiver;
    private ChallengeCompleteEventReceiver challengeCompleteEventReceiver;
    private ChallengeCompletionFailedEventReceiver challengeCompletionFailedEventReceiver;
    /**
     * Forces the accept-processing state from creation until the data first reports the challenge
     * as accepted. updateChallengeState then clears it, and it never comes back on.
     */
    private boolean acceptInProgress;

    /**
     * Action bar size reported by the toolbar parent in setupView.
     */
    private int mMinActionBarSize;

    /**
     * Lock for the read-increment-write updates of the accept, completion and comment counts in
     * data. Other writers to data do not take it.
     */
    private final Object dataGuard = new Object();

    public ChallengeProfileFragment() {}

    /**
     * Builder-style setter that returns this, so the flag can be set in the same expression that
     * creates the fragment.
     */
    public ChallengeProfileFragment withAcceptInProgress(boolean acceptInProgress) {
        this.acceptInProgress = acceptInProgress;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        // Inflates without attaching the view; the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_challenge_profile, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Either cast, both or neither may succeed. A null field means toolbar handling, or the
        // image URL from the parent, is skipped later.
        if (parent instanceof GTToolbarDetailActivity) {
            toolbarParent = (GTToolbarDetailActivity) parent;
        }

        if (parent instanceof ChallengeProfileActivity) {
            challengeParent = (ChallengeProfileActivity) parent;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbar = view.findViewById(R.id.toolbar);
        mImageView = view.findViewById(R.id.imgChallengePhoto);
        mOverlayView = view.findViewById(R.id.overlay);
        mScrollView = (ObservableScrollView) view.findViewById(R.id.scroll);
        mTitleView = (TextView) view.findViewById(R.id.txtChallengeTitle);
        mFooter = view.findViewById(R.id.ltFooterResponseButtons);
        mAfterScrollResponse = view.findViewById(R.id.ltAfterScrollResponse);

        // If any of the three required views is missing, a UIException is reported, the host
        // activity is finished and setup stops here, before the heights are measured.
        if (mToolbar == null) {
            App.resolveException(new UIException("Fragment must contain a view with id: toolbar"));
            parent.finish();
            return;
        }

        if (mOverlayView == null) {
            App.resolveException(new UIException("Fragment must contain a view with id: overlay"));
            parent.finish();
            return;
        }

        if (mScrollView == null) {
            App.resolveException(new UIException("Fragment must contain a view with id: scroll"));
            parent.finish();
            return;
        }

        // The other four views are expected to be present. This check only runs when Java
        // assertions are enabled.
        assert (mImageView != null && mTitleView != null && mFooter != null && mAfterScrollResponse != null);

        // The toolbar starts transparent so the header image shows through. The overlay fades in
        // over it as onScrollChanged raises its alpha.
        mToolbar.setBackgroundColor(Color.TRANSPARENT);

        // The header height equals the screen width, so the image area is square. onScrollChanged
        // uses this height to size its flexible range.
        mImageHeight = DisplayUtil.getScreenWidth(parent.getWindowManager().getDefaultDisplay());
        mTitleMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Passing reScroll as true restores the saved scroll offset, or scrolls to 0 when there is
        // no saved state, once layout completes.
        setupView(savedInstanceState, true);

        // *** Receivers
        challengeAcceptStartedEventReceiver = new ChallengeAcceptStartedEventReceiver(this);
        challengeAcceptCompleteEventReceiver = new ChallengeAcceptCompleteEventReceiver(this);
        challengeAcceptFailedEventReceiver = new ChallengeAcceptFailedEventReceiver(this);
        challengeCompletionStartedEventReceiver = new ChallengeCompletionStartedEventReceiver(this);
        challengeCompleteEventReceiver = new ChallengeCompleteEventReceiver(this);
        challengeCompletionFailedEventReceiver = new ChallengeCompletionFailedEventReceiver(this);
        voteCompleteEventReceiver = new VoteCompleteEventReceiver(this);
        commentCompleteEventReceiver = new CommentCompleteEventReceiver(this, APIConnector.ObjectType.CHALLENGE,
            getObjectId());
        // The comment receiver is tied to this challenge's ID from getObjectId, which reports an
        // error if no ID is known yet.
        subscribeToEvents();
        // *** Receivers

        ID = fields.getNext(); /* 00 */
        // Field names are taken one at a time in projection order, so this sequence must match
        // R.array.projection_get_challenge_profile. One skipped or extra call shifts every later
        // key.
        TITLE = fields.getNext(); /* 01 */
        CHALLENGE_TYPE = fields.getNext(); /* 02 */
        CHALLENGE_TYPE_ID = fields.getNext(); /* 03 */
        IMG_LRG = fields.getNext(); /* 04 */
        IMG_MED = fields.getNext(); /* 05 */
        IMG_SML = fields.getNext(); /* 06 */
        IMG_TYPE = fields.getNext(); /* 07 */
        FOOTNOTE = fields.getNext(); /* 08 */
        COMPLETION_MESSAGE = fields.getNext(); /* 09 */
        LATITUDE = fields.getNext(); /* 10 */
        LONGITUDE = fields.getNext(); /* 11 */
        EXPIRED_AT = fields.getNext(); /* 12 */
        UPDATED_AT = fields.getNext(); /* 13 */
        CREATED_AT = fields.getNext(); /* 14 */
        REPEAT = fields.getNext(); /* 15 */
        UNLOCKABLE = fields.getNext(); /* 16 */
        LOCATION_ONLY = fields.getNext(); /* 17 */
        PHOTO_ONLY = fields.getNext(); /* 18 */
        EXPIRED = fields.getNext(); /* 19 */
        RATINGS = fields.getNext(); /* 20 */
        CLAIM_NO = fields.getNext(); /* 21 */
        COMMENT_NO = fields.getNext(); /* 22 */
        // Positions 23 to 25 and 29 to 31 hold vote keys that the static block already set. These
        // calls still consume them so the later positions stay aligned.
        fields.getNext(); /* (23) LOL_NO */
        fields.getNext(); /* (24) EASY_NO */
        fields.getNext(); /* (25) HARD_NO */
        ACCEPTED = fields.getNext(); /* 26 */
        CLAIMED = fields.getNext(); /* 27 */
        CLAIMED_BEFORE = fields.getNext(); /* 28 */
        fields.getNext(); /* (29) RATED_LOL */
        fields.getNext(); /* (30) RATED_EASY */
        fields.getNext(); /* (31) RATED_HARD */
        CHOICE_OPTIONS = fields.getNext(); /* 32 */
        CHOICE_OPTION_ID = fields.getNext(); /* 33 */
        CHOICE_OPTION_TITLE = fields.getNext(); /* 34 */
        CLAIM_PHOTOS = fields.getNext(); /* 35 */
        CLAIM_PHOTOS_CLAIM_ID = fields.getNext(); /* 36 */
        CLAIM_PHOTOS_PHOTO_LRG = fields.getNext(); /* 37 */
        CLAIM_PHOTOS_PHOTO_MED = fields.getNext(); /* 38 */
        CLAIM_PHOTOS_PHOTO_SML = fields.getNext(); /* 39 */
        CLAIM_PHOTOS_PHOTO_TYPE = fields.getNext(); /* 40 */
        MEDIAS = fields.getNext(); /* 41 */
        MEDIAS_URL = fields.getNext(); /* 42 */
        MEDIAS_TYPE = fields.getNext(); /* 43 */
    }

    /**
     * Re-runs view setup without restoring the scroll position. updateChallengeTitle uses it after
     * the title changes.
     */
    private void setupView() {
        setupView(null, false);
    }

    /**
     * Binds the header image from the parent's URL and moves the title from the toolbar into the
     * in-page title view. After two layout passes it attaches scroll callbacks and, if asked,
     * restores the scroll offset.
     */
    private void setupView(final Bundle savedInstanceState, final boolean reScroll) {
        setHasOptionsMenu(true);

        if (challengeParent != null) {
            String imageUrl = challengeParent.getImageUrl();
            // Skipped when the parent has no URL or the header is not an ImageView;
            // updateChallengeImage binds the data's URL later.
            if (imageUrl != null && mImageView instanceof ImageView) {
                DisplayUtil.bindUrlImage((ImageView) mImageView, imageUrl, R.drawable.placeholder_image_loading);
            }
        }

        if (toolbarParent != null && mToolbar != null) {
            toolbarParent.replaceActionBar((Toolbar) mToolbar);
            mMinActionBarSize = toolbarParent.getActionBarSize();

            // The title moves from the action bar into the in-page title view. Clearing the
            // toolbar title keeps it from showing twice.
            mTitleView.setText(toolbarParent.getABTitle());
            toolbarParent.setTitle(null);

            // Heights are read in posted runnables because views report 0 before their first
            // layout. The toolbar is measured only after the title, so both values are known
            // before scroll callbacks start.
            mTitleView.post(new Runnable() {
                @Override
                public void run() {
                    // Measure the title once it has been laid out
                    mTitleHeight = mTitleView.getHeight();

                    DisplayUtil.PixelDPConverter screenConverter =
                        new DisplayUtil.PixelDPConverter(getResources().getDisplayMetrics());
                    mTitleHeightDP = screenConverter.getDPFromPixels(mTitleHeight);

                    ChallengeProfileFragment.this.mToolbar.post(new Runnable() {
                        @Override
                        public void run() {
                            // Callbacks are attached only after mActionBarSize is set, so
                            // onScrollChanged never computes its flexible range with a zero
                            // toolbar height.
                            mActionBarSize = mToolbar.getHeight();

                            mScrollView.setScrollViewCallbacks(ChallengeProfileFragment.this);

                            if (reScroll) {
                                // Without a saved state the target is 0, so a fresh screen also
                                // scrolls to the top explicitly.
                                final int scrollTarget = (savedInstanceState != null) ? savedInstanceState.getInt(SCROLL_Y, 0) : 0;

                                ScrollUtils.addOnGlobalLayoutListener(mScrollView, new Runnable() {
                                    @Override
                                    public void run() {
                                        // Scrolling from 0 to 0 is no change and fires no scroll
                                        // callback. Going to 1 first turns the second call into a
                                        // real change, so onScrollChanged lays out the overlay and
                                        // toolbar for the top position.
                                        if (scrollTarget == 0) {
                                            // Move off the top first when restoring to the top
                                            mScrollView.scrollVerticallyTo(1);
                                        }
                                        mScrollView.scrollVerticallyTo(scrollTarget);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the current scroll offset under SCROLL_Y so setupView can restore it.
        putScrollYInOutState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The share item's provider is kept so updateShareIntent can give it an intent.
        inflater.inflate(R.menu.menu_challenge, menu);

        MenuItem item = menu.findItem(R.id.popup_option_challenge_share);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Items for accepted challenges show only when the challenge is accepted and was not
        // claimed before. displayData invalidates the menu, so this check runs again with fresh
        // data.
        menu.setGroupVisible(R.id.mnuGrp_menu_challenge_accepted,
            data != null && data.getBoolean(ACCEPTED) && !data.getBoolean(CLAIMED_BEFORE));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item handled here, including dislike and share, which do nothing
        // in this method; the share item's provider handles sharing itself.
        boolean result = true;
        int id = item.getItemId();

        // Null-safe reads let the actions below do nothing when data has not arrived: report needs
        // data, and unaccept needs accepted to be true.
        String challengeId = (data != null) ? data.getString(ID) : null;
        boolean accepted = data != null && data.getBoolean(ACCEPTED);

        switch (id) {
            case R.id.popup_option_challenge_dislike: {
                break;
            }

            case R.id.popup_option_challenge_report: {
                if (data != null) {
                    Resources res = getResources();
                    // The report includes the large image URL, which updateChallengeImage fills
                    // from the medium one when the large one is empty.
                    startActivity(ReportUtil.wrapChooser(
                        ReportUtil.createContentReportIntent(
                            res,
                            ReportUtil.ContentType.CHALLENGE,
                            challengeId,
                            data.getString(TITLE),
                            data.getString(IMG_LRG)),
                        res));
                }

                break;
            }

            case R.id.popup_option_challenge_share: {
                break;
            }

            case R.id.popup_option_challenge_unaccept: {
                if (accepted) {
                    Context appContext = parent.getApplicationContext();
                    App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_unaccept_start);
                    // Unaccept sends its request through ChallengeAcceptHandler with the undo flag
                    // set and analytics recorded first.
                    new API(
                        new ChallengeAcceptHandler(challengeId, true, appContext),
                        new String[0]
                    ).doUnaccept(challengeId);

                    // Raising the started event with undo set reaches this fragment's own
                    // receiver, and onChallengeAcceptStarted then finishes the activity.
                    LocalEventBus.getInstance(appContext).raiseEvent(new ChallengeAcceptStartedEvent(challengeId, true));
                }

                break;
            }

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private Bundle putScrollYInOutState() {
        return putScrollYInOutState(null);
    }

    /**
     * Writes into the given bundle, or into a new one when it is null, and returns it. It reads
     * mScrollView, so the scroll view must exist.
     */
    private Bundle putScrollYInOutState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        outState.putInt(SCROLL_Y, mScrollView.getCurrentScrollY());
        return outState;
    }

    @Override
    protected String[] getDataProjectionArray() {
        // Names the projection that defines the data keys read in the static block and in
        // onActivityCreated.
        return getStringArray(R.array.projection_get_challenge_profile);
    }

    @Override
    protected boolean getData() {
        // The challenge request is made only when the base fetch succeeds and a detail parent
        // exists; the returned value is the base class's result either way.
        boolean success = super.getData();
        if (success && detailParent != null) {
            api.getChallenge(getObjectId());
        }
        return success;
    }

    @Override
    public void displayData(MultiMap data) {
        // Every update below reads keys from this same map. updateChallengeImage may also write
        // into it, filling IMG_LRG or IMG_MED when one of them is empty.
        super.displayData(data);
        if (data != null) {
            updateChallengeState(data);
            updateChallengeImage(data);
            updateChallengeDescription(data.getString(FOOTNOTE));
            updateAcceptCount(data.getInt(RATINGS));
            updateCompletionCount(data.getInt(CLAIM_NO));
            // Each vote type redraws both its in-content button and its scroll-footer button.
            updateResponseButtons(VoteTypeManager.Challenges.LOL, data);
            updateResponseButtons(VoteTypeManager.Challenges.EASY, data);
            updateResponseButtons(VoteTypeManager.Challenges.HARD, data);
            updateActivityPreviewPhotos(data.getList(CLAIM_PHOTOS));
            updateChallengeTitle(data.getString(TITLE));
            updateCommentCount(data.getInt(COMMENT_NO));
            updateShareIntent(data);

            // Invalidating the menu makes onPrepareOptionsMenu check ACCEPTED and CLAIMED_BEFORE
            // again.
            ActivityCompat.invalidateOptionsMenu(parent);
        }
    }

    /**
     * Redraws the self button, the rate header and the friend button from the accepted, claimed
     * and processing flags in data. It does nothing without data, a root view or the self button.
     */
    public void updateChallengeState(MultiMap data) {
        if (data != null) {
            View rootView = getView();
            if (rootView != null) {
                Button btnSelf = (Button) rootView.findViewById(R.id.btnChallengeSelf);
                if (btnSelf != null) {
                    boolean accepted = data.getBoolean(ACCEPTED);
                    // Once data reports the challenge as accepted, acceptInProgress becomes false
                    // and can never turn true again here. Example: true and not accepted stays
                    // true; true and accepted becomes false.
                    acceptInProgress = !accepted & acceptInProgress;

                    boolean recentlyCompleted = data.getBoolean(CLAIMED);
                    boolean claimedBefore = data.getBoolean(CLAIMED_BEFORE);
                    boolean challengeProcessing = data.getBoolean(CHALLENGE_PROCESSING);
                    // Accept processing takes priority over challenge processing for the label,
                    // but either one disables the button and removes its icon.
                    boolean acceptProcessing = data.getBoolean(ACCEPT_PROCESSING) || acceptInProgress;
                    boolean btnSelfProcessing = challengeProcessing || acceptProcessing;

                    int challengeSelfBtnTextResId;
                    // Label priority: accept processing, then completion processing, just
                    // completed, not accepted, done before, and otherwise plain do. Example:
                    // accepted, claimed before, not just completed and nothing processing gives
                    // the do-again label.
                    if (acceptProcessing) {
                        challengeSelfBtnTextResId = R.string.txt_challenge_btn_accept_processing;
                    } else if (challengeProcessing) {
                        challengeSelfBtnTextResId = R.string.txt_challenge_btn_do_processing;
                    } else if (recentlyCompleted) {
                        challengeSelfBtnTextResId = R.string.txt_challenge_btn_completed;
                    } else if (!accepted) {
                        challengeSelfBtnTextResId = R.string.txt_challenge_btn_accept;
                    } else if (claimedBefore) {
                        challengeSelfBtnTextResId = R.string.txt_challenge_btn_do_again;
                    } else {
                        challengeSelfBtnTextResId = R.string.txt_challenge_btn_do;
                    }

                    int challengeSelfBTnDrawableResId;
                    // A drawable ID of 0 removes the icon while processing; after a completion the
                    // lock icon shows.
                    if (btnSelfProcessing) {
                        challengeSelfBTnDrawableResId = 0;
                    } else if (recentlyCompleted) {
                        challengeSelfBTnDrawableResId = R.drawable.ic_lock;
                    } else if (accepted) {
                        challengeSelfBTnDrawableResId = R.drawable.btn_challenge_complete;
                    } else {
                        challengeSelfBTnDrawableResId = R.drawable.btn_challenge_accept;
                    }

                    // Disabled after a completion and while any request is processing.
                    btnSelf.setEnabled(!recentlyCompleted && !btnSelfProcessing);
                    ComponentUtil.setText(btnSelf, getResources().getString(challengeSelfBtnTextResId));
                    ComponentUtil.setCompoundDrawableRelativeWithIntrinsicBounds(btnSelf, challengeSelfBTnDrawableResId,
                        0, 0, 0);
                    ComponentUtil.setOnClickListener(btnSelf, this);

                    // Rating is offered only to users who have claimed before;
                    // VoteButtonType.updateButtonView enables the vote buttons by the same rule.
                    int rateHeaderResId = claimedBefore ? R.string.txt_challenge_rate_header :
                        R.string.txt_challenge_rate_header_disabled;
                    ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtRateChallengeHeader),
                        getString(rateHeaderResId));

                    // Challenging a friend is enabled by the same claimed-before rule.
                    Button btnFriend = (Button) rootView.findViewById(R.id.btnChallengeFriend);
                    if (btnFriend != null) {
                        btnFriend.setEnabled(claimedBefore);
                        ComponentUtil.setOnClickListener(btnFriend, this);
                    }
                }
            }
        }
    }

    /**
     * When one image URL is empty and the other is not, copies the filled one into both the local
     * variable and the data map, so later reads of IMG_LRG and IMG_MED agree. Example: an empty
     * large URL and a set medium URL store the medium URL as large and bind it. If both are empty,
     * nothing is bound and the map is unchanged. data must be non-null.
     */
    public void updateChallengeImage(MultiMap data) {
        if (mImageView != null) {
            String imgLrgUrl = data.getString(IMG_LRG);
            String imgMedUrl = data.getString(IMG_MED);

            if (TextUtils.isEmpty(imgLrgUrl) && !TextUtils.isEmpty(imgMedUrl)) {
                imgLrgUrl = imgMedUrl;
                data.putString(IMG_LRG, imgLrgUrl);
            } else if (TextUtils.isEmpty(imgMedUrl) && !TextUtils.isEmpty(imgLrgUrl)) {
                imgMedUrl = imgLrgUrl;
                data.putString(IMG_MED, imgMedUrl);
            }

            if (!TextUtils.isEmpty(imgLrgUrl)) {
                DisplayUtil.bindUrlImage((ImageView) mImageView, imgLrgUrl, R.drawable.placeholder_image_loading);
            }
        }
    }

    /**
     * Hides the description block for null or empty text; otherwise sets the text as linkable
     * text.
     */
    public void updateChallengeDescription(String description) {
        View rootView = getView();
        if (rootView != null) {
            boolean hasDesc = !TextUtils.isEmpty(description);
            ComponentUtil.setVisibility(rootView, R.id.ltChallengeFullDescription, (!hasDesc) ? View.GONE :
                View.VISIBLE);
            if (hasDesc) {
                TextUtil.setLinkableText((TextView) rootView.findViewById(R.id.txtChallengeFullDescription),
                    description);
            }
        }
    }

    /**
     * Increments only when the event's ID equals the loaded challenge's ID; a null on either side
     * means no match.
     */
    public void incrementAcceptCount(String acceptedChallengeId) {
        String currentChallengeId = (data != null) ? data.getString(ID) : null;
        if (acceptedChallengeId != null && acceptedChallengeId.equals(currentChallengeId)) {
            incrementAcceptCount();
        }
    }

    /**
     * Needs data to be non-null. The accept count lives under RATINGS. It is incremented under
     * dataGuard, and the new value is captured in a final so the posted update shows that value: 4
     * becomes 5 and the view shows 5.
     */
    public void incrementAcceptCount() {
        synchronized (dataGuard) {
            final int acceptNo = data.getInt(RATINGS) + 1;

            data.putInt(RATINGS, acceptNo);

            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. The view update runs on a later loop pass.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    updateAcceptCount(acceptNo);
                }
            });
        }
    }

    public void updateAcceptCount(int acceptCount) {
        View rootView = getView();
        if (rootView != null) {
            ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtChallengeAcceptCount),
                String.valueOf(acceptCount));
        }
    }

    /**
     * Same ID check as incrementAcceptCount(String), applied to completions.
     */
    public void incrementCompletionCount(String completedChallengeId) {
        String currentChallengeId = (data != null) ? data.getString(ID) : null;
        if (completedChallengeId != null && completedChallengeId.equals(currentChallengeId)) {
            incrementCompletionCount();
        }
    }

    /**
     * Same pattern as incrementAcceptCount, applied to CLAIM_NO.
     */
    public void incrementCompletionCount() {
        synchronized (dataGuard) {
            final int completionNo = data.getInt(CLAIM_NO) + 1;

            data.putInt(CLAIM_NO, completionNo);

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    updateCompletionCount(completionNo);
                }
            });
        }
    }

    public void updateCompletionCount(int completionCount) {
        View rootView = getView();
        if (rootView != null) {
            ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtChallengeCompleteCount),
                String.valueOf(completionCount));
            // The view-all label repeats the count, using the shared count format with the
            // submissions label.
            ComponentUtil.setText((TextView) rootView.findViewById(R.id.btnChallengeActivityViewAll),
                getString(
                    R.string.txt_kpi_count_format,
                    getString(R.string.txt_challenge_submissions),
                    completionCount));
        }
    }

    /**
     * Maps the vote type to its button pair and redraws both. A type without a VoteButtonType, or
     * a fragment without a view, is ignored.
     */
    public void updateResponseButtons(VoteType type, MultiMap data) {
        View rootView = getView();
        if (rootView != null) {
            VoteButtonType buttonType = VoteButtonType.from(type);
            if (buttonType != null) {
                Button btn;
                Button btnScroll;

                switch (buttonType) {
                    case LOL:
                        btn = (Button) rootView.findViewById(R.id.btnChallengeLOL);
                        btnScroll = (Button) rootView.findViewById(R.id.btnChallengeLOLScroll);
                        break;

                    case EASY:
                        btn = (Button) rootView.findViewById(R.id.btnChallengeEasy);
                        btnScroll = (Button) rootView.findViewById(R.id.btnChallengeEasyScroll);
                        break;

                    case HARD:
                        btn = (Button) rootView.findViewById(R.id.btnChallengeHard);
                        btnScroll = (Button) rootView.findViewById(R.id.btnChallengeHardScroll);
                        break;

                    default:
                        return;
                }

                // Both copies get the same state, so the in-content and footer buttons stay in
                // step; a missing button is skipped inside updateButtonView.
                buttonType.updateButtonView(btn, data, getResources(), this);
                buttonType.updateButtonView(btnScroll, data, getResources(), this);
            }
        }
    }

    /**
     * Optimistic start: flips the local count and rated flag first, then disables all three vote
     * types until a result or a failure arrives.
     */
    public void startVote(VoteType type) {
        toggleVote(type);
        hideAllVoteButtons(true);
    }

    /**
     * Flips the rated flag and moves the count one step in the matching direction. Example: not
     * rated with 7 votes becomes rated with 8; a second call returns to 7 and not rated. data must
     * be non-null.
     */
    public void toggleVote(VoteType type) {
        VoteButtonType buttonType = VoteButtonType.from(type);
        if (buttonType != null) {
            String ratedStateParam = buttonType.getRatedStateParam();
            String countParam = buttonType.getCountParam();
            boolean votedUp = data.getBoolean(ratedStateParam);
            int oldVotes = data.getInt(countParam);
            data.putInt(countParam, oldVotes + (votedUp ? -1 : 1));
            data.putBoolean(ratedStateParam, !votedUp);
        }
    }

    /**
     * Hiding sets the type's processing key, which disables its buttons; showing removes the key.
     * Either way, that type's buttons are redrawn at once.
     */
    public void hideVoteButton(VoteType type, boolean hide) {
        VoteButtonType buttonType = VoteButtonType.from(type);
        if (buttonType != null) {
            String processingParam = buttonType.getProcessingParam();
            if (hide) {
                data.putBoolean(processingParam, true);
            } else {
                data.remove(processingParam);
            }

            updateResponseButtons(type, data);
        }
    }

    /**
     * Each call redraws one type, so this makes three redraws.
     */
    public void hideAllVoteButtons(boolean hide) {
        hideVoteButton(VoteTypeManager.Challenges.EASY, hide);
        hideVoteButton(VoteTypeManager.Challenges.LOL, hide);
        hideVoteButton(VoteTypeManager.Challenges.HARD, hide);
    }

    /**
     * Reverses a startVote: toggles the same type back and enables all three vote types again.
     */
    public void undoVote(VoteType type) {
        toggleVote(type);
        hideAllVoteButtons(false);
    }

    /**
     * Applies a full vote result. A negative count keeps the stored count, while all three rated
     * flags are always written; then all vote buttons are enabled and redrawn. Example: newEasyNo
     * of -1 leaves EASY_NO as it was.
     */
    public void setVoteCountAndState(int newEasyNo, int newLolNo, int newHardNo, boolean ratedEasy, boolean ratedLol,
        boolean ratedHard) {
        if (newEasyNo >= 0) {
            data.putInt(EASY_NO, newEasyNo);
        }
        if (newLolNo >= 0) {
            data.putInt(LOL_NO, newLolNo);
        }
        if (newHardNo >= 0) {
            data.putInt(HARD_NO, newHardNo);
        }

        data.putBoolean(RATED_EASY, ratedEasy);
        data.putBoolean(RATED_LOL, ratedLol);
        data.putBoolean(RATED_HARD, ratedHard);

        hideAllVoteButtons(false);
    }

    /**
     * Single-type version. A negative newVotes keeps the stored count, and all three types are
     * enabled again because startVote disabled all three.
     */
    public void setVoteCountAndState(VoteType type, int newVotes, boolean ratedState) {
        VoteButtonType buttonType = VoteButtonType.from(type);
        if (buttonType != null) {
            if (newVotes >= 0) {
                data.putInt(buttonType.getCountParam(), newVotes);
            }

            data.putBoolean(buttonType.getRatedStateParam(), ratedState);

            hideAllVoteButtons(false);
        }
    }

    @Override
    public void onChallengeAcceptStarted(String challengeId, boolean undo) {
        // An undo for this challenge closes the screen. Otherwise the accept-processing flag is
        // set and the buttons are redrawn. Events for other challenges, or events that arrive
        // before data exists, are ignored.
        if (challengeIdMatches(challengeId)) {
            if (undo) {
                parent.finish();
            } else {
                data.putBoolean(ACCEPT_PROCESSING, true);
                updateChallengeState(data);
            }
        }
    }

    @Override
    public void onChallengeAccepted(String challengeId, boolean undo) {
        // In the non-undo branch, !undo is true, so ACCEPTED becomes true. The count goes up
        // first, then the processing flag is cleared and the button is redrawn.
        if (challengeIdMatches(challengeId)) {
            if (undo) {
                parent.finish();
            } else {
                incrementAcceptCount();
                data.putBoolean(ACCEPTED, !undo);
                data.remove(ACCEPT_PROCESSING);
                updateChallengeState(data);
            }
        }

    }

    @Override
    public void onChallengeAcceptFailed(String challengeId, boolean undo) {
        // A failure in either direction clears accept processing, so the self button goes back to
        // the label its other flags choose.
        if (challengeIdMatches(challengeId)) {
            data.remove(ACCEPT_PROCESSING);
            updateChallengeState(data);
        }
    }

    @Override
    public void onChallengeCompletionStarted(String challengeId) {
        // Marks completion as processing, which disables the self button and shows the processing
        // label.
        if (challengeIdMatches(challengeId)) {
            data.putBoolean(CHALLENGE_PROCESSING, true);
            updateChallengeState(data);
        }
    }

    @Override
    public void onChallengeComplete(String challengeId, String[] unlockedChallengeIds) {
        // Sets both the recent-claim and the claimed-before flags, which enable rating and friend
        // challenges in the redraw, and increments the completion count.
        if (challengeIdMatches(challengeId)) {
            incrementCompletionCount();
            data.putBoolean(CLAIMED, true);
            data.putBoolean(CLAIMED_BEFORE, true);
            data.remove(CHALLENGE_PROCESSING);
            updateChallengeState(data);
        }
    }

    @Override
    public void onChallengeCompletionFailed(String challengeId) {
        if (challengeIdMatches(challengeId)) {
            data.remove(CHALLENGE_PROCESSING);
            updateChallengeState(data);
        }

    }

    /**
     * True only when data is loaded and its ID equals the given non-null ID. Callers rely on a
     * true result to write to data without a null check.
     */
    private boolean challengeIdMatches(String challengeId) {
        return challengeId != null && challengeId.equals((data != null) ? data.getString(ID) : null);
    }

    @Override
    public void insertLatestComment(String latestComment) {
        // The null check is repeated inside the lock before COMMENT_NO is incremented and the new
        // count is shown.
        if (data != null) {
            synchronized (dataGuard) {
                if (data != null) {
                    int commentNo = data.getInt(COMMENT_NO) + 1;

                    data.putInt(COMMENT_NO, commentNo);
                    updateCommentCount(commentNo);
                }
            }
        }
    }

    @Override
    public void onVoteComplete(String objectId, VoteType type, MultiMap resultMap) {
        // Ignore incomplete results and results for other objects
        if (objectId != null && type != null && resultMap != null) {
            boolean idMatch = true;

            if (data != null) {
                String dataId = data.getString(ID);
                if (!objectId.equals(dataId)) {
                    idMatch = false;
                }
            }

            if (data == null) {
                if (!objectId.equals(this.objectId)) {
                    idMatch = false;
                }
            }

            if (idMatch) {
                // All six keys must be present for the full update; a partial set falls back to
                // the single-type path.
                if (resultMap.containsKey(VoteHandler.EASY_NO) && resultMap.containsKey(VoteHandler.LOL_NO) &&
                    resultMap.containsKey(VoteHandler.HARD_NO) && resultMap.containsKey(VoteHandler.RATED_EASY) &&
                    resultMap.containsKey(VoteHandler.RATED_LOL) && resultMap.containsKey(VoteHandler.RATED_HARD)) {

                    int newEasyNo = resultMap.getInt(VoteHandler.EASY_NO);
                    int newLolNo = resultMap.getInt(VoteHandler.LOL_NO);
                    int newHardNo = resultMap.getInt(VoteHandler.HARD_NO);

                    boolean ratedEasy = resultMap.getBoolean(VoteHandler.RATED_EASY);
                    boolean ratedLol = resultMap.getBoolean(VoteHandler.RATED_LOL);
                    boolean ratedHard = resultMap.getBoolean(VoteHandler.RATED_HARD);

                    setVoteCountAndState(newEasyNo, newLolNo, newHardNo, ratedEasy, ratedLol, ratedHard);
                } else {
                    int newVotes = resultMap.getInt(VoteHandler.VOTE_NO);
                    boolean ratedState = resultMap.getBoolean(VoteHandler.RATED);

                    setVoteCountAndState(type, newVotes, ratedState);
                }
            }
        }
    }

    @Override
    public void onVoteFail(int position, VoteType type, Exception e) {
        undoVote(type);
        if (e != null) {
            App.resolveException(GTException.wrapException(e));
        }
    }

    /**
     * Shows up to three claim-photo thumbnails. A null or empty list hides the whole preview
     * block, and with one or two items the unused slots are hidden. Example: two previews hide the
     * third slot and bind the first two.
     */
    public void updateActivityPreviewPhotos(List<MultiMap> activityPreviewList) {
        View rootView = getView();
        if (rootView != null) {
            boolean hasActivityPreview = (activityPreviewList != null) && !activityPreviewList.isEmpty();

            ComponentUtil.setVisibility(rootView,
                R.id.ltChallengeActivityPreview,
                hasActivityPreview ? View.VISIBLE : View.GONE);

            if (hasActivityPreview) {
                // hide thumbnail preview view layouts as needed.
                View[] activityImageLayouts = new View[]{rootView.findViewById(R.id.ltChallengeActivityPreview1),
                    rootView.findViewById(R.id.ltChallengeActivityPreview2),
                    rootView.findViewById(R.id.ltChallengeActivityPreview3)};

                int numPreviews = activityPreviewList.size();
                // Slots are hidden from the end: fewer than 3 hides slot 3, and fewer than 2 also
                // hides slot 2.
                if (numPreviews < 3) {
                    ComponentUtil.setVisibility(activityImageLayouts[2], View.GONE);
                }

                if (numPreviews < 2) {
                    ComponentUtil.setVisibility(activityImageLayouts[1], View.GONE);
                }

                // now, update the thumbnails with images and tags.
                ImageView[] activityImageViews = new ImageView[]{(ImageView) rootView.findViewById(R.id
                    .imgChallengeActivityPreview1), (ImageView) rootView.findViewById(R.id
                    .imgChallengeActivityPreview2), (ImageView) rootView.findViewById(R.id.imgChallengeActivityPreview3)};

                // At most three thumbnails are bound, whatever the list size.
                int shownPreviews = Math.min(activityPreviewList.size(), activityImageViews.length);
                for (int i = 0; i < shownPreviews; i++) {
                    MultiMap preview = activityPreviewList.get(i);
                    String activityId = preview.getString(CLAIM_PHOTOS_CLAIM_ID);
                    if (activityImageViews[i] != null) {
                        // save the ID for later
                        if (!TextUtils.isEmpty(activityId)) {
                            // The claim ID tag is what onClick reads to open the claim; a
                            // thumbnail without the tag opens nothing.
                            ComponentUtil.setTag(activityImageViews[i], R.id.key_id, activityId);
                        }
                        // set the image onscreen
                        String activityPhoto = preview.getString(CLAIM_PHOTOS_PHOTO_SML);
                        if (!TextUtils.isEmpty(activityPhoto)) {
                            DisplayUtil.bindUrlImage(activityImageViews[i], activityPhoto,
                                R.drawable.placeholder_image_loading);
                        }
                        activityImageViews[i].setOnClickListener(this);
                    }
                }
            }

            // The view-all button gets its listener whether or not any preview exists.
            ComponentUtil.setOnClickListener(rootView, R.id.btnChallengeActivityViewAll, this);
        }
    }

    public void updateChallengeTitle(String title) {
        // Updates only when there is a toolbar parent and a non-empty title; setupView then copies
        // the new title into the in-page title view.
        boolean titleIsUpdated = (toolbarParent != null) & !TextUtils.isEmpty(title);
        if (titleIsUpdated) {
            toolbarParent.setABTitle(title);
            setupView();
        }
    }

    /**
     * Sets the comments view-all listener and its label, which shows the count in the shared count
     * format.
     */
    public void updateCommentCount(int commentCount) {
        View rootView = getView();
        if (rootView != null) {
            TextView btnViewComments = (TextView) rootView.findViewById(R.id.btnChallengeCommentsViewAll);
            ComponentUtil.setOnClickListener(btnViewComments, this);
            ComponentUtil.setText(btnViewComments,
                getString(R.string.txt_kpi_count_format, getString(R.string.txt_challenge_comments), commentCount));
        }
    }

    /**
     * Sets the share intent from the title and the object ID. Does nothing until
     * onCreateOptionsMenu has stored the provider.
     */
    public void updateShareIntent(MultiMap data) {
        if (mShareActionProvider != null) {
            String title = (data != null) ? data.getString(TITLE) : null;
            mShareActionProvider.setShareIntent(ShareUtil.createShareIntent(title,
                URLHandlerActivity.WebLinkType.CHALLENGE_PROFILE, getObjectId()));
        }
    }

    /**
     * Routes clicks. Vote buttons only choose a vote type here, and the vote is sent after the
     * switch; the other cases open screens.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        boolean voteAction = false;
        VoteType voteType = null;

        String challengeId = data.getString(ID);

        switch (id) {
            // Each vote type has an in-content button and a scroll-footer button that share one
            // action.
            case R.id.btnChallengeEasy:
            case R.id.btnChallengeEasyScroll:
                voteAction = true;
                voteType = VoteTypeManager.Challenges.EASY;
                break;

            case R.id.btnChallengeLOL:
            case R.id.btnChallengeLOLScroll:
                voteAction = true;
                voteType = VoteTypeManager.Challenges.LOL;
                break;

            case R.id.btnChallengeHard:
            case R.id.btnChallengeHardScroll:
                voteAction = true;
                voteType = VoteTypeManager.Challenges.HARD;
                break;

            case R.id.btnChallengeFriend:
                // Friend challenges are opened with the challenge ID and title.
                gotoActivity(PeerChallengeActivity.class, PeerChallengeActivity.generateParameterBundle(
                    challengeId, data.getString(TITLE)));
                break;

            case R.id.btnChallengeSelf:
                if (data != null) {
                    Bundle extras = ClaimChallengeActivity.generateParameterBundle(
                        challengeId,
                        data.getString(TITLE),
                        data.getString(IMG_LRG),
                        data.getBoolean(PHOTO_ONLY),
                        -1);

                    // The claim screen is told an accept is in progress when the challenge is not
                    // accepted yet.
                    ClaimChallengeActivity.addAcceptInProgress(extras, !data.getBoolean(ACCEPTED));

                    gotoActivity(ClaimChallengeActivity.class, extras);
                }
                break;
            case R.id.imgChallengeActivityPreview1:
            case R.id.imgChallengeActivityPreview2:
            case R.id.imgChallengeActivityPreview3: {
                // Show the profile for the selected activity.
                Object activityIdObj = v.getTag(R.id.key_id);
                // A preview whose claim came without an ID has no tag and opens nothing.
                if (activityIdObj == null) {
                    break;
                }
                // Opens the claim profile for the tagged claim ID.
                Bundle args = GTDetailActivity.generateParameterBundle(activityIdObj.toString());
                gotoActivity(ClaimProfileActivity.class, args);
                break;
            }

            case R.id.btnChallengeActivityViewAll:
                // The list screens use the cached objectId, so these buttons do nothing until
                // getObjectId has found one.
                if (objectId != null) {
                    gotoActivity(ListClaimActivity.class,
                        GTListActivity.generateParameterBundle(
                            APIConnector.ListScope.CHALLENGE, objectId));
                }
                break;

            case R.id.btnChallengeCommentsViewAll:
                if (objectId != null) {
                    gotoActivity(ListCommentActivity.class,
                        GTListActivity.generateParameterBundle(
                            APIConnector.ListScope.CHALLENGE, objectId));
                }
                break;
        }

        // The vote target prefers the loaded data's ID and falls back to the cached objectId; with
        // neither, no vote is sent.
        String targetId = (data != null) ? data.getString(ID) : objectId;
        if (voteAction && targetId != null) {
            voteType.sendAnalyticsStartEvent();
            // Local state changes before the request, so the UI reacts at once. onVoteComplete or
            // onVoteFail later sets the returned state or undoes the change.
            startVote(voteType);
            // The request uses the vote projection, and its VoteHandler reports back through this
            // fragment as the listener.
            new API(
                new VoteHandler(
                    this,
                    targetId,
                    voteType,
                    -1,
                    parent.getApplicationContext()
                ),
                getStringArray(R.array.projection_vote)
            ).doVote(targetId, voteType);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // The flexible range is the image height minus the toolbar height; for example, 1080 and
        // 168 give 912. Because it is a float, scrollY / flexibleRange is floating-point division:
        // at scrollY 456 the overlay's alpha is 0.5, and it reaches 1 at 912 and beyond.
        float flexibleRange = mImageHeight - mActionBarSize;

        // Translate overlay and image
        int minOverlayTransitionY = mActionBarSize - mOverlayView.getHeight();
        // The overlay moves up one pixel per pixel scrolled, clamped so it stops with only the
        // toolbar's height still showing. The image moves at half speed, using integer division.
        // Example: overlay 1080 and toolbar 168 give a minimum of -912; at scrollY 400 the overlay
        // is at -400 and the image at -200.
        ViewHelper.setTranslationY(mOverlayView, ScrollUtils.getFloat(-scrollY, minOverlayTransitionY, 0));
        ViewHelper.setTranslationY(mImageView, ScrollUtils.getFloat(-scrollY / 2, minOverlayTransitionY, 0));

        // Change alpha of overlay
        ViewHelper.setAlpha(mOverlayView, ScrollUtils.getFloat(scrollY / flexibleRange, 0, 1));

        // Translate Toolbar
        int toolbarTranslationY = scrollY < mImageHeight ? 0 : -scrollY;
        // The toolbar stays in place until scrolling passes the image height, then moves up with
        // the content.
        ViewHelper.setTranslationY(mToolbar, toolbarTranslationY);

        // Show/hide Action bar
        boolean actionBarVisible = (scrollY <= flexibleRange);
        // The toolbar is hidden once scrollY passes the flexible range, for example from scrollY
        // 913 with the numbers above.
        ComponentUtil.setVisibility(mToolbar, actionBarVisible ? View.VISIBLE : View.GONE);

        // Show/hide footer button bar
        mFooter.setVisibility(shouldShowFooter() ? View.VISIBLE : View.GONE);
    }

    /**
     * Subscribes each receiver to its event class. onDestroy undoes this through
     * unsubscribeFromEvents, so the two lists must change together.
     */
    public void subscribeToEvents() {
        LocalEventBus localBus = LocalEventBus.getInstance(parent.getApplicationContext());

        localBus.subscribe(ChallengeAcceptStartedEvent.class, challengeAcceptStartedEventReceiver);
        localBus.subscribe(ChallengeAcceptCompleteEvent.class, challengeAcceptCompleteEventReceiver);
        localBus.subscribe(ChallengeAcceptFailedEvent.class, challengeAcceptFailedEventReceiver);
        localBus.subscribe(ChallengeCompletionStartedEvent.class, challengeCompletionStartedEventReceiver);
        localBus.subscribe(ChallengeCompleteEvent.class, challengeCompleteEventReceiver);
        localBus.subscribe(ChallengeCompletionFailedEvent.class, challengeCompletionFailedEventReceiver);

        localBus.subscribe(VoteCompleteEvent.class, voteCompleteEventReceiver);
        localBus.subscribe(CommentCompleteEvent.class, commentCompleteEventReceiver);
    }

    /**
     * Removes each receiver that subscribeToEvents added.
     */
    public void unsubscribeFromEvents() {
        LocalEventBus localBus = LocalEventBus.getInstance(parent.getApplicationContext());

        localBus.unsubscribe(challengeAcceptStartedEventReceiver);
        localBus.unsubscribe(challengeAcceptCompleteEventReceiver);
        localBus.unsubscribe(challengeAcceptFailedEventReceiver);
        localBus.unsubscribe(challengeCompletionStartedEventReceiver);
        localBus.unsubscribe(challengeCompleteEventReceiver);
        localBus.unsubscribe(challengeCompletionFailedEventReceiver);

        localBus.unsubscribe(voteCompleteEventReceiver);
        localBus.unsubscribe(commentCompleteEventReceiver);
    }

    /**
     * The footer buttons show while the in-content response row is scrolled fully out of the
     * scroll view's bounds; getLocalVisibleRect returns false when no part of the row is visible.
     */
    private boolean shouldShowFooter() {
        Rect scrollBounds = new Rect();
        mScrollView.getHitRect(scrollBounds);
        return !mAfterScrollResponse.getLocalVisibleRect(scrollBounds);
    }

    @Override
    public void onDownMotionEvent() {}

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {}

    @Override
    public void onDestroy() {
        super.onDestroy();

        unsubscribeFromEvents();
    }

    /**
     * Caches the ID from the detail parent the first time it is found. While none is found, each
     * call reports an error through onObjectIdNull and returns null.
     */
    public String getObjectId() {
        if (objectId == null && detailParent != null) {
            objectId = detailParent.getObjectId();
        }
        if (objectId == null) {
            onObjectIdNull();
        }
        return objectId;
    }

    public void onObjectIdNull() {
        // Reports the missing ID through the base class's handleException, with this class named
        // in the message.
        handleException(new APIException(getClass() + ": Challenge ID not supplied"));
    }

    /**
     * Binds each challenge vote type to its data keys and its button resources. The constants read
     * LOL_NO and the other vote keys when the enum is first used; that use requires the outer
     * class to be initialized first, so its static block has already set them.
     */
    private enum VoteButtonType {

        /**
         * LOL uses the medium-difficulty label and icons. The three constants differ in type,
         * keys, label and icons, and share their background and color resources.
         */
        LOL(VoteTypeManager.Challenges.LOL, LOL_NO, RATED_LOL, LOL_PROCESSING, R.string.txt_challenge_difficulty_medium,
            R.drawable.btn_challenge_medium_csl, R.drawable.btn_challenges_bg, R.color.context_challenges,
            R.drawable.btn_challenge_medium_selected, R.drawable.btn_challenges_bg_selected, R.color
            .default_text_alt),
        EASY(VoteTypeManager.Challenges.EASY, EASY_NO, RATED_EASY, EASY_PROCESSING, R.string.txt_challenge_difficulty_easy,
            R.drawable.btn_challenge_easy_csl, R.drawable.btn_challenges_bg, R.color.context_challenges,
            R.drawable.btn_challenge_easy_selected, R.drawable.btn_challenges_bg_selected, R.color.default_text_alt),
        HARD(VoteTypeManager.Challenges.HARD, HARD_NO, RATED_HARD, HARD_PROCESSING, R.string.txt_challenge_difficulty_hard,
            R.drawable.btn_challenge_hard_csl, R.drawable.btn_challenges_bg, R.color.context_challenges,
            R.drawable.btn_challenge_hard_selected, R.drawable.btn_challenges_bg_selected, R.color.default_text_alt);

        private VoteType voteType;
        private String countParam;
        private String ratedStateParam;
        private String processingParam;
        private int labelResId;
        private int normalIconResId;
        private int normalBackgroundResId;
        private int normalTextColorResId;
        private int selectedIconResId;
        private int selectedBackgroundResId;
        private int selectedTextColorResId;

        VoteButtonType(VoteType voteType, String countParam, String ratedStateParam, String processingParam,
            int labelResId, int normalIconResId, int normalBackgroundResId, int normalTextColorResId, int selectedIconResId,
            int selectedBackgroundResId, int selectedTextColorResId) {
            this.voteType = voteType;
            this.countParam = countParam;
            this.ratedStateParam = ratedStateParam;
            this.processingParam = processingParam;
            this.labelResId = labelResId;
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

        public int getLabelResId() {
            return labelResId;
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
         * Returns the constant whose vote type is the same instance as the given one. It returns
         * null for null input or for any type that is not a VoteTypeManager.Challenges.
         */
        public static VoteButtonType from(VoteType type) {
            if (type != null && type instanceof VoteTypeManager.Challenges) {
                VoteTypeManager.Challenges challengesType = (VoteTypeManager.Challenges) type;
                for (VoteButtonType candidate : values()) {
                    if (candidate.getVoteType() == challengesType) {
                        return candidate;
                    }
                }
            }
            return null;
        }

        /**
         * Renders one button from the map: the label with its count, the selected look only when
         * the user claimed before and rated this type, and interaction only when the user claimed
         * before and nothing is processing.
         */
        public void updateButtonView(Button btn, MultiMap item, Resources res, View.OnClickListener listener) {
            if (btn != null) {
                int count = item.getInt(countParam);
                String label = res.getString(labelResId);
                // Example: a count of 12 and the easy label are both formatted through
                // txt_kpi_count_format to give the button text.
                btn.setText(res.getString(R.string.txt_kpi_count_format, label, String.valueOf(count)));

                boolean claimedBefore = item.getBoolean(CLAIMED_BEFORE);
                int iconResId, backgroundResId, txtColorResId;
                if (claimedBefore && item.getBoolean(ratedStateParam)) {
                    iconResId = selectedIconResId;
                    backgroundResId = selectedBackgroundResId;
                    txtColorResId = selectedTextColorResId;
                } else {
                    iconResId = normalIconResId;
                    backgroundResId = normalBackgroundResId;
                    txtColorResId = normalTextColorResId;
                }

                // Without a prior claim, the button gets the plain default background whatever its
                // rated state.
                btn.setBackgroundResource(claimedBefore ? backgroundResId : R.color.default_bg);
                ComponentUtil.setCompoundDrawableRelativeWithIntrinsicBounds(btn, iconResId, 0, 0, 0);
                btn.setTextColor(res.getColorStateList(txtColorResId));
                // Enabled only when the user claimed before and this type has no processing flag.
                // Without a prior claim, the click listener is removed as well.
                btn.setEnabled(claimedBefore && !item.getBoolean(processingParam));
                btn.setOnClickListener(claimedBefore ? listener : null);
            }
        }
    }
}
