/*
 * Delivers user profile change sets to a listener held through a weak reference, so a screen that
 * registers it can still be collected; after that, events are dropped.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.broadcast.events.UserProfileUpdateEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.UserProfileUpdateListener;

import java.lang.ref.WeakReference;

public class UserProfileUpdateEventReceiver extends LocalEventReceiver<UserProfileUpdateEvent> {

    private WeakReference<UserProfileUpdateListener> listenerWR;

    public UserProfileUpdateEventReceiver(UserProfileUpdateListener listener) {
        this.listenerWR = new WeakReference<>(listener);
    }

    @Override
    public void onEvent(UserProfileUpdateEvent event) {
        UserProfileUpdateListener listener = listenerWR.get();
        // The event's changes are passed on unaltered, with no filtering by user or field.
        if (listener != null) {
            listener.onUserProfileUpdate(event.getChanges());
        }
    }

}
