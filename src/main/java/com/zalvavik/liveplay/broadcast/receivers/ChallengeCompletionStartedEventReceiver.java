/*
 * Informs a weakly held ChallengeCompleteListener that completing a challenge has started, passing
 * the challenge id from the event.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.broadcast.events.ChallengeCompletionStartedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.ChallengeCompleteListener;

import java.lang.ref.WeakReference;

public class ChallengeCompletionStartedEventReceiver extends LocalEventReceiver<ChallengeCompletionStartedEvent> {

    private WeakReference<ChallengeCompleteListener> listenerWR;

    public ChallengeCompletionStartedEventReceiver(ChallengeCompleteListener listener) {
        listenerWR = new WeakReference<ChallengeCompleteListener>(listener);
    }

    @Override
    public void onEvent(ChallengeCompletionStartedEvent eventData) {
        // A null result means the listener was collected, so the callback is skipped and the event
        // goes nowhere.
        ChallengeCompleteListener listener = listenerWR.get();
        if(listener != null){
            listener.onChallengeCompletionStarted(eventData.getChallengeId());
        }
    }
}
