/*
 * Callbacks for the start, completion and failure of hiding content.
 */
package com.zalvavik.liveplay.component.callback;

public interface ContentHideListener {
    void onContentHideFailed(String objectId);
    void onContentHideStarted(String objectId);
    void onContentHideComplete(String objectId);
}
