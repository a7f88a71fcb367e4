/*
 * Receives user stats with a challenge total, and a notification count for a drawer menu position.
 */
package com.zalvavik.liveplay.component.callback;

import com.zalvavik.liveplay.component.model.MultiMap;

public interface GTNavigationDrawerDataListener {
    void setProfileWidgetStats(MultiMap userMap, int totalChallengesCount);
    void setNotificationCount(int notificationCount, int menuPosition);
}
