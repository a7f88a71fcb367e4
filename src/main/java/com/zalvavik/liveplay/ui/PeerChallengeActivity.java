/*
 * Hosts a single PeerChallengeFragment for one challenge, with optional share text, both passed in
 * the launch intent's extras. generateParameterBundle builds those extras, and unpackParamBundle
 * reads them back into fields. onCreate unpacks before calling the base onCreate, so both fields
 * are already set if the base class builds the fragment then.
 */
package com.zalvavik.liveplay.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTListActivity;
import com.zalvavik.liveplay.ui.exception.NegligentParentException;

public class PeerChallengeActivity extends GTListActivity {


    //BEGIN BUNDLE PARAM KEYS
    private static final String CHALLENGE_ID = "peerChallenge.challengeId";
    private static final String SHARE_TEXT = "peerChallenge.shareText";
    //END BUNDLE PARAM KEYS

    protected String challengeId;
    private String shareText;

    /**
     * A null argument is left out rather than stored. Example: ("42", null) yields a bundle with
     * only the challenge id, and unpacking it leaves shareText null.
     */
    public static Bundle generateParameterBundle(String challengeId, String shareText)
    {
        Bundle parameterBundle = new Bundle();

        if(challengeId != null)
        {
            parameterBundle.putString(PeerChallengeActivity.CHALLENGE_ID, challengeId);
        }

        if(shareText != null)
        {
            parameterBundle.putString(PeerChallengeActivity.SHARE_TEXT, shareText);
        }

        return parameterBundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // getExtras() can return null, which unpackParamBundle accepts and treats as not ready.
        unpackParamBundle(getIntent().getExtras());
        super.onCreate(savedInstanceState);

    }

    @Override
    protected boolean unpackParamBundle(Bundle paramBundle)
    {

        // Readiness depends only on the challenge id key; share text is optional.
        boolean ready = false;

        if(paramBundle != null)
        {
            if(paramBundle.containsKey(PeerChallengeActivity.CHALLENGE_ID))
            {
                challengeId = paramBundle.getString(PeerChallengeActivity.CHALLENGE_ID);
                ready = true;
            }

            if(paramBundle.containsKey(PeerChallengeActivity.SHARE_TEXT))
            {
                shareText = paramBundle.getString(PeerChallengeActivity.SHARE_TEXT);
            }
        }

        return ready;
    }

    @Override
    protected Fragment getNewFragment(String tag) {

        // The tag is ignored: every call builds a fragment from the unpacked fields.
        return PeerChallengeFragment.newInstance(challengeId).withShareText(shareText);
    }

    @Override
    protected String getDefaultFragmentTag() {
        // There is one fixed tag because this activity only ever hosts one fragment.
        return "fragment";
    }

    @Override
    public void onListItemSelected(View v, MultiMap item) throws NegligentParentException {

        // Every call throws, so this activity handles no list item selection.
        throw new NegligentParentException();
    }
}
