/*
 * Keeps the splash image current and schedules that check daily. A run fetches a new image unless
 * three things hold: a cached path exists, its file is in the query cache directory, and its
 * stored expiry time is still in the future. scheduleSplashCheck sets a repeating alarm that
 * restarts the daemon service with "check_splash" every day from 6:00 tomorrow. cancelSplashCheck
 * removes it; both use the one shared PendingIntent, so the cancel matches the alarm.
 */
package cn.dordator.lbs.service.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.ScreenAd;
import cn.dordator.lbs.common.DateUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.service.ServiceCommand;

import com.androidquery.util.AQUtility;

import java.util.Calendar;

public class CheckSplashCommand extends ServiceCommand {
	public static final String splashFileName = "splash.jpg";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	public static final int REFRESH_INTERVAL = 24 * 60 * 60 * 1000;
	/**
	 * Built once when the class loads; FLAG_CANCEL_CURRENT replaces any earlier matching pending
	 * intent.
	 */
	public static final PendingIntent splashPendingIntent = PendingIntent.getService(AppContext.instance, 0,
			Q.buildServiceIntent("daemon", "check_splash", "", null),
			PendingIntent.FLAG_CANCEL_CURRENT);

	public CheckSplashCommand(Context caller) {
		super(caller);
	}

	@Override
	public boolean runInBackground() {
		return true;
	}

	@Override
	public void onRunCommand(String codeString, Bundle bundle) {
		// Starts true so a missing path, a missing file or a missing expiry each lead to a fetch.
		boolean needFetch = true;
		String imagePath = AppContext.getConfigValue("app.data.ad");
		String imageExpiredAt = AppContext.getConfigValue("app.data.ad_expire_at");
		if (!TextUtils.isEmpty(imagePath) && AQUtility.getCacheFile(AQUtility.getCacheDir(AppContext.instance), imagePath).exists() && !TextUtils.isEmpty(imageExpiredAt)) {
			long expiredAt = 0;
			try {
				expiredAt = Long.parseLong(imageExpiredAt);
			} catch (Exception e) {
				// An unparseable expiry fetches at once and returns, skipping the needFetch check
				// below.
				ScreenAd.getScreenAd(890635);
				return;
			}
			// Example: with an expiry of 1,000, a current time of 999 keeps the cached image and
			// 1,001 triggers a fetch.
			if (DateUtils.currentTimeMillis() <= expiredAt) {
				needFetch = false;
			}
		}
		if (needFetch) {
			ScreenAd.getScreenAd(890635);
		}
	}

	public static void scheduleSplashCheck() {
		Calendar scheduleTime = Calendar.getInstance();
		scheduleTime.setTime(DateUtils.tomorrow());
		scheduleTime.set(Calendar.HOUR_OF_DAY, 6);
		scheduleTime.set(Calendar.MINUTE, 00);
		scheduleTime.set(Calendar.SECOND, 00);

		AlarmManager am = (AlarmManager) AppContext.instance.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first means repeated calls leave only one alarm registered.
		am.cancel(splashPendingIntent);
		// RTC does not wake the device, so a check that falls due during sleep runs once the
		// device wakes.
		am.setRepeating(AlarmManager.RTC, scheduleTime.getTimeInMillis(), REFRESH_INTERVAL, splashPendingIntent);
	}

	public static void cancelSplashCheck() {
		AlarmManager am = (AlarmManager) AppContext.instance.getSystemService(Context.ALARM_SERVICE);
		am.cancel(splashPendingIntent);
	}
}
