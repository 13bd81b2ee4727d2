/*
 * Appends one query parameter to a URL string, joining it with '?' or '&' depending on whether
 * Uri.parse finds an existing query.
 */
package cn.dordator.lbs.common;

import android.net.Uri;

public class UriUtils {
	/**
	 * The name starts as "random" and gets random digits appended until the URL has no parameter
	 * of that name. The value is a fresh 0–9999 on each call.
	 */
	public static String appendRandomParam(String url) {
		Uri uri = Uri.parse(url);
		String param = "random";
		while (uri.getQueryParameter(param) != null) {
			param += (int) (Math.random() * 10000);
		}
		return String.format("%s%s%s=%d",
				url,
				uri.getQuery() == null? "?" : "&",
				param,
				(int) (Math.random() * 10000));
	}

	/**
	 * The value is appended exactly as given, with no encoding.
	 */
	public static String appendParam(String url, String param , String value) {
		Uri uri = Uri.parse(url);
		return String.format("%s%s%s=%s",
				url,
				uri.getQuery() == null? "?" : "&",
				param,
				value);
	}
}
