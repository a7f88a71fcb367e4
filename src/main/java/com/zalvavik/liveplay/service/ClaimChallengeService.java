/*
 * Runs challenge claims in the background and reports their progress and outcome through
 * notifications, local events and follow-up activities. Each start intent either waits, polling
 * every three seconds, while another claim is still marked in progress, or copies its extras into
 * fields and runs one claim. A running claim first scales any photo into a cache file on a
 * background task, then submits it through API with a handler that receives the server result on
 * the main thread. The handler's finally block clears the static in-progress flag, lowers the
 * claim count and may stop the service once it has been idle.
 */
package com.zalvavik.liveplay.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.broadcast.events.ChallengeCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeCompletionFailedEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeCompletionStartedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.Progress;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.progress.ClaimProgress;
import com.zalvavik.liveplay.thread.AsyncTaskExecutor;
import com.zalvavik.liveplay.thread.SerialExecutor;
import com.zalvavik.liveplay.ui.ClaimFeedbackActivity;
import com.zalvavik.liveplay.ui.FacebookShareActivity;
import com.zalvavik.liveplay.ui.SimpleToastActivity;
import com.zalvavik.liveplay.util.DisplayUtil;
import com.zalvavik.liveplay.util.FileUtil;
import com.zalvavik.liveplay.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class ClaimChallengeService extends Service {

    public static final String CHALLENGE_ID = "challengeId";
    public static final String CLAIM_RESPONSE = "claimResponse";
    public static final String IS_PHOTO_CLAIM = "isPhotoClaim";
    public static final String STATIC_IMAGE_FILE_NAME = "claimPhoto.jpg";

    /**
     * Guards the two static flags, which the main thread writes and the queued task's background
     * thread reads while it polls.
     */
    public static final Object STATIC_LOCK = new Object();
    private static boolean claimInProgress = false;
    private static boolean secondClaimStarted = false;

    /**
     * A fixed ID, so the single ongoing progress notification is updated in place rather than
     * duplicated.
     */
    private static final int CLAIM_NOTIFICATION_ID = 3121914;

    private int position;
    private String challengeId;
    private String challengeTitle;
    private String localFilePath;
    private String localFileType;
    private String claimText;
    private String optionId;
    private File file;
    private String fileName;
    private boolean tweet;
    private boolean facebook;
    private boolean muteFeedback;
    private boolean hasPhotoAttached;
    private boolean photoClaim;

    private boolean unlockedChallenge = false;
    private String[] unlockedChallenges = null;

    // makes notification IDs unique.  Since Complete and Error notifications are separate popups,
    // a new ID must be used for each one so they stack
    private int completeNotificationId = 3000;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts claims accepted but not yet finished, queued ones included; it drives the ongoing
     * notification's title and whether the service may stop.
     */
    private int noClaimsInProgress = 0;
    private SerialExecutor claimExecutor;

    public static boolean isClaimInProgress() {
        synchronized (STATIC_LOCK) {
            return claimInProgress;
        }
    }

    public static void setClaimInProgress(boolean claimInProgress) {
        synchronized (STATIC_LOCK) {
            ClaimChallengeService.claimInProgress = claimInProgress;
        }
    }

    public static boolean isSecondClaimStarted() {
        synchronized (STATIC_LOCK) {
            return secondClaimStarted;
        }
    }

    public static void setSecondClaimStarted(boolean secondClaimStarted) {
        synchronized (STATIC_LOCK) {
            ClaimChallengeService.secondClaimStarted = secondClaimStarted;
        }
    }

    private ClaimProgress claimProgress;

    /**
     * Both counter methods refresh the ongoing notification immediately, so its title always shows
     * the current count.
     */
    public void incrementNoClaimsInProgress() {
        noClaimsInProgress++;
        notifyNoClaimsInProgressUpdated();
    }

    public void decrementNoClaimsInProgress() {
        noClaimsInProgress--;
        notifyNoClaimsInProgressUpdated();
    }

    /**
     * Either defers this claim until the running one clears the static flag, or starts it at once,
     * loading its extras into the instance fields that the prepare task and result handler read.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        // A re-delivered queued intent carries retry=true, so it was already counted on its first
        // arrival and must not be counted twice.
        boolean isRetried = intent.getBooleanExtra("retry", false);
        if (!isRetried) {
            incrementNoClaimsInProgress();
        }
        // Claims run one at a time because all claim data lives in single instance fields that a
        // second concurrent claim would overwrite.
        if (isClaimInProgress()) {
            AsyncTaskExecutor<Void> executor = new AsyncTaskExecutor<Void>(new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The queued-claim toast is shown only when no other waiting claim has already
                    // set the flag, so several queued claims produce one toast.
                    if (!isSecondClaimStarted()) {
                        App.toastMsg("Your claim is queued as another claim is in progress.");
                    }
                    setSecondClaimStarted(true);
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // Blocks only the background thread of this task, checking the shared flag
                    // every 3000 ms until the result handler clears it.
                    while(ClaimChallengeService.isClaimInProgress()) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Marks the intent so the re-entry skips the count increment, then re-runs the
                    // start logic, which now finds the flag cleared and takes the claim path.
                    intent.putExtra("retry", true);
                    onStartCommand(intent, flags, startId);
                    setSecondClaimStarted(false);
                }
            }, getClaimExecutor());
            executor.execute();
        } else {
            // Set before any asynchronous work begins, so a start intent arriving during this
            // claim is routed to the queue.
            setClaimInProgress(true);

            setPosition(intent.getIntExtra("item.position", -1));
            setChallengeId(intent.getStringExtra("challengeId"));
            setChallengeTitle(intent.getStringExtra("challengeTitle"));
            setClaimText(intent.getStringExtra("claimText"));
            setOptionId(intent.getStringExtra("claimOptionId"));
            // Must run before the ClaimProgress is built below, because it sets hasPhotoAttached
            // from whether a path was supplied.
            setLocalFilePath(intent.getStringExtra("claimFilePath"));
            setLocalFileType(intent.getStringExtra("claimFileType"));
            setTweet(intent.getBooleanExtra("postTweet", false));
            setFacebook(intent.getBooleanExtra("postFacebook", false));
            setMuteFeedback(intent.getBooleanExtra("muteFeedback", false));
            // Each claim advances the ID used by its complete or error notification; starting from
            // 3000, the first claim uses 3001, so results of successive claims stack instead of
            // replacing one another.
            incrCompleteNotificationId();
            App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_claim_start);
            // Progress callbacks from this task are delivered on the main thread, which is still
            // inside this method, so claimProgress is assigned before any of them arrive.
            new AsyncTaskExecutor<String>(new PrepareClaimThread()).execute(localFilePath);

            raiseChallengeInProgressEvent();

            // Both constructor arguments are true only when the intent carried no photo path.
            this.claimProgress = new ClaimProgress(!this.hasPhotoAttached, !this.hasPhotoAttached);

            notificationBuilder = getNotificationBuilder();
            notificationBuilder.setContentText(this.claimProgress.getCurrentPhaseDescription(getResources()));
            notificationBuilder.setTicker(getString(R.string.txt_claimchallenge_claiming_ellipsis) );
            notificationManager.notify(CLAIM_NOTIFICATION_ID, notificationBuilder.build());

            // Progress values are drawn on a 0 to 100 scale in the ongoing notification, and each
            // phase change replaces its text with that phase's description.
            claimProgress.setProgressListener(new Progress.ProgressListener<Integer>() {
                @Override
                public void onProgressUpdate(Integer newClaimProgress) {
                    notificationBuilder.setProgress(100, newClaimProgress, false);
                    notificationManager.notify(CLAIM_NOTIFICATION_ID, notificationBuilder.build());
                }
            });
            claimProgress.setPhaseChangeListener(new ClaimProgress.ClaimProgressPhase.PhaseChangeListener() {
                @Override
                public void onPhaseChange(ClaimProgress.ClaimProgressPhase newPhase) {

                    notificationBuilder.setContentText(getString(newPhase.getDescriptionResourceId()));
                    notificationManager.notify(CLAIM_NOTIFICATION_ID, notificationBuilder.build());

                }
            });
        }

        // START_NOT_STICKY means the system does not recreate the service to redeliver a claim if
        // it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Lazily created once and then shared, so every queued claim's polling task is handed to the
     * same executor.
     */
    public SerialExecutor getClaimExecutor() {
        if (claimExecutor == null) {
            claimExecutor = new SerialExecutor();
        }
        return claimExecutor;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null) {
            notificationBuilder = newNotificationBuilder(true);
        }
        return notificationBuilder;
    }

    private NotificationCompat.Builder newNotificationBuilder(boolean ongoing) {
        NotificationCompat.Builder newNotificationBuilder = new NotificationCompat.Builder(this);
        newNotificationBuilder.setSmallIcon(R.mipmap.launcher);
        newNotificationBuilder.setOngoing(ongoing);
        return newNotificationBuilder;
    }

    private NotificationManager getNotificationManager() {
        if ( notificationManager == null ) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }



    /**
     * With a positive count the notification is posted titled with that count; at zero it is
     * cancelled, leaving only the separate complete or error notifications.
     */
    private void notifyNoClaimsInProgressUpdated() {
        notificationManager = getNotificationManager();

        notificationBuilder = getNotificationBuilder();
        notificationBuilder.setContentTitle(getNotificationTitle());

        if ( noClaimsInProgress > 0 ) {
            notificationManager.notify( CLAIM_NOTIFICATION_ID, notificationBuilder.build() );
        } else {
            notificationManager.cancel(CLAIM_NOTIFICATION_ID);
        }
    }

    private String getNotificationTitle() {
        // For example, with two claims in progress the title is the loading text followed by
        // "(2)"; at zero the claimed text is used, though the notification is cancelled in that
        // case.
        return noClaimsInProgress > 0 ? getString(R.string.txt_loading_claim) + "(" + noClaimsInProgress + ")" : getString(R.string.txt_claimchallenge_claimed);
    }

    /**
     * The null check covers results that arrive when no claim was started on this instance.
     */
    private void setClaimPhaseProgress(int progress) {
        if (claimProgress != null) {
            claimProgress.setPhaseProgress(progress);
        }
    }

    /**
     * Prepares the photo off the main thread and, when done, hands control to submitClaimToServer,
     * whatever the outcome of the file work.
     */
    private class PrepareClaimThread extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... path) {

            String filePath = path[0];

            // A claim without a photo skips all file work and goes straight to submission.
            if (filePath != null) {
                fileName = STATIC_IMAGE_FILE_NAME;
                file = FileUtil.getCacheFile(fileName);
                if (file != null && file.exists()) {
                    file.delete();
                    file = FileUtil.getCacheFile(fileName + "(1)");
                    file.renameTo(FileUtil.getCacheFile(fileName));
                }

                // The decoded bitmap's size is logged as row bytes times height, so a
                // 1000-pixel-tall image with 4000 bytes per row logs 4000000 bytes.
                Bitmap bitmap = DisplayUtil.getActualScaledBitmapFromFile(filePath);
                LogUtil.log("ClaimChallengeService - decode bitmap from file", "result file size: " + bitmap.getRowBytes() * bitmap.getHeight() + " bytes");
                publishProgress(100);

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    // JPEG quality 100 keeps the scaled bitmap at maximum quality in the cache
                    // file that is uploaded.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    publishProgress(100);

                } catch (IOException e) {
                    App.resolveException(GTException.wrapException(e, "failed in saving claim photo to cache"));
                } finally {

                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Recycled in finally so the bitmap's pixel memory is released whether or not
                    // writing the file failed.
                    bitmap.recycle();
                }
            }
            return null;

        }

        @Override
        protected void onProgressUpdate(Integer... prog) {
            super.onProgressUpdate(prog);
            int progress = prog[0];
            // Each report sets the current phase's progress, which the phase listener turns into a
            // notification update.
            claimProgress.setPhaseProgress(progress);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread once preparation ends, so the API's handler is created on
            // the main looper.
            submitClaimToServer();

        }

    }

    /**
     * Builds a separate, dismissible notification under this claim's completeNotificationId that
     * opens the feedback activity when tapped.
     */
    private void createClaimCompleteNotification(Intent feedbackIntent) {

        NotificationCompat.Builder notificationBuilder = newNotificationBuilder(false);

        notificationBuilder.setContentTitle(getString(R.string.txt_claimchallenge_claimed));
        notificationBuilder.setTicker(getString(R.string.txt_claimchallenge_claimed));

        notificationBuilder.setAutoCancel(true);

        // FLAG_UPDATE_CURRENT with request code 0 still yields a distinct pending intent per
        // claim, because the feedback intent carries a unique action.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, feedbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager = getNotificationManager();
        notificationManager.notify(completeNotificationId, notificationBuilder.build());

    }

    private void createClaimErrorNotification(String title, String msg) {
        createClaimErrorNotification(title, msg, null);
    }

    /**
     * A null contentTitle falls back to the generic failure title; tapping the notification opens
     * an activity that toasts msg for the long duration.
     */
    private void createClaimErrorNotification(final String title, final String msg, String contentTitle) {
        NotificationCompat.Builder notificationBuilder = newNotificationBuilder(false);
        notificationBuilder.setContentTitle(contentTitle == null ? getString(R.string.txt_failure_userinput_claimchallenge_failed_title) : contentTitle);
        notificationBuilder.setTicker(title)
                .setContentText(title);
        notificationBuilder.setAutoCancel(true);

        // Toast intents differ only in extras, which do not distinguish pending intents, so
        // FLAG_CANCEL_CURRENT cancels any earlier matching one and creates a new one carrying this
        // message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, generateToastIntent(msg, Toast.LENGTH_LONG), PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager = getNotificationManager();
        notificationManager.notify(completeNotificationId, notificationBuilder.build());

    }

    private Intent generateToastIntent(String msg, int toastLength) {
        Intent toastIntent = new Intent(this, SimpleToastActivity.class);
        toastIntent.putExtra("message", msg);
        toastIntent.putExtra("toastLength", toastLength);
        return toastIntent;
    }

    /**
     * Raised on successful challenge completion.
     */
    private void raiseChallengeCompleteEvent() {

        // Unlocked challenge IDs are sent only when the server reported an unlock; otherwise the
        // event carries null.
        String[] unlockedChallenges = null;

        if (isUnlockedChallenge()) {
            unlockedChallenges = getUnlockedChallenges();
        }

        ChallengeCompleteEvent challengesCompleteEvent = new ChallengeCompleteEvent(getChallengeId(), unlockedChallenges);
        LocalEventBus.getInstance(getApplicationContext()).raiseEvent(challengesCompleteEvent);

    }

    private void raiseChallengeInProgressEvent() {
        ChallengeCompletionStartedEvent startedEvent = new ChallengeCompletionStartedEvent(getChallengeId());
        LocalEventBus.getInstance(getApplicationContext()).raiseEvent(startedEvent);
    }

    private void raiseChallengeCancelledEvent() {
        ChallengeCompletionFailedEvent failedEvent = new ChallengeCompletionFailedEvent(getChallengeId());
        LocalEventBus.getInstance(getApplicationContext()).raiseEvent(failedEvent);
    }

    /**
     * Stopping is attempted only when no claim is pending, and only after the configured idle
     * delay.
     */
    private void prepareToStop() {
        if (noClaimsInProgress == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rechecked after the delay because a new start intent may have raised the
                    // count in the meantime.
                    if (noClaimsInProgress == 0) {
                        ClaimChallengeService.this.stopSelf();
                    }
                }
            }, C.claim.setting.service.maxIdleTime);
        }
    }

    /**
     * Holds the service only weakly, so a pending API result does not keep it reachable; if it has
     * been collected, the message is dropped.
     */
    private static class ClaimChallengeServiceHandler extends Handler {
        private final WeakReference<ClaimChallengeService> claimChallengeServiceWeakReference;

        ClaimChallengeServiceHandler(ClaimChallengeService claimChallengeService) {
            claimChallengeServiceWeakReference = new WeakReference<>(claimChallengeService);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {

            // Created on the main thread in submitClaimToServer, so this method runs on the main
            // thread alongside onStartCommand.
            ClaimChallengeService claimChallengeService = claimChallengeServiceWeakReference.get();
            if ( claimChallengeService == null ) {
                return;
            }

            // The finally block also runs after the error branch's early return, so the count and
            // static flag are reset on every handled outcome.
            try{

                File file = claimChallengeService.getFile();
                if (file != null && file.exists()) {
                    file.delete();
                }
                claimChallengeService.setFile(null);

                // The cache photo is deleted and the field cleared before anything else, so the
                // next claim starts without a leftover file.
                claimChallengeService.setClaimPhaseProgress(100);

                if (msg != null && msg.getData() != null) {

                    // A thrown error takes precedence over any result, which is not examined once
                    // an error is present.
                    Exception exception = (Exception) msg.getData().getSerializable("error");

                    if (exception != null) {
                        App.resolveException(GTException.wrapException(exception));
                        String errorMsg;
                        if (exception instanceof GTException) {
                            GTException gte = (GTException) exception;
                            gte.switchBehavior(gte.new DebugExceptionBehavior());
                            // The message joins the class's toString with the exception text, for
                            // example "class java.io.IOException: timeout".
                            errorMsg = gte.getClass() + ": " + gte.getMessage();
                        } else {
                            errorMsg = exception.getClass() + ": " + exception.getMessage();
                        }
                        claimChallengeService.createClaimErrorNotification(claimChallengeService.getString(R.string.txt_failure_userinput_claimchallenge_failed), errorMsg);
                        claimChallengeService.raiseChallengeCancelledEvent();
                        return;
                    }

                    MultiMap resultMap = (MultiMap) msg.getData().getSerializable("result");
                    if (resultMap != null) {

                        // A result whose code is anything other than the success code counts as a
                        // failed claim, and the server's error text becomes the tap-to-toast
                        // message.
                        if (resultMap.getInt(C.api.keyName.code) != C.api.resultCode.success) {
                            App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_claim_failed);
                            String title = claimChallengeService.getString(R.string.txt_failure_userinput_claimchallenge_failed);
                            String msgToToast = resultMap.getString(C.api.keyName.error);
                            claimChallengeService.createClaimErrorNotification(title, msgToToast);
                            claimChallengeService.raiseChallengeCancelledEvent();
                        } else {
                            App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_claim_finish);
                            // The ID list is read only when the flag is true;
                            // setUnlockedChallenges also clears the flag if that list is null.
                            claimChallengeService.setUnlockedChallenge(resultMap.getBoolean("unlockedChallenge"));
                            if (claimChallengeService.isUnlockedChallenge()) {
                                claimChallengeService.setUnlockedChallenges(resultMap.getList("unlockedChallenges"));
                            }

                            final Intent feedbackIntent = new Intent(claimChallengeService, ClaimFeedbackActivity.class);
                            feedbackIntent.putExtra(CHALLENGE_ID, claimChallengeService.getChallengeId());
                            // Marked as a photo claim whenever a non-empty local path was
                            // supplied, even if preparing the file failed.
                            if (!TextUtils.isEmpty(claimChallengeService.getLocalFilePath())) {
                                feedbackIntent.putExtra(IS_PHOTO_CLAIM, true);
                            }
                            feedbackIntent.putExtra(CLAIM_RESPONSE, resultMap);
                            feedbackIntent.setAction("identifier"+System.currentTimeMillis()); // unique action keeps each notification's intent distinct

                            // A service context can start an activity only in a new task;
                            // FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb, so older
                            // versions use 0 instead.
                            feedbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0));
                            claimChallengeService.raiseChallengeCompleteEvent();

                            // With Facebook sharing, the feedback is offered as a tappable
                            // notification while the share screen opens at once; otherwise
                            // feedback opens directly, and muting suppresses it in both cases.
                            if (claimChallengeService.isFacebook()) {
                                if (!claimChallengeService.isMuteFeedback()) {
                                    claimChallengeService.createClaimCompleteNotification(feedbackIntent);
                                }
                                final Intent fbIntent = new Intent(claimChallengeService, FacebookShareActivity.class);
                                fbIntent.putExtra("claimId", resultMap.getString("claimId"));
                                fbIntent.putExtra("imageLarge", resultMap.getString("imageLarge"));
                                fbIntent.putExtra("message", claimChallengeService.claimText);
                                fbIntent.putExtra("challengeTitle", claimChallengeService.challengeTitle);
                                fbIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Posting defers the activity launch until after this handler,
                                // including its finally block, has finished.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        claimChallengeService.startActivity(fbIntent);
                                    }
                                });
                            } else {
                                if (!claimChallengeService.isMuteFeedback()) {
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            claimChallengeService.startActivity(feedbackIntent);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            } finally {
                // Runs after the success or failure path, so a queued claim's polling loop sees
                // the cleared flag on its next check.
                claimChallengeService.decrementNoClaimsInProgress();
                setClaimInProgress(false);
                claimChallengeService.prepareToStop();
            }
        }

    }

    private void submitClaimToServer() {
        // The handler receives the API's result message; the string array from resources is passed
        // to the API as its projection.
        API api = new API(new ClaimChallengeServiceHandler(this), getResources().getStringArray(R.array.projection_claim_api));
        api.doClaim(challengeId, claimText, optionId, file, STATIC_IMAGE_FILE_NAME, localFileType, tweet, facebook, claimProgress);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can obtain the service instance through an
         * in-process binding.
         */
        ClaimChallengeService getService() {
            return ClaimChallengeService.this;
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }

    public String getChallengeTitle() {
        return challengeTitle;
    }

    public void setChallengeTitle(String challengeTitle) {
        this.challengeTitle = challengeTitle;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    /**
     * This is the only place that sets hasPhotoAttached, which is true whenever the path is
     * non-null, even if it is empty.
     */
    public void setLocalFilePath(String localFilePath) {
        if (localFilePath != null) {
            this.hasPhotoAttached = true;
        } else {
            this.hasPhotoAttached = false;
        }
        this.localFilePath = localFilePath;
    }

    public String getLocalFileType() {
        return localFileType;
    }

    public void setLocalFileType(String localFileType) {
        this.localFileType = localFileType;
    }

    public String getClaimText() {
        return claimText;
    }

    public void setClaimText(String claimText) {
        this.claimText = claimText;
    }

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isTweet() {
        return tweet;
    }

    public void setTweet(boolean tweet) {
        this.tweet = tweet;
    }

    public boolean isFacebook() {
        return facebook;
    }

    public void setFacebook(boolean facebook) {
        this.facebook = facebook;
    }

    public boolean isMuteFeedback() {
        return muteFeedback;
    }

    public void setMuteFeedback(boolean muteFeedback) {
        this.muteFeedback = muteFeedback;
    }

    public boolean isPhotoClaim() {
        return photoClaim;
    }

    public void setPhotoClaim(boolean photoClaim) {
        this.photoClaim = photoClaim;
    }

    public boolean isUnlockedChallenge() {
        return unlockedChallenge;
    }

    public void setUnlockedChallenge(boolean unlockedChallenge) {
        this.unlockedChallenge = unlockedChallenge;
    }

    public String[] getUnlockedChallenges() {
        return unlockedChallenges;
    }

    /**
     * Keeps only each entry's "id" value; for example, two entries with IDs "a" and "b" give the
     * array {"a", "b"}, while a null list clears both the array and the unlocked flag.
     */
    public void setUnlockedChallenges(List<MultiMap> unlockedChallenges) {
        if (unlockedChallenges == null) {
            this.unlockedChallenges = null;
            this.unlockedChallenge = false;
        } else {
            int l = unlockedChallenges.size();
            this.unlockedChallenges = new String[l];
            int i = 0;
            Iterator<MultiMap> iter = unlockedChallenges.iterator();
            // Bounded by both the captured size and the iterator, so the loop never writes past
            // the array.
            while (i < l && iter.hasNext()) {
                MultiMap uc = iter.next();
                this.unlockedChallenges[i] = uc.getString("id");
                i++;
            }
        }
    }

    public int getCompleteNotificationId() {
        return completeNotificationId;
    }

    /**
     * Called once per started claim, never for a queued intent until it actually runs.
     */
    public void incrCompleteNotificationId() {
        this.completeNotificationId++;
    }

    private void setCompleteNotificationId(int completeNotificationId) {
        this.completeNotificationId = completeNotificationId;
    }


}
