/*
 * Sorts vote types into a challenge category and a social one, each holding a string resource id
 * for its display name.
 */
package com.zalvavik.liveplay.component.type;

import com.zalvavik.liveplay.R;

public enum VoteClass {
	CHALLENGES(R.string.type_challenge),
	SOCIAL(R.string.type_claim);
	
	private int typeStringResId;
	
	private VoteClass(int typeStringResId) {	
		this.typeStringResId = typeStringResId;
	}
	
	public int getTypeStringResId() {
		return typeStringResId;
	}
}
