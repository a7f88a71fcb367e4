/*
 * Holds a callback URL through a getter and setter pair.
 */
package com.zalvavik.liveplay.component.callback;

public interface GTCallbackWebParent {
    String getCallbackUrl();
    void setCallbackUrl(String callbackUrl);
}
