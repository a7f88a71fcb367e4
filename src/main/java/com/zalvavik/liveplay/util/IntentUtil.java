/*
 * Reports whether any activity matching only through default-category filters can handle the
 * intent; a null or empty query result means none.
 */
package com.zalvavik.liveplay.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentUtil {
	public static boolean isIntentAvailable(PackageManager pacman, Intent intent) {
		List<ResolveInfo> list = pacman.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return (list != null) && (list.size() > 0);
	}
}
