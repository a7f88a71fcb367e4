/*
 * Extracts URL parameters into a map of decoded keys and values. The query part, between the first
 * '?' and the first '#', is parsed, then the fragment is parsed the same way and its entries
 * override query keys of the same name. Null comes back when there is no '?' or the query part is
 * empty.
 */
package com.zalvavik.liveplay.util;

import com.zalvavik.liveplay.constant.C;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class URLUtil {

	public static Map<String,String> parseUrlForParams(final String urlStr) {
		Map<String,String> retval = null;
		if (urlStr != null && !urlStr.isEmpty()) {
			// Only the text between the first and second '?' is used; anything after a second '?'
			// is dropped.
			final String[] pathAndQuery = urlStr.split("\\?");
			if (pathAndQuery.length > 1) {
				final String queryStringWithRef = pathAndQuery[1];
				if (queryStringWithRef != null && !queryStringWithRef.isEmpty()) {
					//pull out the ref
					String ref = null;
					final String[] queryAndRef = queryStringWithRef.split("#");
					if (queryAndRef.length > 1) {
						ref = queryAndRef[1];
					}

					//parse the params
					retval = parseQueryStringForParams(queryAndRef[0]);
					if (retval == null) {
						retval = new HashMap<String, String>();
					}
					final Map<String,String> refParams = parseQueryStringForParams(ref);
					if (refParams != null) {
						// Fragment values win, e.g. "x?a=1#a=2" gives a=2.
						retval.putAll(refParams);
					}
				}
			}
		}
		return retval;
	}

	public static Map<String,String> parseQueryStringForParams(final String queryString) {
		Map<String,String> retval = null;

		if (queryString != null && !queryString.isEmpty()) {
			final String[] paramSet = queryString.split("&");
			retval = new HashMap<String, String>();
			for (final String param : paramSet) {
				String key = null;
				String val = null;
				// The limit of 2 keeps '=' in values: "t=a=b" gives t="a=b".
				final String[] pair = param.split("=", 2);
				try {
					if (pair.length > 0) {
						key = URLDecoder.decode(pair[0], C.connection.setting.characterEncoding);
					}
					if (pair.length > 1) {
						val = URLDecoder.decode(pair[1], C.connection.setting.characterEncoding);
					}
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					e.printStackTrace();
				}

				if (key != null) {
					// A param without '=' maps to "", and an empty segment from "&&" stores the
					// key "".
					retval.put(key, val != null ? val : "");
				}
			}
		}

		return retval;
	}
}
