// Stand-in for Umeng's analytics agent (an analytics service, not rebuilt): keeps what the app set and reported.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static boolean debugMode;
    /** the screen last resumed, null once paused */
    public static String resumed;
    public static Throwable lastError;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void onResume(Context context) {
        resumed = context.getClass().getName();
    }

    public static void onPause(Context context) {
        resumed = null;
    }

    public static void reportError(Context context, Throwable error) {
        lastError = error;
    }
}
