/*
 * Lower-cases reason names, so DISLIKE gives "dislike" for a URL parameter, with Locale.ROOT
 * keeping the result independent of the device locale.
 */
package com.zalvavik.liveplay.component.type;

import java.util.Locale;

public enum ContentHideReason {
	DISLIKE, IRRELEVANT;
	
	public String getUrlParamString() {
		return toString().toLowerCase(Locale.ROOT);
	}
}
