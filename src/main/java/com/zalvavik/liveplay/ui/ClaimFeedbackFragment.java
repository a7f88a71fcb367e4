/*
 * Shows the result of a claim: the points earned, an optional unlocked-challenge note, the last
 * reward item and a completion message. It then lets the user rate the challenge's difficulty. The
 * data comes from the hosting ClaimFeedbackActivity: getData and restoreFromSavedState copy the
 * challenge id from it, and getData passes the activity's claim response to displayData.
 * displayData takes field names one after another from the inherited fields, so each getNext call
 * stands for one position, and adding or removing a call shifts every later name. A rating click
 * sends a vote through API with a VoteHandler and swaps the buttons for a thank-you message
 * straight away, putting the buttons back if the vote fails.
 */
package com.zalvavik.liveplay.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.component.callback.VoteHandler;
import com.zalvavik.liveplay.component.callback.VoteListener;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.type.VoteType;
import com.zalvavik.liveplay.component.type.VoteTypeManager;
import com.zalvavik.liveplay.gtbase.GTDataFragment;
import com.zalvavik.liveplay.util.ComponentUtil;
import com.zalvavik.liveplay.util.DisplayUtil;

import java.util.List;

public class ClaimFeedbackFragment extends GTDataFragment {
    /*==========================================================*
     * Fields
     *==========================================================*/

    /*---------------------*
     * Parent
     *---------------------*/

    private ClaimFeedbackActivity feedbackParent;

    /*---------------------*
     * Private
     *---------------------*/

    private String challengeId;

