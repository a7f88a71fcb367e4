package com.zalvavik.liveplay.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptFailedEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptStartedEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptCompleteEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeAcceptFailedEventReceiver;
import com.zalvavik.liveplay.broadcast.receivers.ChallengeCompleteEventReceiver;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptHandler;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptListener;
import com.zalvavik.liveplay.component.callback.ChallengeCompleteListener;
import com.zalvavik.liveplay.component.view.LocalFileImageButton;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.gtbase.GTDetailActivity;
import com.zalvavik.liveplay.service.AppCurrentLocationService;
import com.zalvavik.liveplay.service.ClaimChallengeService;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.dialog.AttachPhotoDialogFragment;
import com.zalvavik.liveplay.ui.exception.UserInputException;
import com.zalvavik.liveplay.util.ComponentUtil;
import com.zalvavik.liveplay.util.DisplayUtil;
import com.zalvavik.liveplay.util.FileUtil;
import com.zalvavik.liveplay.util.IntentUtil;
import com.zalvavik.liveplay.util.LocationUtil;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.net.UnknownServiceException;
import java.util.Arrays;
import java.util.List;

public class ClaimChallengeActivity extends GTDetailActivity implements ChallengeAcceptListener, ChallengeCompleteListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		AttachPhotoDialogFragment.AttachPhotoDialogListener {

	/**
	 * Static code block to read configurations from resource xml.
	 */

	static {
		// Runs once at class load, so App.getContext() must already return a usable context before
		// this Activity class is first touched. The block sits above the declarations of
		// CUSTOM_SHARING_ENABLED and PUBLISH_PERMISSIONS, so it may only assign these blank finals
		// by simple name and must not read them.
		final Resources res = App.getContext().getResources();
		CUSTOM_SHARING_ENABLED = res.getBoolean(R.bool.setting_fb_enable_custom_sharing);
		PUBLISH_PERMISSIONS = Arrays.asList(res.getStringArray(R.array.setting_fb_publish_permissions));
	}

	/**
	 * <p>A parameter bundle key to identify the challenge's title.</p>
	 */
	public static final String CHALLENGE_TITLE = "challengeTitle";

	/**
	 * <p>A parameter bundle key to identify the challenge's image url.</p>
	 */
	public static final String CHALLENGE_IMAGE = "challengeImgUrl";

	/**
	 * <p>A parameter bundle key to mark a challenge as photo required.</p>
	 */
	public static final String CHALLENGE_PHOTO_REQUIRED = "challengePhotoRequired";

	/**
	 * <p>A parameter bundle key to attach a previously accepted challenge's Id.</p>
	 */
	public static final String CHALLENGE_ID = "challengeId";

	/**
	 * <p>A parameter bundle key to attach a claim's file Uri on save instance state.</p>
	 */
	public static final String CLAIM_FILE_URI = "claimFileUri";

	/**
	 * <p>A parameter bundle key to attach a text content to be associated with a claim.</p>
	 */
	public static final String CLAIM_TEXT = "claimText";

	/**
	 * <p>A parameter bundle key to indicate if a claim should be posted to Twitter or not.</p>
	 */
	public static final String CLAIM_POST_TWITTER = "postTweet";

	/**
	 * <p>A parameter bundle key to indicate if a claim should be posted to Facebook or not.</p>
	 */
	public static final String CLAIM_POST_FACEBOOK = "postFacebook";

	/**
	 * <p>A parameter bundle key to indicate if a claim should be posted with Feedback Mute or not.</p>
	 */
	public static final String CLAIM_MUTE_FEEDBACK = "muteFeedback";

	/**
	 * <p>A parameter bundle key for a selected challenge's position in the list on save instance state.</p>
	 */
	public static final String POSITION = "item.position";

	/**
	 * <p>A parameter bundle key containing the bundled image's file path for a new claim.</p>
	 */
	public static final String CLAIM_FILE_PATH = "claimFilePath";

	/**
	 * <p>A parameter bundle key containing the bundled image's mime type for a new claim.</p>
	 */
	public static final String CLAIM_FILE_TYPE = "claimFileType";

	/**
	 * <p>A parameter bundle key for a claim's option id.</p>
	 */
	public static final String CLAIM_OPTION_ID = "claimOptionId";

	/**
	 * <p>The default file extension to be used when no file extension could be derived for the attached image. It contains an empty String representation so as to indicate a missing extension value.</p>
	 */
	public static final String DEFAULT_PHOTO_EXTENSION = "";

	/**
	 * <p>The default mime type to be used when no mime type could be derived for the attached image.</p>
	 */
	public static final String DEFAULT_PHOTO_MIME_TYPE = "image/jpeg";

	/**
	 * <p>A parameter bundle key for saving the current state of a {@link #acceptInProgress} on save instance state.</p>
	 */
	public static final String ACCEPT_IN_PROGRESS = "claimChallenge.acceptInProgress";

	/**
	 * <p>A parameter bundle key for saving the current state of a {@link #photoAttached} on save instance state.</p>
	 */
	public static final String PHOTO_ATTACHED = "claimChallenge.photoAttached";

	/**
	 * <p>A persistent preference key for saving the current state of a {@link #cbFacebookShare} Checkbox.</p>
	 */
	private static final String FACEBOOK_PUBLISH_OPTION = "claimChallenge.publishOption";

