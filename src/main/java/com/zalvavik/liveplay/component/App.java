/*
 * On startup, the Application subclass reads build settings from resources into static fields,
 * starts the Parse push subscription, installation and login, and builds the analytics tracker
 * cache. The remaining members are static, so any code can reach this state, but getContext,
 * getTracker and the analytics helpers need onCreate to have run first. The active session is read
 * and written under AppSession.STATIC_LOCK and the trackers under the cache's LOCK; the other
 * static fields are accessed without a lock. The device token is derived once and then cached.
 */
package com.zalvavik.liveplay.component;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.analytics.TrackerCache;
import com.zalvavik.liveplay.analytics.TrackerCacheKey;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.util.LogUtil;
import com.zalvavik.liveplay.util.PushUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.URL;

public class App extends Application {

	private static AppSession activeSession;
	private static Context mContext;
    private static TrackerCache analyticsTrackers;

    /**
     * Shared by toastMsgOnce so that repeated calls reuse one Toast.
     */
    private static Toast mToast;

    /**
     * Cached by getDeviceToken after the first successful derivation; it stays null until some
     * source yields a value.
     */
    private static String deviceToken;
    private static int bundleId;
    private static int mainQuestId;
    private static int debugQuestId;
    private static int forumQuestId;
    private static boolean isSharingEnabled;
    private static boolean isMapsEnabled;
    private static boolean isFrontCameraEnabled;
    private static String appPackage;

    private static Location currentLocation;
    private static boolean cancelledOnGooglePlayServicesError = false;
    private static boolean triggerAutoFacebookLogin = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;

