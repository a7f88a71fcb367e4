/*
 * Receives either a thrown exception or an API error code with its message.
 */
package com.zalvavik.liveplay.component.callback;

public interface GTApiUpdatable {
    void handleException(final Exception e);
    void handleAPIError(int code, final String errorMessage);
}
