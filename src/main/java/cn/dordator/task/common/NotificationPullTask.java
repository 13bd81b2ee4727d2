/*
 * Singleton that builds the pull request for notifications. It reads the splash cache that
 * CommonService keeps in "splashs", reduces it to hash-to-version pairs, Base64-encodes that JSON
 * and sends it, together with the screen width, through CommonApi. A static helper turns a URL
 * string into a PendingIntent and falls back to a caller-supplied callback.
 */
package cn.dordator.task.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import app.json.Json;

import cn.dordator.http.JSONMessage;
import cn.dordator.service.AndroidService;
import cn.dordator.task.Callback;
import cn.dordator.task.CommonApi;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class NotificationPullTask {

	@Inject
	private AndroidService androidService;

	@Inject
	private CommonApi api;

	public static PendingIntent createPendingIntent(Context context,
			String strUrl, Callback<PendingIntent> callback) {
		Intent intent = null;
		try {
			// Strings that java.net.URL accepts, such as http links, open through an ACTION_VIEW
			// activity intent. Request code 0 with FLAG_UPDATE_CURRENT reuses one matching
			// PendingIntent. Any other string, such as a custom scheme, is handed to the callback
			// as a Uri.
			URL url = new URL(strUrl);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
			return PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} catch (MalformedURLException e) {
			return callback.call(Uri.parse(strUrl));
		}
	}

	public final JSONMessage fetchPullData() {
		SharedPreferences sp = androidService.getContext()
				.getSharedPreferences("splashs", Context.MODE_PRIVATE);

		String cacheDataStr = sp.getString("data", "[]");

		Map<String, Object> cacheData = new HashMap<String, Object>();

		for (Map<String, Object> item : (List<Map<String, Object>>) Json
				.parse(cacheDataStr)) {
			// Example: a stored list [{"hash":"a","version":"3"}] becomes {"a":"3"}.
			cacheData.put((String) item.get("hash"), item.get("version"));
		}
		String cacheDataStrB64 = "";
		try {
			// NO_WRAP keeps the encoded text on a single line, so it can be sent as one request
			// parameter.
			cacheDataStrB64 = Base64.encodeToString(Json.toJson(cacheData).getBytes("utf-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			// Impossible
		}

		return api.fetchSupport(androidService.getDisplayMetrics().widthPixels,
				cacheDataStrB64);
	}

}