        // Use OkHttp to handle URLConnection
        URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));

        setBundleId(getResources().getInteger(R.integer.setting_bundle_no));

        setMainQuestId(getResources().getInteger(R.integer.setting_main_quest_no));
        setDebugQuestId(getResources().getInteger(R.integer.setting_debug_quest_no));
        setForumQuestId(getResources().getInteger(R.integer.setting_forum_quest_no));
        setSharingEnabled(getResources().getBoolean(R.bool.setting_sharing_enabled));
        setFrontCameraEnabled(getResources().getBoolean(R.bool.setting_front_camera_enabled));
        setMapsEnabled(getResources().getBoolean(R.bool.setting_maps_enabled));
        // The stored package is the fixed prefix followed by the app_package resource string.
        setAppPackage("com.zalvavik." + getString(R.string.app_package));

        // Parse must be initialized before the subscribe, installation save and login calls below,
        // which all use it.
        Parse.initialize(this, getString(R.string.setting_parse_app_id), getString(R.string.setting_parse_client_key));

        // subscribe (to broadcast channel at minimum)
        ParsePush.subscribeInBackground("", new PushUtil.GenericParseSaveCallback(PushUtil.ParseSaveType.SUBSCRIBE, "channel: broadcast"));

        // install
        ParseInstallation.getCurrentInstallation().saveInBackground(new PushUtil.GenericParseSaveCallback(PushUtil.ParseSaveType.INSTALL));

        // login
        if (ParseUser.getCurrentUser() == null) {
            // Logs in only when no Parse user is cached, so an already signed-in user is not
            // logged in again.
            PushUtil.loginUser();
        }

        // Created after all other setup; getTracker dereferences this field, so analytics calls
        // must come after onCreate.
        App.analyticsTrackers = new TrackerCache(App.getContext());

    }

    public static Context getContext() {
		// Returns the application context of the stored instance; mContext is null until onCreate
		// sets it.
		return mContext.getApplicationContext();
	}

	public static AppSession getActiveSession() {
		// Reads and writes of the session share AppSession.STATIC_LOCK, so a reader on any thread
		// sees the last session that was set.
		synchronized(AppSession.STATIC_LOCK) {
			return activeSession;
		}
	}

	public static void setActiveSession(AppSession activeSession) {
		synchronized(AppSession.STATIC_LOCK) {
			App.activeSession = activeSession;
		}
	}

	public static Tracker getAppTracker() {
		return getTracker(TrackerCacheKey.APP_TRACKER);
	}

    public static Tracker getTracker(TrackerCacheKey trackerKey) {
        // Each lookup goes through the cache's own LOCK.
        synchronized (App.analyticsTrackers.LOCK) {
            return App.analyticsTrackers.getTracker(trackerKey);
        }
    }

    private static GoogleAnalytics getAnalytics() {
        return GoogleAnalytics.getInstance(App.getContext());
    }

    public static void sendAnalyticsScreenNameHit(String screenName) {

        // Null or empty screen names send nothing and log nothing.
        if ((screenName != null) && (!screenName.equals(""))) {

            Tracker tracker = App.getAppTracker();

            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

            LogUtil.log("Analytics", "screenName = " + screenName);

        }
    }

    /**
     * Every shorter overload, int or String, ends in the four-argument String version with a null
     * label and a null category.
     */
    public static void sendAnalyticsEventActionHit(int eventActionResId) {
        sendAnalyticsEventActionHit(eventActionResId, null, null);
    }

    public static void sendAnalyticsEventActionHit(String eventAction) {
        sendAnalyticsEventActionHit(eventAction, null, null);
    }

    public static void sendAnalyticsEventActionHit(int eventActionResId, String eventLabel, String eventCategory) {
        sendAnalyticsEventActionHit(App.getContext().getString(eventActionResId), eventLabel, eventCategory);
    }

    public static void sendAnalyticsEventActionHit(String eventAction, String eventLabel, String eventCategory) {

        // A null or empty action sends nothing. A null category falls back to the button category
        // string, and a null label leaves the label unset. For example, ("Share", null, null)
        // sends the button category, action "Share" and no label.
        if ((eventAction != null) && (!eventAction.equals(""))) {

            if (eventCategory == null) {
                eventCategory = App.getContext().getString(R.string.analytics_key_event_category_button);
            }

            HitBuilders.EventBuilder evtBld;
            Tracker tracker = App.getAppTracker();

            evtBld = new HitBuilders.EventBuilder()
                    .setCategory(eventCategory).setAction(eventAction);
            if (eventLabel != null) {
                evtBld.setLabel(eventLabel);
            }
            tracker.send(evtBld.build());

            LogUtil.log("Analytics", "eventAction = " + eventAction +
                    "; eventLabel = " + eventLabel +
                    "; eventCategory = " + eventCategory);

        }

    }

	public static void resolveException(GTException e) {
		e.resolve();
	}

    public static void toastMsg(String message) {

        toastMsg(message, Toast.LENGTH_SHORT);

    }

    public static void toastMsg(String message, int duration) {

        Toast.makeText(App.getContext(), message, duration).show();

    }

    public static void toastMsgOnce(String message) {
        toastMsgOnce(message, Toast.LENGTH_SHORT);
    }

    /**
     * Unlike toastMsg, which makes a new Toast on each call, this keeps one Toast and resets its
     * text and duration, so each call shows the newest text on that same Toast.
     */
    public static void toastMsgOnce(String message, int duration) {

        if (mToast == null) {
            mToast = Toast.makeText(App.getContext(), message, duration);
        }

        mToast.setText(message);
        mToast.setDuration(duration);
        mToast.show();

    }

	/**
	 * These values are loaded from resources in onCreate; the setters let other code replace them
	 * for the life of the process.
	 */
	public static int getBundleId() {
		return bundleId;
	}

	public static void setBundleId(int bundleId) {
		App.bundleId = bundleId;
	}

	public static int getMainQuestId() {
		return mainQuestId;
	}

	public static void setMainQuestId(int mainQuestId) {
		App.mainQuestId = mainQuestId;
	}

    public static int getDebugQuestId() {
        return debugQuestId;
    }

    public static void setDebugQuestId(int debugQuestId) {
        App.debugQuestId = debugQuestId;
    }

    public static int getForumQuestId() {
        return forumQuestId;
    }

    public static void setForumQuestId(int forumQuestId) {
        App.forumQuestId = forumQuestId;
    }

    public static String getDeviceToken() {

        // The token is derived only while the cache is null; once set, later calls return it
        // unchanged.
        if (deviceToken == null) {
            // try to access unique id
            ContentResolver cr = App.getContext().getContentResolver();
            if (cr != null) {
                String androidId = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.ANDROID_ID);
                String googlePlayId = null;
                Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
                String[] params = {"android_id"};
                // Queries the Google services provider for "android_id" and reads column 1 as a
                // decimal long rewritten in hex, e.g. "1234" becomes "4d2". Text that cannot be
                // parsed leaves that part as "NA".
                Cursor c = cr.query(URI, null, null, params, null);
                if (c != null) {
                    if (c.moveToFirst() && c.getColumnCount() >= 2) {
                        try {
                            googlePlayId = Long.toHexString(Long.parseLong(c.getString(1)));
                        } catch (NumberFormatException e) {
                            // leave the Google services id unset
                        }
                    }
                    c.close();
                }
                // This is always non-null when a resolver exists, e.g. "abc || 4d2" or "NA || NA",
                // so the Parse fallback below is reached only when getContentResolver returned
                // null.
                deviceToken = (androidId == null ? "NA" : androidId) + " || " + (googlePlayId == null ? "NA" : googlePlayId);
            }   // else, leave as null
            if (deviceToken == null) {
                // fall back on PUSH identifier information, should be an unique ID per remote device
                ParseInstallation pi = ParseInstallation.getCurrentInstallation();
                if (pi != null) {
                    deviceToken = pi.getString("deviceToken");
                    // Caps the Parse token at 100 characters; a longer token keeps only its first
                    // 100.
                    if (deviceToken != null && deviceToken.length() > 100) {
                        deviceToken = deviceToken.substring(0, 100);
                    }
                }
            }
        }

        LogUtil.log("App.getDeviceToken()", "Device Token = " + deviceToken);

        // Callers never receive null; a missing token becomes a fixed text.
        return deviceToken != null ? deviceToken : "Android deviceToken: null";

    }

    /**
     * Reads the "utm_content" value that CustomCampaignTrackingReceiver stores, and returns null
     * when none was saved.
     */
    public static String getReferralCode() {
        Context ctx = App.getContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return (sp == null ? null : sp.getString("utm_content", null));
    }

    public static boolean isSharingEnabled() {
        return isSharingEnabled;
    }

    public static void setSharingEnabled(boolean isSharingEnabled) {
        App.isSharingEnabled = isSharingEnabled;
    }

    public static boolean isMapsEnabled() {
        return isMapsEnabled;
    }

    public static void setMapsEnabled(boolean isMapsEnabled) {
        App.isMapsEnabled = isMapsEnabled;
    }

    public static boolean isFrontCameraEnabled() {
        return isFrontCameraEnabled;
    }

    public static void setFrontCameraEnabled(boolean isFrontCameraEnabled) {
        App.isFrontCameraEnabled = isFrontCameraEnabled;
    }

    public static String getAppPackage() {
        return appPackage;
    }

    public static void setAppPackage(String appPackage) {
        App.appPackage = appPackage;
    }

    public static Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Holds only the last location given; it is null until some caller sets it.
     */
    public static void setCurrentLocation(Location currentLocation) {
        App.currentLocation = currentLocation;
    }

    public static boolean isCancelledOnGooglePlayServicesError() {
        return cancelledOnGooglePlayServicesError;
    }

    public static void setCancelledOnGooglePlayServicesError(boolean cancelledOnGooglePlayServicesError) {
        App.cancelledOnGooglePlayServicesError = cancelledOnGooglePlayServicesError;
    }

    /**
     * Both flags start false and change only through their setters; nothing in this class reads
     * them.
     */
    public static boolean isTriggerAutoFacebookLogin() {
        return triggerAutoFacebookLogin;
    }

    public static void setTriggerAutoFacebookLogin(boolean triggerAutoFacebookLogin) {
        App.triggerAutoFacebookLogin = triggerAutoFacebookLogin;
    }
}
