/*
 * Turns the result of a content hide request into a ContentHideFailedEvent or
 * ContentHideCompleteEvent on the LocalEventBus. Both events carry the object id and type. A
 * success also records an analytics hit chosen by type, and an API error message is toasted.
 * Messages that arrive while paused are buffered until resume. The Context is held weakly and is
 * used only to reach the bus.
 */
package com.zalvavik.liveplay.component.callback;

import android.content.Context;
import android.os.Message;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.broadcast.events.ContentHideCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ContentHideFailedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;

import java.lang.ref.WeakReference;

public class ContentHideHandler extends PauseHandler {
    private WeakReference<Context> contextWR;

    private String objectId;
    /**
     * Decides which analytics key a success records, and is passed along in every event.
     */
    private APIConnector.ObjectType objectType;

    public ContentHideHandler(String objectId, APIConnector.ObjectType objectType, Context context) {
        this.objectId = objectId;
        this.objectType = objectType;

        contextWR = new WeakReference<>(context);
    }

    @Override
    protected boolean storeMessage(Message msg) {
        return true;
    }

    @Override
    protected void processMessage(Message msg) {
        Context context = contextWR.get();
        if (msg == null || msg.getData() == null || context == null) {
            return;
        }

        LocalEventBus eventBus = LocalEventBus.getInstance(context);
        Exception e = (Exception) msg.getData().getSerializable("error");
        // An exception skips the result map entirely.
        if (e != null) {
            eventBus.raiseEvent(new ContentHideFailedEvent(objectId, objectType));
            App.resolveException(GTException.wrapException(e));
        } else {
            MultiMap resultMap = (MultiMap) msg.getData().getSerializable("result");
            if (resultMap == null) {
                return;
            }
            int code = resultMap.getInt(C.api.keyName.code);
            if (code == C.api.resultCode.success) {
                // Any type other than CLAIM, null included, records the challenge hide key.
                if (objectType == APIConnector.ObjectType.CLAIM) {
                    App.sendAnalyticsEventActionHit(R.string.analytics_key_event_claim_hide_finish);
                } else {
                    App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_hide_finish);
                }
                eventBus.raiseEvent(new ContentHideCompleteEvent(objectId, objectType));
            } else {
                // A non-success code without an error string raises no event and shows no toast.
                String errorMessage = resultMap.getString(C.api.keyName.error);
                if (errorMessage != null) {
                    App.toastMsg(errorMessage);
                    eventBus.raiseEvent(new ContentHideFailedEvent(objectId, objectType));
                }
            }
        }
    }
}
