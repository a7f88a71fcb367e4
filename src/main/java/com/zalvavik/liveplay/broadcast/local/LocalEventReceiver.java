/*
 * A base receiver that pulls the typed event back out of a local broadcast Intent and passes it to
 * onEvent.
 */
package com.zalvavik.liveplay.broadcast.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvavik.liveplay.broadcast.events.IEvent;

public abstract class LocalEventReceiver<E extends IEvent> extends BroadcastReceiver {
    public LocalEventReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String className = intent.getStringExtra(IEvent.CLASS_NAME);
        // The lookup key comes from the CLASS_NAME extra, so this works for any event built by
        // IEvent.getIntent.
        E event = (E)intent.getSerializableExtra(className);
        onEvent(event);
    }

    public abstract void onEvent(E event);
}
