package cn.dordator.lbs;

import android.os.Build;

import cn.dordator.lbs.bean.URLs;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.apache.http.cookie.Cookie;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * API 请求的共同部分：User-Agent 与会话 Cookie。
 */
public class ApiClient {
	private static final Map<String, String> cookies = new LinkedHashMap<String, String>();

	/**
	 * e.g. "LSAPP/2.6.0 (cn.dordator.lbs; Android 15; robolectric)".
	 */
	public static String getUserAgent() {
		return "LSAPP/" + AppContext.instance.getPackageInfo2().versionName + " (" + AppContext.packageName
				+ "; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/**
	 * The session cookies as "k=v;k2=v2".
	 */
	public static String getCookie() {
		StringBuilder builder = new StringBuilder();
		synchronized (cookies) {
			for (Map.Entry<String, String> cookie : cookies.entrySet()) {
				builder.append(';').append(cookie.getKey()).append('=').append(cookie.getValue());
			}
		}
		return builder.length() > 0 ? builder.substring(1) : "";
	}

	public static void clearCookie() {
		synchronized (cookies) {
			cookies.clear();
		}
	}

	/**
	 * Points the callback's URL through the server setting and adds the params and the session
	 * cookies.
	 */
	public static void prepareCallback(AbstractAjaxCallback<?, ?> callback, Map<String, ?> params) {
		callback.url(URLs.rewrite(callback.getUrl()));
		if (params != null) {
			callback.params(params);
		}
		synchronized (cookies) {
			for (Map.Entry<String, String> cookie : cookies.entrySet()) {
				callback.cookie(cookie.getKey(), cookie.getValue());
			}
		}
	}

	/**
	 * Keeps the cookies an answer sets for the next requests.
	 */
	public static void saveCookies(AjaxStatus status) {
		if (status == null || status.getCookies() == null) {
			return;
		}
		synchronized (cookies) {
			for (Cookie cookie : status.getCookies()) {
				cookies.put(cookie.getName(), cookie.getValue());
			}
		}
	}
}
