package com.zalvavik.liveplay.component.callback;

import com.google.android.gms.location.LocationListener;

/**
 * Extends the Play Services LocationListener, so implementers also receive location changes
 * through it.
 */
public interface GTLocationListener extends LocationListener {
    /**
     * Called when the progress state of an accuracy circle needs to be
     * updated for visual effect; changes a String like "62%" to show
     * signal strength.
     */
    void onSignalStrengthUpdate(String percentage);

    /**
     * Called when the signal gets too weak for too long, or gets strong
     * again after being weak for too long; may be used to separate on/off
     * states of accuracy circles or similar widgets.
     */
    void onWeakSignal(boolean isWeak);
}
