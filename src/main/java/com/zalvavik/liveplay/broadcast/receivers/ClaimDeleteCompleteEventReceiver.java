/*
 * Forwards successful claim deletions to a ClaimDeleteListener held by weak reference, passing the
 * deleted claim's id.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.broadcast.events.ClaimDeleteCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.ClaimDeleteListener;

import java.lang.ref.WeakReference;

public class ClaimDeleteCompleteEventReceiver extends LocalEventReceiver<ClaimDeleteCompleteEvent> {

    private WeakReference<ClaimDeleteListener> listenerWR;

    public ClaimDeleteCompleteEventReceiver(ClaimDeleteListener listener) {
        listenerWR = new WeakReference<ClaimDeleteListener>(listener);
    }

    @Override
    public void onEvent(ClaimDeleteCompleteEvent eventData) {
        // Ignores the event when the listener has been garbage collected, while the receiver
        // remains registered.
        ClaimDeleteListener listener = listenerWR.get();
        if(listener != null){
            listener.onClaimDeleted(eventData.getClaimId());
        }
    }
}