	/**
	 * <p>A parameter bundle key for saving the current state of an active {@link #CUSTOM_SHARING_ENABLED facebook share request} on save instance state.</p>
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	/**
	 * <p>Specifies if this app is configured for using Facebook connect.</p>
	 */
	private static final boolean HAS_FACEBOOK = App.getContext().getResources().getBoolean(R.bool.setting_login_facebook);

	/**
	 * <p>Specifies if this app is configured for using custom facebook sharing.</p>
	 */
	private static final boolean CUSTOM_SHARING_ENABLED;

	/**
	 * <p>A list of publish permissions which are included in this app name space, useful for calls that require checking or asking of certain permissions frequently.</p>
	 * 
	 * @see Session#getPermissions()
	 * @see Session#isPermissionGranted(String)
	 */
	private static final List<String> PUBLISH_PERMISSIONS;

	/**
	 * <p>The MediaType to be used for most operations in this Activity.</p>
	 */
	public static FileUtil.MediaType IMAGE_MEDIA_TYPE = FileUtil.MediaType.IMAGE;

	/**
	 * <p>A built-in intent code used to indicate a camera operation in progress.</p>
	 */
	protected static final int CAMERA_INTENT = 11;

	/**
	 * <p>A built-in intent code used to indicate a gallery operation in progress.</p>
	 */
	protected static final int GALLERY_INTENT = 12;

	/**
	 * <p>A built-in intent code used to indicate a facebook permission operation in progress.</p>
	 */
	protected static final int FB_PERMISSIONS_CODE = 13;

	/**
	 * <p>A built-in intent code used to indicate a crop operation in progress.</p>
	 */
	protected static final int PIC_CROP_INTENT = 14;

	/**
	 * <p>The challenge's title for display.</p>
	 */
	private String challengeTitle;

	/**
	 * <p>The challenge's image url.</p>
	 */
	private String challengeImage;

	/**
	 * <p>Indicates whether a photo is required for this challenge.</p>
	 */
	private boolean photoRequired;

	/**
	 * <p>Indicates whether a photo has already been attached or not.</p>
	 */
	private boolean photoAttached;

	/**
	 * <p>Indicates that the user is currently waiting for a reply for a challenge accept request.</p>
	 */
	private boolean acceptInProgress;

	/**
	 * <p>Holds the file path for a previously attached image intended to be bundled along a new claim.</p>
	 */
	private String imageFilePath;

	/**
	 * Holds the Uri reference for a previously attached image intended to be bundled along a new claim.
	 */
	private Uri imageUri;

	/**
	 * <p>Holds the mime type for a previously attached image intended to be bundled along a new claim.</p>
	 */
	private String imageMimeType;

	/**
	 * <p>Holds the claim text for submission, only if verified by {@link #verifyUserInput()}.</p>
	 * <p>A value would be set by {@link #getClaimText()} being successful after calling {@link #verifyUserInput()}. It would be reset if a new verification is not successful.</p>
	 */
	private String verifiedClaimText;

	/**
	 * <p>Specifies whether a facebook share is pending the result of reauthorization.</p>
	 */
	private boolean pendingPublishReauthorization = false;

	/**
	 * <p>Checkbox to indicate whether to post on Facebook</p>
	 */
	private CheckBox cbFacebookShare;

	/**
	 * <p>A reference of the position of this item in a list view, for use when the user comes back to check this list.</p>
	 */
	private int position = -1;

	/**
	 * Session handler.
	 */
	private UiLifecycleHelper facebookUiHelper;

	private ChallengeAcceptCompleteEventReceiver challengeAcceptCompleteEventReceiver;
	private ChallengeAcceptFailedEventReceiver challengeAcceptFailedEventReceiver;
	private ChallengeCompleteEventReceiver challengeCompleteEventReceiver;

	/**
	 * True only between a service start in onResume and the matching stop in onPause.
	 */
	private boolean locationSvcBound;

	/**
	 * <p>Generates a parameter bundle for this Activity, with no photo required.</p>
	 * 
	 * @param challengeTitle String : The title of the challenge. It is required to inform the user about the challenge to be completed.
	 * @param challengeImage String : The image url of the challenge.
	 * @param position int : Indicates the position of the selected challenge in a list.
	 * 
	 * @return Bundle : The parameter bundle for this Activity.
	 * 
	 * @see #generateParameterBundle(String, String, String, boolean, int)
	 */
	public static Bundle generateParameterBundle(String challengeId, String challengeTitle, String challengeImage, int position) {
		// Same as the full overload with photoRequired false.
		return generateParameterBundle(challengeId, challengeTitle, challengeImage, false, position);
	}

