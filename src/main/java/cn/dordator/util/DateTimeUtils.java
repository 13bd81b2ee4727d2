/*
 * Formats how long ago a date was as a Chinese relative phrase, in seconds, minutes, hours or
 * days.
 */
package cn.dordator.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * 将时间转为形如xx分钟前的形式
	 */
	public static String formatRelativeTime(Date date) {
		// Whole seconds elapsed, with future dates clamped to 0. Example: 7200 s gives 120 min,
		// then 2 h, so "2小时前"; the divisions truncate, so 119 s gives "1分钟前".
		long time = ((new Date()).getTime() - date.getTime()) / 1000;
		if (time < 0) {
			time = 0;
		}
		if (time < 60) {
			return String.format("%d秒前", time);
		}
		time = time / 60;
		if (time < 60) {
			return String.format("%d分钟前", time);
		}
		time = time / 60;
		if (time < 24) {
			return String.format("%d小时前", time);
		}
		time = time / 24;
		return String.format("%d天前", time);
	}
}
