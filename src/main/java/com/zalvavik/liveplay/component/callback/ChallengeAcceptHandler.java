/*
 * Turns the result of a challenge accept, or of its undo, into app-wide outcomes: a failed or
 * complete event on the LocalEventBus, an analytics hit, an error toast, or exception resolution
 * through App. Every message that arrives while the handler is paused is buffered and processed
 * after resume. The Context is held weakly and is used only to reach the event bus.
 */
package com.zalvavik.liveplay.component.callback;

import android.content.Context;
import android.os.Message;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptCompleteEvent;
import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptFailedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventBus;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;

import java.lang.ref.WeakReference;

public class ChallengeAcceptHandler extends PauseHandler {
    private WeakReference<Context> contextWR;
    private String challengeId;
    /**
     * When true, the request reverses an earlier accept. The flag picks the analytics key and is
     * carried in both the complete and the failed events.
     */
    private boolean undo;

    public ChallengeAcceptHandler(String challengeId, Context context) {
        this(challengeId, false, context);
    }

    public ChallengeAcceptHandler(String challengeId, boolean undo, Context context) {
        this.challengeId = challengeId;
        this.undo = undo;

        contextWR = new WeakReference<>(context);
    }

    @Override
    protected boolean storeMessage(Message msg) {
        return true;
    }

    @Override
    protected void processMessage(Message msg) {
        Context context = contextWR.get();
        // A message with no data bundle, or one that arrives after the Context has been collected,
        // is dropped without raising any event.
        if (msg == null || msg.getData() == null || context == null) {
            return;
        }

        LocalEventBus eventBus = LocalEventBus.getInstance(context);
        // An "error" exception takes precedence: when it is present, the "result" MultiMap is
        // never read.
        Exception e = (Exception) msg.getData().getSerializable("error");
        if (e != null) {
            eventBus.raiseEvent(new ChallengeAcceptFailedEvent(challengeId, undo));
            App.resolveException(GTException.wrapException(e));
        } else {
            MultiMap resultMap = (MultiMap) msg.getData().getSerializable("result");
            if (resultMap == null) {
                return;
            }
            int code = resultMap.getInt(C.api.keyName.code);
            if (code == C.api.resultCode.success) {
                App.sendAnalyticsEventActionHit(undo ? R.string.analytics_key_event_challenge_unaccept_finish
                        : R.string.analytics_key_event_challenge_accept_finish);
                eventBus.raiseEvent(new ChallengeAcceptCompleteEvent(challengeId, undo));
            } else {
                // A non-success code with no error string ends here, with no toast and no event.
                String errorMessage = resultMap.getString(C.api.keyName.error);
                if (errorMessage != null) {
                    App.toastMsg(errorMessage);
                    eventBus.raiseEvent(new ChallengeAcceptFailedEvent(challengeId, undo));
                }
            }
        }
    }
}
