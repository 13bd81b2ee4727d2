/*
 * Joins iterables into delimited strings and URL-encodes the values of an ampersand-separated
 * query string. Both methods prefix every item with the separator and then strip the first one.
 */
package cn.dordator.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.regex.Pattern;

public class StringUtils {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat dateOnlyFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static final Gson defGson = new Gson();
	private static final Pattern emailer = Pattern
			.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

	public static String join(Iterable<?> iterable, String flag) {
		StringBuilder sb = new StringBuilder();
		if (flag == null) {
			flag = ",";
		}
		Iterator<?> iter = iterable.iterator();
		while (iter.hasNext()) {
			sb.append(flag);
			sb.append(iter.next());
		}
		// Each item got a leading flag, so cutting flag.length() characters removes only the first
		// separator; e.g. [a, b] with "-" builds "-a-b" and returns "a-b".
		return sb.length() > 0 ? sb.substring(flag.length()) : "";
	}

	public static String encodeParams(String params) {
		if (params == null) {
			params = "";
		}
		StringBuilder sb = new StringBuilder();
		String[] pairs = params.split("&");
		for (String p : pairs) {
			if (TextUtils.isEmpty(p)) {
				continue;
			}
			int i = p.indexOf('=');
			// Pairs with no '=' or an empty key are dropped, and "a=" keeps key a with an empty
			// value. Only the value is encoded, so "q=a b" becomes "q=a+b".
			if (i <= 0) {
				continue;
			}
			String key = p.substring(0, i);
			String value;
			if (i + 1 >= p.length()) {
				value = "";
			} else {
				value = p.substring(i + 1, p.length());
			}

			sb.append("&").append(key);
			sb.append("=");
			try {
				sb.append(URLEncoder.encode(value, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				sb.append(value);
			}
		}
		return sb.length() > 0 ? sb.substring(1) : "";
	}
}
