/*
 * Hands completed challenge events to a weakly held ChallengeCompleteListener, passing the
 * challenge id and the ids of challenges that the completion unlocked.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.broadcast.events.ChallengeCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.ChallengeCompleteListener;

import java.lang.ref.WeakReference;

public class ChallengeCompleteEventReceiver extends LocalEventReceiver<ChallengeCompleteEvent> {

    private WeakReference<ChallengeCompleteListener> listenerWR;

    public ChallengeCompleteEventReceiver(ChallengeCompleteListener listener) {
        listenerWR = new WeakReference<ChallengeCompleteListener>(listener);
    }

    @Override
    public void onEvent(ChallengeCompleteEvent event) {
        // Once the listener is collected, events are ignored, but the receiver stays registered
        // with the bus.
        ChallengeCompleteListener listener = listenerWR.get();
        if(listener != null){
            listener.onChallengeComplete(event.getChallengeId(), event.getUnlockedChallengeIds());
        }
    }
}
