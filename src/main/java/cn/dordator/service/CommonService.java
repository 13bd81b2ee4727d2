/*
 * Singleton that posts status-bar notifications from pulled title and content data, and keeps a
 * cache of splash items under the key "data" in the "splashs" preferences. Saving splash data
 * first starts an image load for each splash URL, then merges the new items into that cache.
 * NotificationPullTask reads the same cache to report which versions are held.
 */
package cn.dordator.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import app.json.Json;

import cn.dordator.Application;
import cn.dordator.R;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class CommonService {

	@Inject
	private AndroidService androidService;

	@Inject
	private NotificationManager notificationManager;

	public final void showNotification(Map<String, String> pullData,
			PendingIntent pe) {
		// Without an intent no notification is posted.
		if (pe == null)
			return;
		Notification notification = new Notification(
				R.drawable.statusbar_logo, pullData.get("title"),
				System.currentTimeMillis());
		notification.contentIntent = pe;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		notification.setLatestEventInfo(androidService.getContext(),
				pullData.get("title"), pullData.get("content"), pe);
		// The ID is seconds since the epoch, so two notifications posted within the same second
		// share an ID and the later one replaces the earlier.
		notificationManager.notify((int) (System.currentTimeMillis() / 1000),
				notification);
	}

	@SuppressWarnings("unchecked")
	public final void saveSplashData(List<Map<String, String>> splashsData) {

		for (Map<String, String> splash : splashsData) {
			Application.imageLoader.load(splash.get("url"), null);
		}

		SharedPreferences sp = androidService.getContext()
				.getSharedPreferences("splashs", Context.MODE_PRIVATE);

		String cacheDataStr = sp.getString("data", "[]");

		Map<String, Map<String, String>> cacheData = new HashMap<String, Map<String, String>>();

		// Stored items go in first and new items after, keyed by "hash", so a new item replaces a
		// stored one with the same hash: stored a and b plus new b' and c give a, b' and c.
		// HashMap order decides the order of the saved array.
		for (Map<String, String> sp_splash_item : (List<Map<String, String>>) Json
				.parse(cacheDataStr)) {
			cacheData.put(sp_splash_item.get("hash"), sp_splash_item);
		}

		for (Map<String, String> splash_item : splashsData) {
			cacheData.put(splash_item.get("hash"), splash_item);
		}

		SharedPreferences.Editor editor = sp.edit();
		// Clearing removes every other key in this preference file before the merged list is
		// written back.
		editor.clear();
		String toStore = Json.toJson(cacheData.values());
		editor.putString("data", toStore);
		editor.commit();

	}
}
