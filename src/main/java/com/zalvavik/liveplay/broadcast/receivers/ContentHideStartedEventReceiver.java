/*
 * Forwards hide-started events to a weakly held listener, passing just the object id, and only
 * when the event's object type is identical to the type given at construction.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.broadcast.events.ContentHideStartedEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.ContentHideListener;

import java.lang.ref.WeakReference;

public class ContentHideStartedEventReceiver extends LocalEventReceiver<ContentHideStartedEvent> {

    private WeakReference<ContentHideListener> listenerWR;
    private APIConnector.ObjectType objectType;

    public ContentHideStartedEventReceiver(ContentHideListener listener, APIConnector.ObjectType objectType) {
        this.listenerWR = new WeakReference<>(listener);
        this.objectType = objectType;
    }

    @Override
    public void onEvent(ContentHideStartedEvent event) {
        ContentHideListener listener = listenerWR.get();
        // A collected listener yields null here, so the event is skipped rather than delivered;
        // the == test compares identity, not equals.
        if (listener != null && this.objectType == event.getObjectType()) {
            listener.onContentHideStarted(event.getObjectId());
        }
    }

}
