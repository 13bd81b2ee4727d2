/*
 * Wraps the system clock and the default calendar, time zone and locale, so date arithmetic and
 * formatting all go through one place.
 */
package cn.dordator.lbs.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具。today/tomorrow 是当天/次日的零点。
 */
public class DateUtils {

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static Date now() {
		return new Date();
	}

	public static Date today() {
		Calendar calendar = Calendar.getInstance();
		// Clearing each field below the day leaves midnight in the default time zone.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static Date tomorrow() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(today());
		// Adding a calendar day rather than 86400000 ms keeps midnight across a daylight-saving
		// change.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTime();
	}

	public static long millisSince(long millis) {
		return currentTimeMillis() - millis;
	}

	public static Date dateFromMillis(long millis) {
		return new Date(millis);
	}

	public static String formatDate(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}
}
