package com.zalvavik.liveplay.component.callback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;

import java.lang.ref.WeakReference;

/**
 * A PauseHandler subclass meant to process messages returned by the user's first write to the
 * server. When the server returns a success state, this Handler sets a
 * {@link #FACEBOOK_FIRST_WRITE_PERFORMED} Boolean to true in SharedPreferences to show
 * that a successful first write has been performed.
 */
public class FacebookFirstWriteUpdateHandler extends PauseHandler {

    /**
     * A constant field for the key representing the preference to see if the Facebook update
     * has been performed to the server, retrieved via {@link PreferenceManager#getDefaultSharedPreferences(Context)}.
     */
    public static final String FACEBOOK_FIRST_WRITE_PERFORMED = "FACEBOOK_FIRST_WRITE_PERFORMED";

    /**
     * A default reference to a Context object, which will be used to pull App Shared Preferences in
     * order to flag that a successful first write has been performed to the API. Held as a weak
     * reference to prevent leaks.
     */
    private WeakReference<Context> contextWR;

    public FacebookFirstWriteUpdateHandler(Context context) {
        contextWR = new WeakReference<>(context);
    }

    @Override
    protected boolean storeMessage(Message msg) {
        // Replies arriving while paused are discarded, so a successful first write may go
        // unrecorded and the flag stays unset.
        return false;
    }

    @Override
    protected void processMessage(Message msg) {
        Context context = contextWR.get();
        // Without a context the preferences cannot be reached, and the flag is left unset.
        if (msg == null || msg.getData() == null || context == null) {
            return;
        }
        Exception e = (Exception) msg.getData().getSerializable("error");
        if (e != null) {
            App.resolveException(GTException.wrapException(e));
        } else {
            MultiMap resultMap = (MultiMap) msg.getData().getSerializable("result");
            if (resultMap == null) {
                return;
            }
            // Non-200 replies leave the flag untouched and show no message.
            int code = resultMap.getInt(C.api.keyName.code);
            if (code == C.api.resultCode.success) {
                // first write performed successfully, save to shared preferences that it has done so
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // apply() writes to disk in the background, while readers of the same preferences
                // see the new value at once.
                sp.edit().putBoolean(FACEBOOK_FIRST_WRITE_PERFORMED, true).apply();
            }
        }
    }

}
