/*
 * Reports a points change in one of three shapes: only the points, only the remaining points, or
 * both, with flags telling receivers which fields hold real values.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import java.io.Serializable;

public class PointsUpdateEvent implements IEvent, Serializable {
    private static final long serialVersionUID = 1;

    private int newPoints;
    private int newPointsRemaining;
    private boolean remaining;
    private boolean both;

    /**
     * With remaining true the number goes to newPointsRemaining and newPoints stays 0; otherwise
     * the reverse. For example, (50, true) gives getNewPointsRemaining() 50, getNewPoints() 0, and
     * isBoth() false.
     */
    public PointsUpdateEvent(int newPoints, boolean remaining){
        this.remaining = remaining;
        if(remaining){
            this.newPointsRemaining = newPoints;
        }else {
            this.newPoints = newPoints;
        }
    }

    /**
     * Fills both fields and sets both, while remaining stays false, so receivers should check
     * isBoth first.
     */
    public PointsUpdateEvent(int newPoints, int newPointsRemaining){
        this.both = true;
        this.newPoints = newPoints;
        this.newPointsRemaining = newPointsRemaining;
    }

    public Intent getIntent() {
        String className = PointsUpdateEvent.class.getName();
        Intent intent = new Intent(className);
        intent.putExtra(CLASS_NAME, className);
        intent.putExtra(className, this);

        return intent;
    }


    /*****************
     * Getter/Setter *
     *****************/

    public int getNewPoints() {
        return newPoints;
    }

    public int getNewPointsRemaining() {
        return newPointsRemaining;
    }

    public boolean isBoth() {
        return both;
    }

    public boolean isRemaining() {
        return remaining;
    }
}
