/*
 * Notifies a weakly held ClaimDeleteListener that a claim deletion has begun, passing the claim id
 * from the event.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.broadcast.events.ClaimDeleteStartedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.ClaimDeleteListener;

import java.lang.ref.WeakReference;

public class ClaimDeleteStartedEventReceiver extends LocalEventReceiver<ClaimDeleteStartedEvent> {

    private WeakReference<ClaimDeleteListener> listenerWR;

    public ClaimDeleteStartedEventReceiver(ClaimDeleteListener listener) {
        listenerWR = new WeakReference<ClaimDeleteListener>(listener);
    }

    @Override
    public void onEvent(ClaimDeleteStartedEvent eventData) {
        // The callback runs only while the listener is still reachable elsewhere; otherwise the
        // event is dropped.
        ClaimDeleteListener listener = listenerWR.get();
        if(listener != null){
            listener.onClaimDeleteStarted(eventData.getClaimId());
        }
    }
}
