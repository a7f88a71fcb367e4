/*
 * Opens the main screen when the user taps a push notification and copies the alert text from the
 * push payload into the launch intent. A static translator and projection list, built from the
 * same projection, supply the parser and the field names.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.ProjectionList;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.translation.JSONTranslator;
import com.zalvavik.liveplay.translation.exception.TranslateException;
import com.zalvavik.liveplay.ui.MainActivity;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;

public class PushIntentReceiver extends ParsePushBroadcastReceiver {

    private final static JSONTranslator jsonTranslator;
    private final static ProjectionList FIELDS;

    static {
        jsonTranslator = new JSONTranslator(C.push.parse.projection);
        FIELDS = new ProjectionList(C.push.parse.projection);

    }

    /**
     * Static initializers run in textual order, so the static block above has already set FIELDS;
     * SOUND and ALERT each take their own getNext call in this order.
     */
    private final static String SOUND = FIELDS.getNext();
    private final static String ALERT = FIELDS.getNext();

    /**
     * Returns null when the JSON cannot be parsed, after reporting the error, so the caller can
     * still start the activity without an alert.
     */
    private static MultiMap parseJSON(String json) {
        MultiMap parsedJson = null;
        try {
            parsedJson = jsonTranslator.parseJSONString(json);
        } catch (JSONException e) {
            App.resolveException(new TranslateException(e));
        }
        return parsedJson;
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // Create an Intent for an Activity you want to start
        Intent resultIntent = new Intent(context, MainActivity.class);
        // Set the parameters
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // needed when going from a non-activity
        String msgAlert = null;
        String jsonString = intent.getStringExtra(C.push.parse.extraKey.data);
        MultiMap jmap = parseJSON(jsonString);
        if (jmap != null) {
            msgAlert = jmap.getString(ALERT);
            // Null or empty alerts are left out, so the activity receives the "alertMessage" extra
            // only with real text.
            if (!TextUtils.isEmpty(msgAlert)) {
                resultIntent.putExtra("alertMessage", msgAlert);
            }
        }

        // start activity
        context.startActivity(resultIntent);
    }
}
