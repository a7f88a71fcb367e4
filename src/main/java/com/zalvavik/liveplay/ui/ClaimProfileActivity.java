package com.zalvavik.liveplay.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.component.callback.GTListParent;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTDetailActivity;
import com.zalvavik.liveplay.ui.exception.NegligentParentException;

/**
 * Detail screen for one claim. It also acts as the list parent, reporting the claim scope and this
 * activity's object ID as the scope for child lists.
 */
public class ClaimProfileActivity extends GTDetailActivity implements GTListParent {
    /// data to immediately show on the activity
    private MultiMap initialData;
    /// the scope type is always the claim scope here
    private APIConnector.ListScope scopeType = APIConnector.ListScope.CLAIM;

    /**
     * Generates the parameters required by this activity.
     *
     * @param claimId The ID of the claim to get
     * @param data    A map of the parameters required by the child activity
     * @return the parameter bundle
     */
    public static Bundle generateParameterBundle(String claimId, MultiMap data) {
        return generateParameterBundle(claimId, null, data);
    }

    /**
     * Generates the parameters required by this activity.
     *
     * @param claimId The ID of the claim to get
     * @param title   The title to set
     * @param data    A map of the parameters required by the child activity
     * @return the parameter bundle
     */
    public static Bundle generateParameterBundle(String claimId, String title, MultiMap data) {
        Bundle bundle = GTDetailActivity.generateParameterBundle(claimId, title);
        if (data != null) {
            // The same key is read in unpackParamBundle and written in onSaveInstanceState. Null
            // data is never stored, so a missing key leaves initialData null.
            bundle.putSerializable("claimProfile.initialData", data);
        }
        return bundle;
    }

    /**
     * Unpacks a Bundle containing the parameter data.
     *
     * @param bundle The Bundle object that is saved
     * @return whether the bundle was unpacked
     */
    @Override
    protected boolean unpackParamBundle(Bundle bundle) {
        boolean result = false;
        // Initial data is read only after the base unpack succeeds. A bundle without the
        // initial-data key still counts as unpacked.
        if (super.unpackParamBundle(bundle)) {
            if (bundle.containsKey("claimProfile.initialData")) {
                initialData = MultiMap.getMultiMapFromSerializable(bundle.getSerializable("claimProfile.initialData"));
            }
            result = true;
        }
        return result;
    }

    /**
     * Puts all of values that needs to be persisted across orientation changes into a Bundle
     * object.
     *
     * @param outState The Bundle object that is saved
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (initialData != null) {
            // Uses the launch-parameter key, so the saved state carries the data under the same
            // name.
            outState.putSerializable("claimProfile.initialData", initialData);
        }
    }

    @Override
    protected String getAnalyticsScreenName() {
        return getString(R.string.analytics_key_view_claim_profile);
    }

    @Override
    protected String getDefaultFragmentTag() {
        return "fragment";
    }

    @Override
    protected Fragment getNewFragment(String tag) {
        // The tag is ignored. Every new fragment gets the same initialData, which may be null.
        return ClaimProfileFragment.newInstance(initialData);
    }

    @Override
    public APIConnector.ListScope getScopeType() {
        return scopeType;
    }

    @Override
    public String getScopeId() {
        return getObjectId();
    }

    @Override
    public void onListItemSelected(View view, MultiMap item) throws NegligentParentException {

    }
}
