/*
 * Routes failed challenge-completion events to a weakly held ChallengeCompleteListener, passing
 * only the challenge id.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.broadcast.events.ChallengeCompletionFailedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.ChallengeCompleteListener;

import java.lang.ref.WeakReference;

public class ChallengeCompletionFailedEventReceiver extends LocalEventReceiver<ChallengeCompletionFailedEvent> {

    private WeakReference<ChallengeCompleteListener> listenerWR;

    public ChallengeCompletionFailedEventReceiver(ChallengeCompleteListener listener) {
        listenerWR = new WeakReference<ChallengeCompleteListener>(listener);
    }

    @Override
    public void onEvent(ChallengeCompletionFailedEvent event) {
        // The listener may already be garbage collected, in which case the event is dropped
        // without a callback.
        ChallengeCompleteListener listener = listenerWR.get();
        if(listener != null){
            listener.onChallengeCompletionFailed(event.getChallengeId());
        }
    }
}
