/*
 * Relays follow-complete events to a weakly held listener, passing the object id, the followed
 * flag and the event's result map; once the listener has been collected, events are dropped.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.broadcast.events.FollowCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.FollowListener;

import java.lang.ref.WeakReference;

public class FollowCompleteEventReceiver extends LocalEventReceiver<FollowCompleteEvent> {

    private WeakReference<FollowListener> listenerWR;

    public FollowCompleteEventReceiver(FollowListener listener) {
        this.listenerWR = new WeakReference<>(listener);
    }

    @Override
    public void onEvent(FollowCompleteEvent event) {
        FollowListener listener = listenerWR.get();
        // There is no type filter here, so every follow event reaches a live listener.
        if (listener != null) {
            listener.onFollowComplete(event.getObjectId(), event.isFollowed(), event.getResultMap());
        }
    }

}
