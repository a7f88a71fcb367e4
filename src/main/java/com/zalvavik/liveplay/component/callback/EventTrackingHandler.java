package com.zalvavik.liveplay.component.callback;

import android.os.Message;

import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;

/**
 * A PauseHandler subclass meant to give a simple callback handler for when a certain event is successfully
 * tracked by the API; on success it only sends an analytics hit for the given event action.
 */
public class EventTrackingHandler extends PauseHandler {
    private int eventActionNameResId;

    public EventTrackingHandler(int eventActionNameResId) {
        this.eventActionNameResId = eventActionNameResId;
    }

    // does not accept storing messages
    @Override
    protected boolean storeMessage(Message msg) {
        // Replies arriving while paused are discarded, so their analytics hits are never sent.
        return false;
    }

    @Override
    protected void processMessage(Message msg) {
        if (msg == null || msg.getData() == null) {
            return;
        }
        // The error and the result are handled independently; both may act on one message.
        Exception e = (Exception) msg.getData().getSerializable("error");
        if (e != null) {
            App.resolveException(GTException.wrapException(e));
        }

        MultiMap resultMap = (MultiMap) msg.getData().getSerializable("result");
        if (resultMap != null) {
            int code = resultMap.getInt(C.api.keyName.code);
            if (code == C.api.resultCode.success) {
                // A resource id of zero or less means no analytics hit is sent.
                if (eventActionNameResId > 0) {
                    App.sendAnalyticsEventActionHit(eventActionNameResId);
                }
            } else {
                String errorMessage = resultMap.getString(C.api.keyName.error);
                if (errorMessage != null) {
                    App.toastMsg(errorMessage);
                }
            }
        }
    }
}
