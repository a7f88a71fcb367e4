/*
 * Callbacks for a follow outcome: completion with the result map, or failure with position and
 * exception.
 */
package com.zalvavik.liveplay.component.callback;

import com.zalvavik.liveplay.component.model.MultiMap;

public interface FollowListener {
    void onFollowComplete(String objectId, boolean followed, MultiMap followResultMap);
    void onFollowFail(int position, boolean followed, Exception e);
}
