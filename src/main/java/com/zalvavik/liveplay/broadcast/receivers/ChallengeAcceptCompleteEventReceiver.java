/*
 * Passes completed challenge-accept events, with the challenge id and undo flag, to a
 * ChallengeAcceptListener that is held only weakly, so this receiver does not keep the listener
 * alive.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptListener;

import java.lang.ref.WeakReference;

public class ChallengeAcceptCompleteEventReceiver extends LocalEventReceiver<ChallengeAcceptCompleteEvent> {

    private WeakReference<ChallengeAcceptListener> listenerWR;

    public ChallengeAcceptCompleteEventReceiver(ChallengeAcceptListener listener) {
        listenerWR = new WeakReference<ChallengeAcceptListener>(listener);
    }

    @Override
    public void onEvent(ChallengeAcceptCompleteEvent event) {
        // If the listener has already been garbage collected, the event is dropped silently; the
        // receiver itself stays registered until it is unsubscribed.
        ChallengeAcceptListener listener = listenerWR.get();
        if(listener != null){
            listener.onChallengeAccepted(event.getChallengeId(), event.isUndo());
        }
    }
}
