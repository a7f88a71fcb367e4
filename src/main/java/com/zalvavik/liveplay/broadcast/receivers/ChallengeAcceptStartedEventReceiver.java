/*
 * Tells a weakly held ChallengeAcceptListener that a challenge accept, or its undo, has started,
 * passing the challenge id and undo flag from the event.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.broadcast.events.ChallengeAcceptStartedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.ChallengeAcceptListener;

import java.lang.ref.WeakReference;

public class ChallengeAcceptStartedEventReceiver extends LocalEventReceiver<ChallengeAcceptStartedEvent> {

    private WeakReference<ChallengeAcceptListener> listenerWR;

    public ChallengeAcceptStartedEventReceiver(ChallengeAcceptListener listener) {
        listenerWR = new WeakReference<ChallengeAcceptListener>(listener);
    }

    @Override
    public void onEvent(ChallengeAcceptStartedEvent eventData) {
        // Nothing is called once the listener has been collected, because the weak reference then
        // returns null.
        ChallengeAcceptListener listener = listenerWR.get();
        if(listener != null){
            listener.onChallengeAcceptStarted(eventData.getChallengeId(), eventData.isUndo());
        }
    }
}
