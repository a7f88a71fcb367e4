/*
 * Builds a Facebook feed post from intent extras (claim link, title, message, image) as soon as
 * the activity is created and shows it in a feed WebDialog. A completed or cancelled dialog
 * finishes the activity, and any other error shows an alert with the error text. No fragment is
 * used, since both fragment factory methods return null. A second path posts the same parameters
 * directly to the me/feed Graph endpoint in an async request, finishing on success or showing the
 * generic alert on error. Without an active session neither path does anything.
 */
package com.zalvavik.liveplay.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.gtbase.GTDetailActivity;
import com.zalvavik.liveplay.util.LogUtil;

import java.util.Arrays;
import java.util.List;

public class FacebookShareActivity extends GTDetailActivity {
    public static final String CLAIM_ID = "claimId";
    public static final String MESSAGE = "message";
    public static final String TITLE = "challengeTitle";
    public static final String IMG_LRG = "imageLarge";
    /**
     * Read once, when the class is initialised, from the application's resources.
     */
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList(App.getContext().getResources().getStringArray(R.array.setting_fb_publish_permissions));

    @Override
    protected Fragment getNewFragment(String tag) {
        return null;
    }

    @Override
    protected String getDefaultFragmentTag() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String claimId = intent.getStringExtra(CLAIM_ID);
        String imageLarge = intent.getStringExtra(IMG_LRG);
        String message = intent.getStringExtra(MESSAGE);
        String title = intent.getStringExtra(TITLE);

        Bundle fbParameters = new Bundle();
        // The link is the configured claim link base followed by the claim id from the intent.
        fbParameters.putString("link", C.facebook.sharing.claimLinkUrl + claimId);
        fbParameters.putString("name", title);
        // An absent or empty message is sent as an empty string, so the key is always present.
        if (!TextUtils.isEmpty(message)) {
            fbParameters.putString("message", message);
        } else {
            fbParameters.putString("message", "");
        }
        fbParameters.putString("picture", imageLarge);
        fbParameters.putString("caption", getString(R.string.setting_fb_caption));
        fbParameters.putString("description", getString(R.string.setting_fb_description));

        publishStory(fbParameters);
    }

    private void publishStory(Bundle postParams) {
        // With no active session no dialog is shown and the activity stays open.
        Session session = Session.getActiveSession();
        if (session != null) {
            WebDialog feedDialog = (
                    new WebDialog.FeedDialogBuilder(this,
                            session,
                            postParams))
                    .build();
            feedDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {

                @Override
                public void onComplete(Bundle values, FacebookException error) {
                    // Success and cancellation both finish the activity; any other error leaves it
                    // open behind the alert.
                    if (error == null) {
                        finish();
                    } else if (error instanceof FacebookOperationCanceledException) {
                        // User clicked the "x" button
                        finish();
                    } else {
                        // Generic, ex: network error
                        showFacebookShareError(error.toString());
                    }
                }

            });
            feedDialog.show();
        }
    }

    /**
     * Posts the same parameters to me/feed on a background task; the callback finishes the
     * activity on success, and on error shows the alert without detail while logging the error
     * message.
     */
    private void publishStoryAgain(Bundle postParams) {
        Session session = Session.getActiveSession();
        if (session != null) {
            Request.Callback callback = new Request.Callback() {
                public void onCompleted(Response response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        showFacebookShareError();

                        LogUtil.log("Facebook Share error SECOND TIME:", error.getErrorMessage());
                    } else {
                        finish();
                    }
                }
            };

            Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }
    }

    private void showFacebookShareError() {
        showFacebookShareError(null);
    }

    private void showFacebookShareError(String errorMsg) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        // The error text is appended to the localized prefix; a null message gives the prefix
        // alone.
        alertBuilder.setMessage(getString(R.string.txt_error_facebook_share) + (errorMsg == null ? "" : errorMsg));
        // The OK handler does nothing, so the button only dismisses the alert and the activity
        // stays open.
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertFacebookFail = alertBuilder.create();
        // Touches outside the alert do not dismiss it, so the user has to press OK.
        alertFacebookFail.setCanceledOnTouchOutside(false);
        alertFacebookFail.show();
    }

}
