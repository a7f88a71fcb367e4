/*
 * Contract for events that can turn themselves into local broadcast Intents.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

public interface IEvent {
    public final static String CLASS_NAME = "className";

    public abstract Intent getIntent();
}
