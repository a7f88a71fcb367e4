/*
 * Forwards hide-failure events to one listener held through a weak reference. It does so only for
 * events whose object type is the same instance as the one fixed at construction, and ignores
 * every other event.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.broadcast.events.ContentHideFailedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.ContentHideListener;

import java.lang.ref.WeakReference;

public class ContentHideFailedEventReceiver extends LocalEventReceiver<ContentHideFailedEvent> {

    /**
     * Held weakly so this receiver never keeps the listener alive; once the listener is collected,
     * events are simply dropped.
     */
    private WeakReference<ContentHideListener> listenerWR;
    private APIConnector.ObjectType objectType;

    public ContentHideFailedEventReceiver(ContentHideListener listener, APIConnector.ObjectType objectType) {
        this.listenerWR = new WeakReference<>(listener);
        this.objectType = objectType;
    }

    @Override
    public void onEvent(ContentHideFailedEvent event) {
        ContentHideListener listener = listenerWR.get();
        if (listener != null && this.objectType == event.getObjectType()) {
            listener.onContentHideFailed(event.getObjectId());
        }
    }

}
