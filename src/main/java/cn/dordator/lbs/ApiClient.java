package cn.dordator.lbs;

import android.os.Build;

import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.apache.http.cookie.Cookie;

import java.util.Collections;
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

	/**
	 * A short link to the URL from the API (inner/short_url), asked on the calling thread; "" when
	 * none comes. With useCache the link is kept in memory, and refresh asks again all the same.
	 */
	public static String shortenUrl(String url, boolean useCache, boolean refresh) {
		String key = "short_url:" + url;
		if (useCache && !refresh && AppContext.hasInMemory(key)) {
			return AppContext.getFromMemory(key);
		}
		AjaxCallback<String> callback = new AjaxCallback<String>();
		callback.url(URLs.apiUrl("inner/short_url")).type(String.class);
		prepareCallback(callback, Collections.singletonMap("url", url));
		Q.query(AppContext.instance).sync(callback);
		try {
			Result result = Result.parse(callback.getResult());
			if (result.isSuccess() && useCache) {
				AppContext.putInMemory(key, result.getString());
			}
			return result.isSuccess() ? result.getString() : "";
		} catch (Exception e) {
			return "";
		}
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
