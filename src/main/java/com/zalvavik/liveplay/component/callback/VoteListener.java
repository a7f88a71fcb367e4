package com.zalvavik.liveplay.component.callback;

import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.type.VoteType;

/**
 * Default interface to get notifications of a vote completion.
 */
public interface VoteListener {
	void onVoteComplete(String objectId, VoteType type, MultiMap resultMap);

	/**
	 * e is null when the failure came from an API error message rather than an exception.
	 */
	void onVoteFail(int position, VoteType type, Exception e);
}
