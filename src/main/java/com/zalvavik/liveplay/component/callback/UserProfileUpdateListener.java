/*
 * Receives a mapped profile on success, or the old values, attempted changes and an exception on
 * failure.
 */
package com.zalvavik.liveplay.component.callback;

import com.zalvavik.liveplay.component.model.MultiMap;

public interface UserProfileUpdateListener {
	void onUserProfileUpdate(MultiMap mappedUserProfile);

	void onUserProfileUpdateFail(MultiMap oldUserProfile, MultiMap attemptedChanges, Exception e);
}
