/*
 * Detail screen for one challenge profile. Callers build its extras with generateParameterBundle,
 * which adds an image URL and an accept-in-progress flag to the base object id and name. onCreate
 * unpacks those extras before calling the superclass, so both fields are already set if the
 * superclass creates the fragment during its own onCreate. getNewFragment hands the flag to each
 * new ChallengeProfileFragment, and the image URL is exposed to other code through its getter and
 * setter.
 */
package com.zalvavik.liveplay.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.gtbase.GTDetailActivity;
import com.zalvavik.liveplay.gtbase.GTToolbarDetailActivity;

public class ChallengeProfileActivity extends GTToolbarDetailActivity {
    /*=================================*
     * Constants
     *=================================*/
    public static final String IMAGE_URL = "challengeProfile.imageUrl";

    public static final String ACCEPT_IN_PROGRESS = "challengeProfile.acceptInProgress";

    /*=================================*
     * Transient Variables
     *=================================*/

    private String imageUrl;

    private boolean acceptInProgress;

    /*=================================*
     * Static Methods
     *=================================*/

    public static Bundle generateParameterBundle(String objectId, String name, String imageUrl) {
        // Shortcut for callers with no acceptance under way; the flag is stored as false.
        return generateParameterBundle(objectId, name, imageUrl, false);
    }

    public static Bundle generateParameterBundle(String objectId, String name, String imageUrl, boolean acceptInProgress) {
        // Starts from the base bundle with the object id and name, then adds this screen's two
        // keys. A null imageUrl is still stored under its key.
        Bundle parameters = GTDetailActivity.generateParameterBundle(objectId, name);

        parameters.putString(IMAGE_URL, imageUrl);
        parameters.putBoolean(ACCEPT_IN_PROGRESS, acceptInProgress);

        return parameters;
    }

    /*=================================*
     * Public Methods
     *=================================*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Unpacking comes first so the superclass never runs with unset fields.
        unpackParamBundle(getIntent().getExtras());
        super.onCreate(savedInstanceState);
    }

    /*=================================*
     * Protected Methods
     *=================================*/

    @Override
    protected String getAnalyticsScreenName() {
        return getString(R.string.analytics_key_view_challenge_profile);
    }

    @Override
    protected boolean unpackParamBundle(Bundle b) {
        // When the base class rejects the bundle, this returns false straight away and leaves both
        // fields unchanged.
        boolean success = super.unpackParamBundle(b);

        if (!success) {
            return false;
        }

        // The URL is only replaced when its key is present, so a bundle without it keeps the
        // earlier value.
        if (b.containsKey(IMAGE_URL)) {
            imageUrl = b.getString(IMAGE_URL);
        }

        // getBoolean gives false when the key is absent.
        acceptInProgress = b.getBoolean(ACCEPT_IN_PROGRESS);

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (imageUrl != null) {
            // Saved under the same key that unpackParamBundle reads.
            savedInstanceState.putString(IMAGE_URL, imageUrl);
        }
    }

    @Override
    protected Fragment getNewFragment(String tag) {
        // Each new fragment gets the acceptInProgress value as it was last unpacked.
        return new ChallengeProfileFragment()
                .withAcceptInProgress(acceptInProgress);
    }

    @Override
    protected String getDefaultFragmentTag() {
        return "fragment";
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
