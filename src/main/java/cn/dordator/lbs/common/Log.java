package cn.dordator.lbs.common;

/**
 * 应用日志
 */
public class Log {
	public static final String TAG = "LSAPP";

	/**
	 * Logs an error with the stack of the place that called it.
	 */
	public static void error() {
		android.util.Log.e(TAG, "error", new Throwable());
	}
}