	/**
	 * <p>Generates a parameter bundle for this Activity.</p>
	 * 
	 * @param challengeId String : The id of the challenge. It is required to notify the user of a completion on this Activity's submit, through the api's response message, as well as sharing on facebook.
	 * @param challengeTitle String : The title of the challenge. It is required to inform the user about the challenge to be completed.
	 * @param challengeImage String : The image url of the challenge.
	 * @param photoRequired boolean : Indicates whether a photo is required or not.
	 * @param position int : Indicates the position of the selected challenge in a list.
	 * 
	 * @return Bundle : The parameter bundle for this Activity.
	 */
	public static Bundle generateParameterBundle(String challengeId, String challengeTitle, String challengeImage,
			boolean photoRequired, int position) {
		// Title and image are put only when non-null. unpackParamBundle then leaves those fields
		// null, and onCreate hides the image view.
		final Bundle bundle = generateParameterBundle(challengeId);
		if (null != challengeTitle) {
			bundle.putString(CHALLENGE_TITLE, challengeTitle);
		}

		if (null != challengeImage) {
			bundle.putString(CHALLENGE_IMAGE, challengeImage);
		}

		bundle.putBoolean(CHALLENGE_PHOTO_REQUIRED, photoRequired);
		bundle.putInt(POSITION, position);

		return bundle;
	}

	/**
	 * <p>Adds the param for acceptInProgress to the bundle provided.</p>
	 * 
	 * @param bundle Bundle : The bundle to add param to.
	 * @param acceptInProgress boolean : Indicating whether an acceptance is still in progress.
	 * 
	 * @return Bundle : The bundle passed in, with accceptInProgress added; Or a new bundle if a null was passed.
	 */
	public static Bundle addAcceptInProgress(Bundle bundle, boolean acceptInProgress) {
		// A null bundle is replaced by a new one, so the result is never null.
		if (null == bundle) {
			bundle = new Bundle();
		}

		bundle.putBoolean(ACCEPT_IN_PROGRESS, acceptInProgress);
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class
		// initialises.
		delaySessionCheck = true; // Delay session check until needed.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_do_challenge);
		// When acceptInProgress is already true here, the accept request is sent again from this
		// instance. ACCEPT_IN_PROGRESS is written into a bundle only by addAcceptInProgress.
		if (acceptInProgress) {
			acceptChallenge();
		}

		if (HAS_FACEBOOK) {
			// facebookUiHelper stays null when HAS_FACEBOOK is false; onSaveInstanceState checks
			// for that before using it.
			initUiHelper(savedInstanceState);
		}

		final TextView txtChallenge = (TextView) findViewById(R.id.txtDoChallengeText);
		ComponentUtil.setText(txtChallenge, challengeTitle);
		
		final ImageView imgChallenge = (ImageView) findViewById(R.id.imgDoChallengePhoto);
		if (null != imgChallenge) {
			final boolean hasImageUrl = null != challengeImage;
			// With no image URL, the image view is hidden rather than left showing an empty frame.
			ComponentUtil.setVisibility(imgChallenge, hasImageUrl ? View.VISIBLE : View.GONE);
			if (hasImageUrl) {
				DisplayUtil.bindUrlImage(imgChallenge, challengeImage, R.drawable.placeholder_image_loading);
			}
		}
		
		// Set the initial state of the submit button
		updateSubmitButton();

		ComponentUtil.setOnClickListener(findViewById(R.id.btnDoActivityAttachPhoto), this);
		ComponentUtil.setOnClickListener(findViewById(R.id.ltFacebook), this);
		ComponentUtil.setOnClickListener(findViewById(R.id.btnDoChallengeViewDetails), this);
		
		// The layout contains a progress fragment by default
		hideLoadingFragment();

		challengeAcceptCompleteEventReceiver = new ChallengeAcceptCompleteEventReceiver(this);
		challengeAcceptFailedEventReceiver = new ChallengeAcceptFailedEventReceiver(this);
		challengeCompleteEventReceiver = new ChallengeCompleteEventReceiver(this);
		// Receivers are created and subscribed once per onCreate and released in onDestroy through
		// unsubscribeFromEvents.
		subscribeToEvents();
	}

