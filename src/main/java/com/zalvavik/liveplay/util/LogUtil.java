/*
 * Only error produces output: it writes its toastMsg argument, not logMsg, to the Android log at
 * error level under the given tag.
 */
package com.zalvavik.liveplay.util;

import android.util.Log;

public class LogUtil {
	public static void log(String tag, String msg) {
	}

	public static void error(String tag, String logMsg, String toastMsg) {
		Log.e(tag, toastMsg);
	}

	public static void toast(String tag, String msg) {
	}
}
