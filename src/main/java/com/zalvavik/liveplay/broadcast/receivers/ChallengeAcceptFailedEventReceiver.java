/*
 * Sends failed challenge-accept events, with the challenge id and undo flag, to a weakly held
 * ChallengeAcceptListener through its onChallengeAcceptFailed callback.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptFailedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptListener;

import java.lang.ref.WeakReference;

public class ChallengeAcceptFailedEventReceiver extends LocalEventReceiver<ChallengeAcceptFailedEvent> {

    private WeakReference<ChallengeAcceptListener> listenerWR;

    public ChallengeAcceptFailedEventReceiver(ChallengeAcceptListener listener) {
        listenerWR = new WeakReference<ChallengeAcceptListener>(listener);
    }

    @Override
    public void onEvent(ChallengeAcceptFailedEvent eventData) {
        // A cleared reference means the listener is gone, and the event is ignored.
        ChallengeAcceptListener listener = listenerWR.get();
        if(listener != null){
            listener.onChallengeAcceptFailed(eventData.getChallengeId(), eventData.isUndo());
        }
    }
}
