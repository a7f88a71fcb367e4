/*
 * Turns a cancelled Facebook operation into a message for the user; any other cause, including
 * null, gives null.
 */
package com.zalvavik.liveplay.util;

import com.facebook.FacebookOperationCanceledException;

public class ExceptionUtil {

	public static String checkNotableExternalCause(Throwable cause) {
    	String notableExceptionMessage = null;
    	if (cause instanceof FacebookOperationCanceledException) {
    		notableExceptionMessage = "You cancelled the Facebook Connect process.";
    	}
    	return notableExceptionMessage;
	}
}