	/**
	 * <p>Updates the state and icons for drawing the facebook share checkbox.</p>
	 * 
	 * <p>If {@link #CUSTOM_SHARING_ENABLED custom sharing is enabled}, it makes a session check call and completes {@link #drawFacebookCheckbox(Session)} within the callback. Otherwise, it just makes a direct {@link #drawFacebookCheckbox(Session)} call with a null session.</p>
	 */
	private void drawFacebookCheckbox() {
		final Session session = Session.getActiveSession();
		cbFacebookShare = (CheckBox) findViewById(R.id.cbFacebookShare);

		// If the facebook checkbox is not there
		if (null == cbFacebookShare) {
			return;
		}

		// When the option is hidden, the box is forced off, so submitClaim sends
		// CLAIM_POST_FACEBOOK as false.
		final boolean showFacebookOption = HAS_FACEBOOK && App.isSharingEnabled() && session != null && session.isOpened();
		ComponentUtil.setVisibility(findViewById(R.id.ltFacebook), showFacebookOption ? View.VISIBLE : View.GONE);

		if (!showFacebookOption) {
			// Facebook options are not visible hence they should not be selected
			cbFacebookShare.setChecked(false);
		}
		// Check the facebook options tied to the credentials
		else if (CUSTOM_SHARING_ENABLED) {
			// Perform Async Session check to verify the publishing permissions
			initiateSessionCheckAsync(new AppSession.StatusCallback() {
				@Override
				public void call(AppSession appSession, Exception exception) {
					// The status callback reads the active session again instead of using
					// appSession. Drawing is posted to the UI thread, whichever thread delivers the
					// callback.
					hideLoadingFragment();

					final Session session = Session.getActiveSession();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							drawFacebookCheckbox(session);
						}
					});
				}
			});
		} else {
			drawFacebookCheckbox(null);
		}
	}

	private void updateSubmitButton() {
		// Worked cases. photoRequired true with no photo gives a disabled button, locked text,
		// lock icon and no click listener. photoRequired false with acceptInProgress true gives a
		// disabled button, processing text and the complete icon, and the listener stays attached.
		final boolean photoLock = photoRequired && !photoAttached;

		final Button btnSubmit = (Button) findViewById(R.id.btnDoChallengeSubmit);
		if (btnSubmit != null) {
			btnSubmit.setEnabled(!photoLock && !acceptInProgress);

			// This initial value is always replaced by one of the three branches below.
			int submitStringResId = R.string.txt_challenge_btn_accept_processing;
			// Only the photo lock picks the lock icon; an accept in progress keeps the complete
			// icon.
			int submitDrawableResId = photoLock ? R.drawable.ic_lock : R.drawable.btn_challenge_complete;

			if (acceptInProgress) {
				submitStringResId = R.string.txt_challenge_btn_accept_processing;
			} else if (photoLock) {
				// Lock submit till a photo is available
				submitStringResId = R.string.txt_claimchallenge_submit_locked;
			} else {
				submitStringResId = R.string.txt_claimchallenge_submit;
			}

			btnSubmit.setText(getString(submitStringResId));
			ComponentUtil.setCompoundDrawableRelativeWithIntrinsicBounds(btnSubmit, submitDrawableResId, 0, 0, 0);
			// Removing the listener while locked means a click cannot reach the submit case of
			// onClick, even if the button is re-enabled elsewhere.
			btnSubmit.setOnClickListener(photoLock ? null : this);
		}
	}

	/**
	 * <p>Updates the state and icons for drawing the facebook share checkbox with a provided session.</p>
	 * 
	 * @param session Session : A facebook session for validating the default state of the facebook checkbox. It should be an opened session with its permissions check passing on tests.
	 */
	private void drawFacebookCheckbox(Session session) {
		List<String> permissions = null;

		if (null != session && CUSTOM_SHARING_ENABLED) {
			permissions = session.getPermissions();
		}

		if (null != cbFacebookShare) {
			// Because the listener is attached before setChecked below, any change of checked
			// state here runs onCheckedChanged. That stores the new state in
			// FACEBOOK_PUBLISH_OPTION, so forcing the box off when permissions are missing also
			// overwrites the saved choice.
			cbFacebookShare.setOnCheckedChangeListener(this);

			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			boolean checkedByDefault = sp.getBoolean(FACEBOOK_PUBLISH_OPTION, getResources().getBoolean(R.bool.setting_sharing_by_default));
			boolean permitted = true;
			// Without custom sharing, permitted stays true and the box follows the saved
			// preference. Its default comes from setting_sharing_by_default. With custom sharing,
			// the box starts checked only if the open session holds every entry of
			// PUBLISH_PERMISSIONS.
			if (CUSTOM_SHARING_ENABLED)
				permitted = session != null && session.isOpened() && permissions != null && permissions
						.containsAll(PUBLISH_PERMISSIONS);
			cbFacebookShare.setChecked(!permitted ? false : checkedByDefault);
		}
	}

	@Override
	protected boolean unpackParamBundle(Bundle parameterBundle) {
		if (!super.unpackParamBundle(parameterBundle)) {
			return false;
		}

		if (parameterBundle.containsKey(CHALLENGE_TITLE)) {
			challengeTitle = parameterBundle.getString(CHALLENGE_TITLE);
		}

		if (parameterBundle.containsKey(CHALLENGE_IMAGE)) {
			challengeImage = parameterBundle.getString(CHALLENGE_IMAGE);
		}

		if (parameterBundle.containsKey(CLAIM_FILE_PATH)) {
			imageFilePath = parameterBundle.getString(CLAIM_FILE_PATH);
		}

		if (parameterBundle.containsKey(CLAIM_FILE_URI)) {
			imageUri = parameterBundle.getParcelable(CLAIM_FILE_URI);
		}

		if (parameterBundle.containsKey(POSITION)) {
			position = parameterBundle.getInt(POSITION);
		}

		// Missing boolean keys read as false, so a plain parameter bundle starts with no photo
		// attached and no pending accept or reauthorization.
		photoRequired = parameterBundle.getBoolean(CHALLENGE_PHOTO_REQUIRED);
		photoAttached = parameterBundle.getBoolean(PHOTO_ATTACHED);
		pendingPublishReauthorization = parameterBundle.getBoolean(PENDING_PUBLISH_KEY);
		acceptInProgress = parameterBundle.getBoolean(ACCEPT_IN_PROGRESS);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (challengeTitle != null) {
			outState.putString(CHALLENGE_TITLE, challengeTitle);
		}

		if (challengeImage != null) {
			outState.putString(CHALLENGE_IMAGE, challengeImage);
		}

		// Always written; -1 means no list position was given.
		outState.putInt(POSITION, position);

		if (imageFilePath != null) {
			outState.putString(CLAIM_FILE_PATH, imageFilePath);
		}

		if (imageUri != null) {
			outState.putParcelable(CLAIM_FILE_URI, imageUri);
		}

		outState.putBoolean(CHALLENGE_PHOTO_REQUIRED, photoRequired);
		outState.putBoolean(PHOTO_ATTACHED, photoAttached);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);

		if (facebookUiHelper != null) {
			facebookUiHelper.onSaveInstanceState(outState);
		}
	}

	/**
	 * <p>Performs a delayed check that ensures a user session is fully established before attempting to submit a claim api request. If not, restarts the main activity of this app.</p>
	 */
	private void checkSessionAndSubmitClaim() {
		// The outcome arrives in call(AppSession, Exception) below, which either submits or
		// relaunches the app.
		initiateSessionCheckAsync();
	}

	@Override
	public void call(AppSession session, Exception exception) {
		if (session == null || !session.isOpened()) {
			/*
			 * Delayed session check requires tokens in the current live session
			 * if not available, a new intent is created
			 */
			final PackageManager packageManager = getPackageManager();
			// Without an open session, the app's launch Activity is started instead of submitting.
			final Intent launchIntent = packageManager.getLaunchIntentForPackage(getPackageName());
			startActivity(launchIntent);
		} else {
			submitClaim();
		}
	}

	private void submitClaim() {
		final Intent submitIntent = new Intent(this, ClaimChallengeService.class);
		submitIntent.putExtra(POSITION, position);
		submitIntent.putExtra(CHALLENGE_ID, getObjectId());
		submitIntent.putExtra(CHALLENGE_TITLE, challengeTitle);
		// Twitter posting is always sent as false from this screen.
		submitIntent.putExtra(CLAIM_POST_TWITTER, false);
		if (cbFacebookShare != null) {
			submitIntent.putExtra(CLAIM_POST_FACEBOOK, cbFacebookShare.isChecked());
		}

		// getClaimText runs verifyUserInput again. If the input fails this second check,
		// CLAIM_TEXT is null and the error message is shown again.
		submitIntent.putExtra(CLAIM_TEXT, getClaimText());

		// The image travels with the claim only when both its path and its MIME type are
		// non-empty.
		if (!TextUtils.isEmpty(imageFilePath) && !TextUtils.isEmpty(imageMimeType)) {
			submitIntent.putExtra(CLAIM_FILE_PATH, imageFilePath);
			submitIntent.putExtra(CLAIM_FILE_TYPE, imageMimeType);
		}

		startService(submitIntent);
	}

	/**
	 * <p>Performs user input check for this Activity.</p>
	 * 
	 * @return boolean : true if all user inputs are valid; false otherwise, with appropriate error messages displayed internally.
	 */
	private boolean verifyUserInput() {
		boolean check = false;
		// Reset on every run, so a failed check leaves an empty string rather than a stale value.
		// getClaimText returns null in that case.
		verifiedClaimText = "";

		final EditText etClaimText = (EditText) findViewById(R.id.etDoActivityText);
		if (null != etClaimText) {
			final Editable verifiedClaimEditable = etClaimText.getEditableText();
			if (null != verifiedClaimEditable) {
				verifiedClaimText = verifiedClaimEditable.toString();
			}
		}

		// Text is checked before the photo, so at most one error message is shown per attempt. The
		// photo check uses imageFilePath, not photoAttached.
		if (TextUtils.isEmpty(verifiedClaimText)) {
			App.resolveException(new UserInputException(getString(R.string.txt_failure_userinput_claimchallenge_nocontent)));
		} else if (photoRequired && null == imageFilePath) {
			App.resolveException(new UserInputException(getString(R.string.txt_failure_userinput_claimchallenge_nophoto)));
		} else {
			check = true;
		}

		return check;
	}

	/**
	 * <p>Initiates a dialog to select attach photo method. That would include takePhoto and choose photo options.</p>
	 */
	private void selectAttachPhotoMethod() {
		final AttachPhotoDialogFragment attachPhotoDialog = AttachPhotoDialogFragment.newInstance();
		attachPhotoDialog.show(getSupportFragmentManager(), attachPhotoDialog.getClass().getName());
	}

	/**
	 * <p>Handles the error flow when an error occurs for the Gallery/Camera photo attach process.</p>
	 */
	private void onAttachPhotoError() {
		onAttachPhotoError(null);
	}

	/**
	 * <p>Handles the error flow when an error occurs for the Gallery/Camera photo attach process. It allows a custom error message to be passed.</p>
	 * 
	 * @param errorMessage String : A message for the user to know the error which has occurred when he tries to attach a photo.
	 */
	private void onAttachPhotoError(String errorMessage) {
		final AttachPhotoDialogFragment attachPhotoDialog = AttachPhotoDialogFragment.newInstance(true, errorMessage);
		attachPhotoDialog.show(getSupportFragmentManager(), attachPhotoDialog.getClass().getName());
	}

	@Override
	public void takePhotoWithCamera() {
		App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_claim_photo);

		final PackageManager pacman = getPackageManager();
		if (pacman == null) {
			App.resolveException(GTException.wrapException(new UnknownServiceException(), "Package Manager not available"));
		} else {
			boolean cameraEnabled = pacman.hasSystemFeature(PackageManager.FEATURE_CAMERA);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera counts as available only if the device reports the feature and some
			// activity can handle ACTION_IMAGE_CAPTURE.
			cameraEnabled &= IntentUtil.isIntentAvailable(pacman, intent);

			// Generate a media file, an Uri from the File reference and create
			// an intent for camera operation. Start an activity for result to
			// listener method of this Activity.

			File mediaFile = FileUtil.makeOutputMediaFile(IMAGE_MEDIA_TYPE);
			if (!cameraEnabled) {
				onAttachPhotoError(getString(R.string.txt_error_camera_unavailable));
			} else if (null == mediaFile) {
				onAttachPhotoError();
			} else {
				// imageUri is kept in a field because the camera writes to EXTRA_OUTPUT and may
				// return no data Intent. The CAMERA_INTENT result branch reads the path from this
				// field. onSaveInstanceState keeps it across recreation while the camera is in
				// front.
				imageUri = Uri.fromFile(mediaFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				if (App.isFrontCameraEnabled()) {
					// Only camera apps that read this extra act on it.
					intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
				}
				startActivityForResult(Intent.createChooser(intent, getString(R.string.txt_claimchallenge_attach)), CAMERA_INTENT);
			}
		}
	}

	@Override
	public void attachPhotoFromGallery() {
		App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_claim_photo);
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(IMAGE_MEDIA_TYPE.getMimeTypePrefix() + "/*");
		startActivityForResult(Intent.createChooser(intent, getString(R.string.txt_claimchallenge_attach)), GALLERY_INTENT);
	}

	/**
	 * <p>Crops a bitmap with referenced Uri and image path from either Gallery or Camera.</p>
	 * 
	 * @param path String : The image path of the picture taken with either Gallery or Camera.
	 * @param uri Uri : The Uri of the picture taken with either Gallery or Camera.
	 */
	private void performCrop(String path, Uri uri) {
		final Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-uri", uri);
		intent.putExtra(CropImage.IMAGE_PATH, path);
		// The cropped image goes to a fresh media file. The cropper reports the saved path back as
		// "save-image-path", which the PIC_CROP_INTENT branch reads. Without a media file (no
		// storage) the attach fails as it does for the camera.
		File cropFile = FileUtil.makeOutputMediaFile(IMAGE_MEDIA_TYPE);
		if (null == cropFile) {
			onAttachPhotoError();
			return;
		}
		intent.putExtra("save-image-uri", Uri.fromFile(cropFile));
		intent.putExtra(CropImage.SCALE, true);
		// ASPECT_X 1 and ASPECT_Y 1 give a square crop frame, for example 1:1 rather than 4:3.
		intent.putExtra(CropImage.ASPECT_X, 1);
		intent.putExtra(CropImage.ASPECT_Y, 1);
		startActivityForResult(intent, PIC_CROP_INTENT);
	}

	/**
	 * <p>Gets the claim text, with prior verification.</p>
	 * 
	 * @return String : The claim text to be associated with the claim, or null if verification failed.
	 * 
	 * @see #verifyUserInput()
	 */
	private String getClaimText() {
		return verifyUserInput() ? verifiedClaimText : null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnDoChallengeViewDetails: {
				gotoActivity(ChallengeProfileActivity.class, ChallengeProfileActivity.generateParameterBundle(getObjectId(), challengeTitle, challengeImage));
			}
				break;
			case R.id.btnDoActivityAttachPhoto: {
				selectAttachPhotoMethod();
			}
				break;
			case R.id.ltFacebook: {
				// Delegate the click event to the checkbox
				if (null == cbFacebookShare) {
					cbFacebookShare = (CheckBox) findViewById(R.id.cbFacebookShare);
				}

				if (null != cbFacebookShare) {
					cbFacebookShare.toggle();
				}
			}
				break;
			case R.id.btnDoChallengeSubmit: {
				// Input is verified before the session check, so an invalid claim keeps the screen
				// open.
				if (verifyUserInput()) {
					checkSessionAndSubmitClaim();
					// finish() runs right after the asynchronous session check starts. submitClaim
					// therefore runs later, while this Activity is finishing, and reads the
					// checkbox and text field from it at that time.
					finish();
				}
			}
				break;
			default:
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.cbFacebookShare: {
				// If sharing on facebook is selected, ensure publish
				// permissions are granted
				if (isChecked && CUSTOM_SHARING_ENABLED) {
					final Session session = Session.getActiveSession();

					if (session != null && session.isOpened()) {
						final List<String> permissions = session.getPermissions();

						// pendingPublishReauthorization stops a second permission request while
						// one is outstanding. It is cleared only in onSessionStateChange, when the
						// token is updated.
						if (!pendingPublishReauthorization && !permissions.containsAll(PUBLISH_PERMISSIONS)) {
							pendingPublishReauthorization = true;
							requestPublishPermissions(session);
						}
					}
				}

				final View ltFacebook = findViewById(R.id.ltFacebook);
				if (null != ltFacebook) {
					ltFacebook.setSelected(isChecked);
				}

				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				// apply() stores the choice asynchronously, whether or not publish permissions are
				// later granted.
				sp.edit().putBoolean(FACEBOOK_PUBLISH_OPTION, isChecked).apply();
			}
				break;
			default:
				break;
		}
	}

	private void requestPublishPermissions(Session targetSession) {
		if ((targetSession != null) && targetSession.isOpened()) {
			// FB_PERMISSIONS_CODE routes the permission result to the matching branch of
			// onActivityResult.
			final Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PUBLISH_PERMISSIONS).setRequestCode(FB_PERMISSIONS_CODE);
			targetSession.requestNewPublishPermissions(newPermissionsRequest);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If an image capture or image selection was successful, proceed to
		// file crop operation.
		if (resultCode == RESULT_OK) {
			String filePath;
			String contentType;
			switch (requestCode) {
				case CAMERA_INTENT: {
					// Asks the media scanner to index the new camera file so it appears to other
					// apps.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));

					filePath = imageUri.getPath();
					// Get the mimetype
					contentType = filePath != null ? FileUtil.getMimeTypeFromFilePath(filePath, DEFAULT_PHOTO_EXTENSION) : DEFAULT_PHOTO_MIME_TYPE;
				}
					break;
				case GALLERY_INTENT: {
					final String[] filePathColumn = {MediaStore.Images.Media.DATA};
					Cursor cursor = null;

					if (data != null) {
						imageUri = data.getData();
						if (imageUri == null) {
							App.resolveException(GTException.wrapException(new UnsupportedOperationException(), "imageUri cannot be retrieved"));
							return;
						}
					} else {
						App.resolveException(GTException.wrapException(new UnsupportedOperationException(), "imageUri cannot be retrieved"));
						return;
					}

					// Resolve the file path of the selected image through the
					// content resolver.

					final ContentResolver cr = getContentResolver();
					if (null == cr) {
						App.toastMsg("Attaching photo failed. Please try again!");
						return;
					}
					// Resolves the picked Uri to a file path through the MediaStore DATA column.
					cursor = cr.query(imageUri, filePathColumn, null, null, null);

					if (cursor != null) {
						cursor.moveToFirst();

						try {
							int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
							filePath = cursor.getString(columnIndex);
						}
						catch (IllegalArgumentException exception) {
							// A provider without the DATA column ends the flow with an error, and
							// no photo is attached.
							App.resolveException(GTException.wrapException(exception, "Required Column Index " + filePathColumn[0] + " not found during Cursor operation"));
							return;
						}
						catch (CursorIndexOutOfBoundsException exception) {
							// A provider with no row for the picked item gives an attach error.
							onAttachPhotoError();
							return;
						}
						finally {
							// The cursor is closed on both the success path and the error path.
							cursor.close();
						}
					} else {
						// With no cursor, the Uri's own path is used; this gives a file path for
						// file Uris.
						filePath = imageUri.getPath();
					}

					// Get the mimetype
					contentType = filePath != null ? FileUtil.getMimeTypeFromFilePath(filePath, DEFAULT_PHOTO_EXTENSION) : DEFAULT_PHOTO_MIME_TYPE;
					break;
				}
				case PIC_CROP_INTENT: {
					filePath = data.getStringExtra("save-image-path");
					// The MIME type is computed before the null check. A null path attaches
					// nothing.
					contentType = FileUtil.getMimeTypeFromFilePath(filePath, DEFAULT_PHOTO_EXTENSION);
					if (null != filePath) {
						onPhotoAttached(filePath, contentType);
					}
					return;
				}
				case FB_PERMISSIONS_CODE: {
					// The Facebook helper receives the permission result only after an
					// asynchronous session check completes. requestCode, resultCode and data are
					// captured for that later call.
					initiateSessionCheckAsync(new AppSession.StatusCallback() {
						@Override
						public void call(AppSession session, Exception exception) {
							facebookUiHelper.onActivityResult(requestCode, resultCode, data);
						}
					});
					return;
				}
				default:
					return;
			}

			// Camera and gallery results both pass this MIME check and then go to the crop screen.
			// Only the crop result calls onPhotoAttached, so an image that is picked but not
			// cropped is never attached.
			if (!FileUtil.hasMediaTypeOf(contentType, IMAGE_MEDIA_TYPE)) {
				App.resolveException(new UserInputException(getString(IMAGE_MEDIA_TYPE.getMismatchErrorMessageResId())));
				return;
			} else {
				performCrop(filePath, imageUri);
				return;
			}
		}
	}

	/**
	 * The only place photoAttached becomes true. updateSubmitButton then lifts the photo lock.
	 */
	private void onPhotoAttached(String filePath, String fileMimeType) {
		photoAttached = true;

		imageFilePath = filePath;
		imageMimeType = fileMimeType;

		final LocalFileImageButton btnAttachPhoto = (LocalFileImageButton) findViewById(R.id.btnDoActivityAttachPhoto);
		btnAttachPhoto.setFilePath(filePath);
		updateSubmitButton();
	}

	/**
	 * <p>Minimizes/frees up resources used by this Activity.</p>
	 * <p>Currently, it minimizes the Image loading foot print of this Activity.</p>
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The preview is released on pause to free image memory. onResume reloads it from
		// imageFilePath.
		final LocalFileImageButton btnAttachPhoto = (LocalFileImageButton) findViewById(R.id.btnDoActivityAttachPhoto);
		if (null != btnAttachPhoto) {
			btnAttachPhoto.setFilePath(null);
			btnAttachPhoto.setImageDrawable(null);
		}
		// locationSvcBound records that the service was started, not bound. It pairs the start in
		// onResume with the stop here.
		if (locationSvcBound) {
			stopService(new Intent(this, AppCurrentLocationService.class));
			locationSvcBound = false;
		}
	}

	/**
	 * <p>Restores the attached image preview and the facebook share option, and starts the location service when available.</p>
	 */
	@Override
	public void onResume() {
		super.onResume();
		final LocalFileImageButton btnAttachPhoto = (LocalFileImageButton) findViewById(R.id.btnDoActivityAttachPhoto);
		if (null != btnAttachPhoto) {
			if (null != imageFilePath) {
				btnAttachPhoto.setFilePath(imageFilePath);
			} else {
				btnAttachPhoto.setImageDrawable(getResources().getDrawable(R.drawable.claimchallenge_btn_attachphoto));
			}
		}
		// Redraws on every resume, so the checkbox reflects the current session and permissions.
		drawFacebookCheckbox();
		if (!locationSvcBound) {
			// Sync location and bind only when location services are enabled
			if (LocationUtil.isLocationServicesOn()) {
				startService(new Intent(this, AppCurrentLocationService.class));
				locationSvcBound = true;
			}
		}
	}

	@Override
	protected Fragment getNewFragment(String fragmentTag) {
		return null;
	}

	@Override
	protected String getDefaultFragmentTag() {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unsubscribeFromEvents();
	}

	/**
	 * Initializes the facebook UI lifecycle helper.
	 */
	private void initUiHelper(Bundle savedInstanceState) {
		final Session.StatusCallback facebookStatusCallback = new Session.StatusCallback() {
			// Callback for session changes.
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				onSessionStateChange(state, exception);
			}
		};

		// Session callback for FacebookDialog event handling.
		facebookUiHelper = new UiLifecycleHelper(this, facebookStatusCallback);
		facebookUiHelper.onCreate(savedInstanceState);
	}

	/**
	 * <p>Updates UI for session state changes.</p>
	 */
	public void onSessionStateChange(SessionState state, Exception exception) {
		drawFacebookCheckbox();
		// A token update ends the pending reauthorization. Checking the box again can then start a
		// new request if permissions are still missing.
		if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
			pendingPublishReauthorization = false;
		}
	}

	@Override
	public void onChallengeAcceptStarted(String challengeId, boolean undo) {
		// Events arrive for any challenge on the local bus; only this Activity's challenge id is
		// acted on.
		if (!challengeIdMatches(challengeId)) return;
		// Close this Activity when the accept is undone
		if (undo) {
			finish();
		}
	}

	@Override
	public void onChallengeAccepted(String challengeId, boolean undo) {
		if (!challengeIdMatches(challengeId)) return;
		// Execution continues after finish(), so the flag and button are still updated for the
		// closing screen.
		if (undo) {
			finish();
		}
		// Challenge Accept Complete. Resetting flag.
		acceptInProgress = false;
		updateSubmitButton();
	}

	@Override
	public void onChallengeAcceptFailed(String challengeId, boolean undo) {
		if (!challengeIdMatches(challengeId)) return;
		// Retry accepting the challenge after a short delay
		if (!undo) {
			// No retry limit. Each failure event for this id schedules another accept 1000 ms
			// later, for as long as this Activity stays subscribed and the failure is not of an
			// undo.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					acceptChallenge();
				}
			}, 1000);
		}
	}

	@Override
	public void onChallengeCompletionStarted(String challengeId) {
		// No need to handle this event in this class
	}

	@Override
	public void onChallengeComplete(String challengeId, String[] achievements) {
		// Same id test as challengeIdMatches: a null id never matches.
		if (null != challengeId && challengeId.equals(getObjectId())) {
			// Completed the challenge. Close this Activity.
			finish();
		}
	}

	@Override
	public void onChallengeCompletionFailed(String challengeId) {
		// No need to handle this event in this class
	}

	public void subscribeToEvents() {
		final LocalEventBus localBus = LocalEventBus.getInstance(getApplicationContext());
		localBus.subscribe(ChallengeAcceptCompleteEvent.class, challengeAcceptCompleteEventReceiver);
		localBus.subscribe(ChallengeAcceptFailedEvent.class, challengeAcceptFailedEventReceiver);
		localBus.subscribe(ChallengeCompleteEvent.class, challengeCompleteEventReceiver);
	}

	public void unsubscribeFromEvents() {
		final LocalEventBus localBus = LocalEventBus.getInstance(getApplicationContext());
		localBus.unsubscribe(challengeAcceptCompleteEventReceiver);
		localBus.unsubscribe(challengeAcceptFailedEventReceiver);
		localBus.unsubscribe(challengeCompleteEventReceiver);
	}

	private void acceptChallenge() {
		final String challengeId = getObjectId();
		final Context challengeAppContext = getApplicationContext();
		App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_accept_start);
		// The accept request is sent before ChallengeAcceptStartedEvent is raised. The handler
		// gets the application context rather than this Activity. acceptChallenge does not set
		// acceptInProgress itself.
		new API(new ChallengeAcceptHandler(challengeId, challengeAppContext), new String[0]).doAccept(challengeId);
		LocalEventBus.getInstance(challengeAppContext).raiseEvent(new ChallengeAcceptStartedEvent(challengeId));
	}

	private boolean challengeIdMatches(String challengeId) {
		// A null id never matches, even if getObjectId() is null.
		return challengeId != null && challengeId.equals(getObjectId());
	}
}
