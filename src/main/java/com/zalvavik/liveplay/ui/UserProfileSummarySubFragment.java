/*
 * Shows the bio and hi-5 count from the data of the enclosing UserProfileFragment. In
 * onActivityCreated it registers with that parent as a data listener and shows the parent's
 * current map; in onDestroy it removes itself again. The bio block also appears with placeholder
 * text when the profile shown belongs to the signed-in user.
 */
package com.zalvavik.liveplay.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTObservableScrollFragment;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.util.ComponentUtil;

public class UserProfileSummarySubFragment extends GTObservableScrollFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_profile_summary, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers and displays only when the parent object is a UserProfileFragment; otherwise
        // the view keeps its layout defaults.
        Object parentObj = getParentObject(getActivity());
        if (parentObj instanceof UserProfileFragment) {
            UserProfileFragment userParent = (UserProfileFragment) parentObj;
            // add data listener to parent
            userParent.addDataListener(this);
            // display data from parent
            displayData(userParent.getDataMap());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Object parentObj = getParentObject(getActivity());
        if (parentObj instanceof UserProfileFragment) {
            UserProfileFragment userParent = (UserProfileFragment) parentObj;
            // remove self from parent's data listeners
            userParent.removeDataListener(this);
        }
    }

    @Override
    protected String[] getDataProjectionArray() {
        // Returns an empty projection because the data comes from the parent fragment.
        return new String[0];
    }

    @Override
    public void displayData(MultiMap data) {
        super.displayData(data);
        if (data != null) {
            View rootView = getView();
            if (rootView != null) {
                String bio = data.getString(UserProfileFragment.BIO);
                // visibility
                boolean showBio = !TextUtils.isEmpty(bio) || isCurrentUser();
                ComponentUtil.setVisibility(rootView, R.id.ltUserProfileBio, showBio ? View.VISIBLE : View.GONE);
                if (showBio) {
                    // set text
                    TextView txtBio = (TextView) rootView.findViewById(R.id.txtUserProfileBio);
                    if (txtBio != null) {
                        if (TextUtils.isEmpty(bio)) {
                            txtBio.setText(getString(R.string.txt_userprofile_bio_placeholder));
                            // The placeholder uses a different text color from a real bio; the
                            // else branch sets the default color back, because the same TextView
                            // shows both.
                            txtBio.setTextColor(getResources().getColor(R.color.btn_pressed));
                        } else {
                            txtBio.setText(bio);
                            txtBio.setTextColor(getResources().getColor(R.color.default_text));
                        }
                    }
                }
                // Set on every call, whether or not the bio block is shown.
                ComponentUtil.setText((TextView) rootView.findViewById(R.id.txtUserProfileHi5Count), data.getString
                        (UserProfileFragment.HI5_NO));
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Compares this profile's ID in `data` with the session user ID; it returns false while `data`
     * or its ID is null.
     */
    private boolean isCurrentUser() {
        String objectId = getObjectId();
        return objectId != null && objectId.equals(AppSession.curUserId());
    }

    public String getObjectId() {
        return data == null ? null : data.getString(UserProfileFragment.ID);
    }

    @Override
    protected void setLayoutParams(View bufferView, int headerPadding) {
        // Sizes the buffer view to the full width and to the given header padding as its height.
        bufferView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerPadding));
    }
}
