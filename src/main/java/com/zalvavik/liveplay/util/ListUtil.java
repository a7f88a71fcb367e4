/*
 * A tag counts as a list item only if it is a non-negative Integer.
 */
package com.zalvavik.liveplay.util;

public class ListUtil {
	public static boolean isListItemTag(Object tag) {
		return ((tag != null) && (tag instanceof Integer) && ((Integer)tag >= 0));
	}
}
