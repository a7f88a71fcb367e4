/*
 * Tells a weakly held ClaimDeleteListener that deleting a claim failed, passing the claim id.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.broadcast.events.ClaimDeleteFailedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.ClaimDeleteListener;

import java.lang.ref.WeakReference;

public class ClaimDeleteFailedEventReceiver extends LocalEventReceiver<ClaimDeleteFailedEvent> {

    private WeakReference<ClaimDeleteListener> listenerWR;

    public ClaimDeleteFailedEventReceiver(ClaimDeleteListener listener) {
        listenerWR = new WeakReference<ClaimDeleteListener>(listener);
    }

    @Override
    public void onEvent(ClaimDeleteFailedEvent eventData) {
        // If the weak reference has been cleared, no callback is made and the event is lost.
        ClaimDeleteListener listener = listenerWR.get();
        if(listener != null){
            listener.onClaimDeleteFailed(eventData.getClaimId());
        }
    }
}
