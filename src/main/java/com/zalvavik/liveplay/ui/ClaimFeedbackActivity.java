/*
 * Hosts ClaimFeedbackFragment and holds the state that fragment shows: the claim response, the
 * challenge id and the photo-claim flag, which the fragment reads through the getters.
 * unpackParamBundle fills these from a bundle, and onSaveInstanceState writes them back under the
 * same keys. A saved state and the original extras therefore unpack the same way.
 */
package com.zalvavik.liveplay.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTDetailActivity;

import java.io.Serializable;

/**
 * This Activity displays the ClaimFeedbackFragment,
 * which displays response data to a claim request.
 *
 * @see com.zalvavik.liveplay.ui.ClaimFeedbackFragment
 */
public class ClaimFeedbackActivity extends GTDetailActivity {
    /*=================================*
     * Transient Variables
     *=================================*/

    private String challengeId;

    /**
     * Response data the fragment displays in place of fetching its own.
     */
    private MultiMap claimResponse;

    /**
     * Chooses which feedback message the fragment shows.
     */
    private boolean photoClaim;

    /*=================================*
     * Protected Methods
     *=================================*/

    @Override
    protected String getAnalyticsScreenName() {
        return getString(R.string.analytics_key_view_claim_feedback);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (claimResponse != null) {
            // These keys must match the ones unpackParamBundle reads.
            savedInstanceState.putSerializable("claimResponse", claimResponse);
        }

        // Written even when null, unlike claimResponse, which is only saved when present.
        savedInstanceState.putString("challengeId", challengeId);
        savedInstanceState.putBoolean("isPhotoClaim", photoClaim);
    }

    @Override
    protected boolean unpackParamBundle(Bundle b) {
        // The base result is ignored; success here depends only on whether the bundle is non-null.
        super.unpackParamBundle(b);

        if (b != null) {
            challengeId = b.getString("challengeId");
            // Missing keys leave challengeId null and the flag false.
            photoClaim = b.getBoolean("isPhotoClaim");

            Serializable claim = b.getSerializable("claimResponse");
            // getSerializable returns an untyped Serializable, so MultiMap's helper turns it back
            // into a MultiMap.
            claimResponse = MultiMap.getMultiMapFromSerializable(claim);
        }

        return (b != null);
    }

    @Override
    protected Fragment getNewFragment(String tag) {
        return new ClaimFeedbackFragment();
    }

    @Override
    protected String getDefaultFragmentTag() {
        return "fragment";
    }

    public String getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }

    public MultiMap getClaimResponse() {
        return claimResponse;
    }

    public void setClaimResponse(MultiMap claimResponse) {
        this.claimResponse = claimResponse;
    }

    public boolean isPhotoClaim() {
        return photoClaim;
    }

    public void setPhotoClaim(boolean photoClaim) {
        this.photoClaim = photoClaim;
    }
}
