/*
 * Pushes point totals from update events into a weakly held updatable view, choosing which of its
 * two setters to call from the event's flags.
 */
package com.zalvavik.liveplay.broadcast.receivers;

import com.zalvavik.liveplay.broadcast.events.PointsUpdateEvent;
import com.zalvavik.liveplay.broadcast.local.LocalEventReceiver;
import com.zalvavik.liveplay.component.callback.GTPointsUpdatable;

import java.lang.ref.WeakReference;

public class PointsUpdateEventReceiver extends LocalEventReceiver<PointsUpdateEvent> {

    private WeakReference<GTPointsUpdatable> wrUpdatable;

    public PointsUpdateEventReceiver(GTPointsUpdatable updatable) {
        this.wrUpdatable = new WeakReference<>(updatable);
    }

    @Override
    public void onEvent(PointsUpdateEvent event) {
        GTPointsUpdatable updatable = wrUpdatable.get();
        if (updatable != null) {
            // If isBoth is set, both setters run; otherwise isRemaining picks exactly one, with
            // false setting points only and true setting points remaining only.
            if (event.isBoth() || !event.isRemaining()) {
                updatable.setPoints(event.getNewPoints());
            }
            if (event.isBoth() || event.isRemaining()) {
                updatable.setPointsRemaining(event.getNewPointsRemaining());
            }
        }
    }

}
