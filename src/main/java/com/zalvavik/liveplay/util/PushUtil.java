/*
 * Links the app's user to Parse push services. loginUser runs an AppSession check in a background
 * task; when the session has a user id, ParseLoginSessionStatusCallback logs in to Parse
 * anonymously. ParseLoginCallback then stores the app user id and a bundle id on the Parse user
 * and attaches that user to the current installation, so this device is tied to the user.
 * logoutUser schedules deletion of the current Parse user and logs out. GenericParseSaveCallback
 * reports the result of a save of the kind named by ParseSaveType.
 */
package com.zalvavik.liveplay.util;

import android.os.AsyncTask;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.thread.AsyncTaskExecutor;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class PushUtil {
	public static void loginUser() {
		new AsyncTaskExecutor<>(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The session check runs inside doInBackground, off the main thread; the Parse
				// login starts only from the callback it is given.
				AppSession.checkSessionOnResumingActivity(App.getContext(),
																new ParseLoginSessionStatusCallback());
				return null;
			}
		}).execute();
	}

	public static void logoutUser() {
		// deleteEventually queues deletion of the Parse user for when the network allows, and
		// logOut then clears the local Parse session whether or not a user existed.
		ParseUser curParseUser = ParseUser.getCurrentUser();
		if (curParseUser != null) {
			curParseUser.deleteEventually();
		}
		ParseUser.logOut();
	}
	
	private static class ParseLoginSessionStatusCallback implements AppSession.StatusCallback {
		private LogInCallback loginCallback;

		ParseLoginSessionStatusCallback() { }

		ParseLoginSessionStatusCallback(LogInCallback logInCallback) {
			loginCallback = logInCallback;
		}

		@Override
		public void call(AppSession session, Exception exception) {
			if (exception != null) {
				App.resolveException(
					new AppSession.SessionException("AppSession check failed at Parse Login: "
																				+ exception.getMessage(), exception));
			} else if (session != null) {
				String userId = session.getUserId();
				if (userId != null) {
					ParseAnonymousUtils.logIn((loginCallback != null) ?
									loginCallback : new ParseLoginCallback(userId, "1"));
				}
			}
		}
	}
	
	private static class ParseLoginCallback implements LogInCallback {
		private String userId;
		private String bundleId;
		
		ParseLoginCallback(String userId, String bundleId) {
			this.userId = userId;
			this.bundleId = bundleId;
		}
		
		@Override
		public void done(ParseUser parseUser, ParseException e) {
			if (e == null) {
				//User logged in to parse successfully
				//Associate current installation with this user.
				try {
					parseUser.put(C.push.parse.objectKey.userId, userId);
					parseUser.put(C.push.parse.objectKey.bundleId, bundleId);
					parseUser.save();
					
					// Update the current Parse installation so that parse knows about the user and their device
					ParseInstallation currInstallation = ParseInstallation.getCurrentInstallation();
					currInstallation.put(C.push.parse.objectKey.user, parseUser);

					currInstallation.save();
					String successMsg = "saved user " + userId + " to installation";
					LogUtil.log(C.push.parse.logTag, successMsg);
					LogUtil.toast(C.push.parse.logTag, successMsg);
				} catch (ParseException saveException) {
					App.resolveException(
							GTException.wrapException(saveException,
							"com.parse.push: Failed to associate user with Installation: " + saveException.getMessage())
										.makeNoise());
					ParseUser.logOut();
				}
			} else {
				// Failed to log in to parse
				App.resolveException(
						GTException.wrapException(e,
													"com.parse.push: Failed to register userId: " + e.getMessage())
									.makeNoise());
			}

		}
	}

	/**
	 * The messages are joined to extraDetails with no separator, so the details must carry their
	 * own leading space or punctuation; SUBSCRIBE with " news" logs "successfully subscribed to
	 * the channel. news".
	 */
	public static enum ParseSaveType {
		SUBSCRIBE("successfully subscribed to the channel.", "failed to subscribe for push"),
		INSTALL("successfully saved the installation", "failed to save the installation");
		
		private String success;
		private String failure;

		private ParseSaveType(String success, String failure) {
			this.success = success;
			this.failure = failure;
		}

		public String getSuccess() {
			return success;
		}

		public String getFailure() {
			return failure;
		}
	};

	public static class GenericParseSaveCallback implements SaveCallback {
		final private String PARSE_TAG = C.push.parse.logTag;
		private ParseSaveType type;
		private String extraDetails;
		
		public GenericParseSaveCallback(ParseSaveType type) {
			this(type, null);
		}

		public GenericParseSaveCallback(ParseSaveType type, String extraDetails) {
			this.type = type;
			this.extraDetails = extraDetails;
		}

		@Override
		public void done(ParseException e) {
			String msgDetails = (extraDetails != null) ? extraDetails : "";
		    if (e == null) {
				// Save successful
				String msg = type.getSuccess() + msgDetails;
				LogUtil.log(PARSE_TAG, msg);
		    } else {
				App.resolveException(
								GTException.wrapException(e,
											PARSE_TAG + ": " + type.getFailure() + msgDetails + ": " + e.getMessage())
										.makeNoise());
		    }
		}
	}
}