    /*==========================================================*
     * Lifecycle Methods
     *==========================================================*/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // With any other host, feedbackParent stays null, so getData shows nothing and challengeId
        // stays null, which makes rating clicks do nothing.
        if (parent instanceof ClaimFeedbackActivity) {
            feedbackParent = (ClaimFeedbackActivity) parent;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_challenge_feedback, container, false);
    }

    /*---------------------------------*
     * Protected Methods
     *---------------------------------*/

    @Override
    protected String[] getDataProjectionArray() {
        // Projection for the claim API response this screen shows.
        return getStringArray(R.array.projection_claim_api);
    }

    @Override
    protected boolean getData() {
        // The base result is returned unchanged; what is displayed comes from the activity.
        boolean success = super.getData();

        if (feedbackParent != null) {
            // The Activity data will be used instead
            MultiMap claimResponse = feedbackParent.getClaimResponse();
            challengeId = feedbackParent.getChallengeId();
            // Shows the response held by the activity. If it is null, displayData only runs the
            // base step.
            displayData(claimResponse);
        }

        return success;
    }

    @Override
    protected boolean restoreFromSavedState(Bundle savedInstanceState) {
        // The restored claim response is shown without getData, so challengeId is copied here too.
        if (feedbackParent != null) {
            challengeId = feedbackParent.getChallengeId();
        }
        return super.restoreFromSavedState(savedInstanceState);
    }

    @Override
    public void displayData(MultiMap data) {
        super.displayData(data);

        if (data != null) {
            // Skip the fields that are not displayed
            fields.getNext();
            fields.getNext();
            fields.getNext();
            // These are positions 4 to 6 of the sequence. Positions 7 and 8 are then skipped,
            // positions 9 to 11 name the item list and its name and large-image fields, and
            // position 12 is skipped.
            String COMPLETION_MSG = fields.getNext();
            String POINTS = fields.getNext();
            String UNLOCKED_CHALLENGE = fields.getNext();

            fields.getNext();
            fields.getNext();

            String ITEMS = fields.getNext();
            String ITEM_NAME = fields.getNext();
            String ITEM_IMG_LRG = fields.getNext();
            fields.getNext();

            View rootView = getView();

            if (rootView != null) {
                // Photo claims get a different base message.
                boolean photoClaim = feedbackParent.isPhotoClaim();
                boolean unlockedChallenge = data.getBoolean(UNLOCKED_CHALLENGE);

                int feedbackMsgResId;

                if (photoClaim) {
                    feedbackMsgResId = R.string.txt_claimfeedback_photo;
                } else {
                    feedbackMsgResId = R.string.txt_claimfeedback_standard;
                }

                // For a non-photo claim that unlocked a challenge, this gives the standard
                // message, a space, then the unlocked-challenge text. Otherwise it is the base
                // message alone.
                String feedback = getString(feedbackMsgResId) +
                        (unlockedChallenge ? " " + getString(R.string.txt_claimfeedback_unlockedchallenge) : "");

                ComponentUtil.setText(
                        (TextView) rootView.findViewById(R.id.txtDoActivityFeedbackPointsDesc),
                        feedback);

                // points is passed twice, once to pick the plural form and once as the format
                // argument, so a value of 1 selects the singular string.
                int points = data.getInt(POINTS);
                ComponentUtil.setText(
                        (TextView) rootView.findViewById(R.id.txtDoActivityFeedbackPoints),
                        getQuantityString(R.plurals.plu_claimfeedback_points, points, points));

                List<MultiMap> items = data.getList(ITEMS);
                // The item block is hidden when the list is null or empty.
                boolean hasItem = (items != null && !items.isEmpty());
                ComponentUtil.setVisibility(rootView, R.id.ltDoActivityFeedbackItem,
                        (hasItem ? View.VISIBLE : View.GONE));

                if (hasItem) {
                    // Select the last item to display
                    MultiMap item = items.get(items.size() - 1);
                    ComponentUtil.setText(
                            (TextView) rootView.findViewById(R.id.txtDoActivityFeedbackItemName),
                            item, ITEM_NAME);

                    String imgUrl = item.getString(ITEM_IMG_LRG);
                    ImageView imgItem = (ImageView) rootView.findViewById(R.id.imgDoActivityFeedbackItem);

                    // The image is only bound when both the view and a non-empty URL exist;
                    // otherwise the view keeps whatever it showed before.
                    if (imgItem != null && !TextUtils.isEmpty(imgUrl)) {
                        DisplayUtil.bindUrlImage(
                                imgItem,
                                imgUrl,
                                R.drawable.placeholder_reward_loading);
                    }
                }

                String completionMessage = data.getString(COMPLETION_MSG);
                // TextUtils.isEmpty treats null and "" alike, so a missing message hides its
                // layout.
                boolean hasCompletionMessage = !TextUtils.isEmpty(completionMessage);
                ComponentUtil.setVisibility(
                        rootView,
                        R.id.ltDoActivityFeedbackCompletionMessage,
                        (hasCompletionMessage ? View.VISIBLE : View.GONE));

                if (hasCompletionMessage) {
                    ComponentUtil.setText(
                            (TextView) rootView.findViewById(R.id.txtDoActivityFeedbackCompletionMessage),
                            completionMessage);
                }

                // Set response buttons
                ComponentUtil.setOnClickListener(rootView, R.id.btnChallengeEasy, this);
                ComponentUtil.setOnClickListener(rootView, R.id.btnChallengeLOL, this);
                ComponentUtil.setOnClickListener(rootView, R.id.btnChallengeHard, this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        boolean voteAction = false;
        VoteType vt = null;

        // Only the three rating buttons set a vote type. Any other id leaves voteAction false, so
        // vt is never used while null.
        switch(v.getId()) {
            case R.id.btnChallengeEasy:
                voteAction = true;
                vt = VoteTypeManager.Challenges.EASY;
                break;
            case R.id.btnChallengeLOL:
                voteAction = true;
                vt = VoteTypeManager.Challenges.LOL;
                break;
            case R.id.btnChallengeHard:
                voteAction = true;
                vt = VoteTypeManager.Challenges.HARD;
                break;
            default:
                break;
        }

        // Without a challenge id, taken from the activity in getData or restoreFromSavedState, the
        // click does nothing.
        if (voteAction && challengeId != null) {
            vt.sendAnalyticsStartEvent();

            // onVoteComplete ignores the result because the thank-you state is already shown.
            // onVoteFail puts the buttons back and replaces the header with a failure message.
            VoteHandler vh = new VoteHandler(new VoteListener() {
                @Override
                public void onVoteComplete(String objectId,
                                           VoteType voteType,
                                           MultiMap returnedData) {
                    // Do nothing.
                }

                @Override
                public void onVoteFail(int errorCode,
                                       VoteType voteType,
                                       Exception e) {
                    View rootView = getView();

                    if (rootView != null) {
                        ComponentUtil.setVisibility(rootView, R.id.ltFeedbackResponseButtons, View.VISIBLE);
                        ComponentUtil.setVisibility(rootView, R.id.txtUsefulFeedback, View.GONE);
                        ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtRateChallengeHeader),
                                getString(R.string.txt_failure_claimfeedback_voting));
                    }
                }
            },
                    challengeId,
                    vt,
                    -1,
                    parent.getApplicationContext());

            // The handler passed to API receives the outcome of doVote through the listener above.
            API api = new API(vh, getStringArray(R.array.projection_vote));
            api.doVote(challengeId, vt);

            View rootView = getView();

            // Runs right after sending, before the outcome is known. INVISIBLE keeps the button
            // row's space in the layout, and onVoteFail reverses all three changes.
            if (rootView != null) {
                // Hide the button layout and display a thank you message.
                ComponentUtil.setVisibility(rootView, R.id.ltFeedbackResponseButtons, View.INVISIBLE);
                ComponentUtil.setVisibility(rootView, R.id.txtUsefulFeedback, View.VISIBLE);
                ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtRateChallengeHeader),
                        getString(R.string.txt_claimfeedback_difficulty_thankyou));
            }
        }
    }
}
