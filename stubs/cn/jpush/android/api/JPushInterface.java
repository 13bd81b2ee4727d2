// Stand-in for JPush's JPushInterface (a push service, not rebuilt): keeps what the app set; pushes arrive as broadcasts with these actions and extras.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";

    public static boolean debugMode;
    public static boolean initialized;
    private static boolean stopped;
    public static BasicPushNotificationBuilder defaultBuilder;
    /** start hour, start minute, end hour, end minute */
    public static int[] silenceTime;
    public static String alias;
    public static Set<String> tags;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Only sets a flag here, unlike JPush, whose init starts its push service; nothing connects or
     * registers.
     */
    public static void init(Context context) {
        initialized = true;
    }

    /**
     * Always false in this stub, since nothing sets the flag to true.
     */
    public static boolean isPushStopped(Context context) {
        return stopped;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }

    public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
        defaultBuilder = builder;
    }

    public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour, int endMinute) {
        silenceTime = new int[] { startHour, startMinute, endHour, endMinute };
    }

    public static void setAliasAndTags(Context context, String aliasName, Set<String> tagSet) {
        alias = aliasName;
        tags = tagSet;
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
