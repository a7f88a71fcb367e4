/*
 * Receives an unread count from NotificationCountUpdateHandler, plus the inherited error
 * callbacks.
 */
package com.zalvavik.liveplay.component.callback;

public interface GTNotificationCountUpdatable extends GTApiUpdatable {
    void updateNotificationCount(int count);
}
