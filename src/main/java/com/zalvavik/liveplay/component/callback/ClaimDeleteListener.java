/*
 * Callbacks for the start, success and failure of deleting a claim.
 */
package com.zalvavik.liveplay.component.callback;

public interface ClaimDeleteListener {
    void onClaimDeleted(String claimId);
    void onClaimDeleteFailed(String claimId);
    void onClaimDeleteStarted(String claimId);
}
