/*
 * Passes an error, with its message and throwable, to Android's error log.
 */
package cn.dordator;

/**
 * 日志
 */
public class Log {
	public static void error(String tag, String message, Throwable throwable) {
		android.util.Log.e(tag, message, throwable);
	}
}
