/*
 * Turns the result of a claim delete request into a ClaimDeleteFailedEvent or
 * ClaimDeleteCompleteEvent on the LocalEventBus. A success also records an analytics hit, and an
 * API error message is toasted. Messages that arrive while paused are buffered until resume, and
 * the Context is held weakly only to reach the bus.
 */
package com.zalvavik.liveplay.component.callback;

import android.content.Context;
import android.os.Message;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.broadcast.events.ClaimDeleteCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ClaimDeleteFailedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;

import java.lang.ref.WeakReference;

public class ClaimDeleteHandler extends PauseHandler {
    private WeakReference<Context> contextWR;

    /**
     * Carried into both events so that listeners can match the outcome to the claim.
     */
    private String claimId;

    public ClaimDeleteHandler(String claimId, Context context) {
        this.claimId = claimId;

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
        // An exception raises the failed event and then goes to App for resolution; the result map
        // is skipped.
        Exception e = (Exception) msg.getData().getSerializable("error");
        if (e != null) {
            eventBus.raiseEvent(new ClaimDeleteFailedEvent(claimId));
            App.resolveException(GTException.wrapException(e));
        } else {
            MultiMap resultMap = (MultiMap) msg.getData().getSerializable("result");
            if (resultMap == null) {
                return;
            }
            int code = resultMap.getInt(C.api.keyName.code);
            if (code == C.api.resultCode.success) {
                App.sendAnalyticsEventActionHit(R.string.analytics_key_event_claim_delete_finish);
                eventBus.raiseEvent(new ClaimDeleteCompleteEvent(claimId));
            } else {
                // If the code is not success and there is no error string, no event is raised.
                String errorMessage = resultMap.getString(C.api.keyName.error);
                if (errorMessage != null) {
                    App.toastMsg(errorMessage);
                    eventBus.raiseEvent(new ClaimDeleteFailedEvent(claimId));
                }
            }
        }
    }
}
