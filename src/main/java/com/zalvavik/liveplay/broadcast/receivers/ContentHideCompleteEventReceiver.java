/*
 * Tells a weakly held ContentHideListener which object finished hiding, for events whose object
 * type matches the type this receiver was created with.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.broadcast.events.ContentHideCompleteEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.ContentHideListener;

import java.lang.ref.WeakReference;

public class ContentHideCompleteEventReceiver extends LocalEventReceiver<ContentHideCompleteEvent> {

    private WeakReference<ContentHideListener> listenerWR;
    private APIConnector.ObjectType objectType;

    public ContentHideCompleteEventReceiver(ContentHideListener listener, APIConnector.ObjectType objectType) {
        listenerWR = new WeakReference<ContentHideListener>(listener);
        this.objectType = objectType;
    }

    @Override
    public void onEvent(ContentHideCompleteEvent eventData) {
        ContentHideListener listener = listenerWR.get();
        // The type is compared by reference; any id of that type passes through, so the listener
        // decides which id it cares about.
        if(listener != null && objectType == eventData.getObjectType()){
            listener.onContentHideComplete(eventData.getObjectId());
        }
    }
}
