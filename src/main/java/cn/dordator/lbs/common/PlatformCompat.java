/*
 * Answers platform checks: whether the running API level reaches a given level, and the app's
 * external cache directory.
 */
package cn.dordator.lbs.common;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class PlatformCompat {

	public static boolean isAtLeast(int sdkLevel) {
		return Build.VERSION.SDK_INT >= sdkLevel;
	}

	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}
}
