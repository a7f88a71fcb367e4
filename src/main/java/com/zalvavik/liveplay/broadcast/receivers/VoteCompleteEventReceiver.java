/*
 * Forwards vote-complete events, with object id, vote type and result map, to a weakly held
 * listener; every event is relayed while the listener lives and dropped once it is collected.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.broadcast.events.VoteCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.VoteListener;

import java.lang.ref.WeakReference;

public class VoteCompleteEventReceiver extends LocalEventReceiver<VoteCompleteEvent> {

    private WeakReference<VoteListener> listenerWR;

    public VoteCompleteEventReceiver(VoteListener listener) {
        this.listenerWR = new WeakReference<>(listener);
    }

    @Override
    public void onEvent(VoteCompleteEvent event) {
        VoteListener listener = listenerWR.get();
        if (listener != null) {
            listener.onVoteComplete(event.getObjectId(), event.getVoteType(), event.getResultMap());
        }
    }

}
