/*
 * A process-wide singleton around LocalBroadcastManager: subscribe registers a receiver for an
 * event class by its name, raiseEvent broadcasts the event's own Intent, and unsubscribe removes
 * the receiver.
 */
package com.zalvavik.liveplay.broadcast.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvavik.liveplay.broadcast.events.IEvent;

public class LocalEventBus {
    private static Context context;
    private static LocalEventBus localEventBus;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The Context is stored only on the first call; every later call ignores its argument and
     * returns the instance that already exists.
     */
    public static LocalEventBus getInstance(Context context){
        if(localEventBus == null){
            LocalEventBus.context = context;
            localEventBus = new LocalEventBus();
        }

        return localEventBus;
    }

    private LocalEventBus(){
        localBroadcastManager =  LocalBroadcastManager.getInstance(context);
    }

    /**
     * The filter matches an action equal to the class's full name, which is the action each
     * event's getIntent sets.
     */
    public void subscribe(Class<? extends IEvent> eventClass, BroadcastReceiver broadcastReceiver){
        IntentFilter intentFilter = new IntentFilter(eventClass.getName());
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    public void unsubscribe(BroadcastReceiver broadcastReceiver){
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    public void raiseEvent(IEvent event){
        localBroadcastManager.sendBroadcast(event.getIntent());
    }
}
