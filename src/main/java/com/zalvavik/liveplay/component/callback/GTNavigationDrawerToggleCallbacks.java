/*
 * Notified when the navigation drawer opens or closes.
 */
package com.zalvavik.liveplay.component.callback;

public interface GTNavigationDrawerToggleCallbacks {
    void onDrawerOpened();
    void onDrawerClosed();
}
