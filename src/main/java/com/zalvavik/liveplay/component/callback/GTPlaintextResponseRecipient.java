/*
 * Receives a plain string response, or an exception in its place.
 */
package com.zalvavik.liveplay.component.callback;

public interface GTPlaintextResponseRecipient {
    void handleResponse(String response);
    void handleException(Exception e);
}
