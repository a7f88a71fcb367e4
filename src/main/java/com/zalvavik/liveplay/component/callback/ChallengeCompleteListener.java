package com.zalvavik.liveplay.component.callback;

/**
 * Callbacks for completing one challenge, each keyed by its objectId.
 */
public interface ChallengeCompleteListener {
    void onChallengeComplete(String objectId, String[] completedIds);
    void onChallengeCompletionStarted(String objectId);
    void onChallengeCompletionFailed(String objectId);
}
