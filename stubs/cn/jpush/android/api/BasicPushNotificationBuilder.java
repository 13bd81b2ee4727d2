// Stand-in for JPush's BasicPushNotificationBuilder (a push service, not rebuilt): builds the notification of a pushed message.
package cn.jpush.android.api;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.Map;

public class BasicPushNotificationBuilder {

    protected final Context context;
    public int statusBarDrawable;
    /** the title of the notification being built */
    protected String b;

    public BasicPushNotificationBuilder(Context context) {
        this.context = context;
    }

    /** A subclass may give the notification its own content view. */
    public RemoteViews buildRemoteViews(String message) {
        return null;
    }

    /** The notification for a message; the extras may carry its title. */
    public Notification a(String message, Map<String, String> extras) {
        b = extras == null ? null : extras.get(JPushInterface.EXTRA_NOTIFICATION_TITLE);
        if (b == null) {
            b = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(statusBarDrawable != 0 ? statusBarDrawable : context.getApplicationInfo().icon)
                .setContentTitle(b)
                .setContentText(message)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .build();
        RemoteViews views = buildRemoteViews(message);
        if (views != null) {
            notification.contentView = views;
        }
        return notification;
    }
}
