package com.zalvavik.liveplay.component.callback;

/**
 * Each callback carries undo, which is true when an accept is being reversed.
 */
public interface ChallengeAcceptListener {
    void onChallengeAccepted(String objectId, boolean undo);
    void onChallengeAcceptFailed(String objectId, boolean undo);
    void onChallengeAcceptStarted(String objectId, boolean undo);
}
