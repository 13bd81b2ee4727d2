/*
 * Handles push broadcasts from the JPush SDK. The JSON in the intent's extra field is parsed into
 * a string map, and the code then branches on the intent action. Custom messages become local
 * notifications, but only when pop messages are enabled. Received notifications are reported and
 * stored as Message rows. Opened notifications start an activity chosen by buildTargetIntent,
 * which the custom-message branch also uses. The static initializer builds the tracking join point
 * once, before any onReceive runs.
 */
package cn.dordator.lbs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dordator.lbs.aspect.TrackBroadCast;
import cn.dordator.lbs.bean.Version;
import cn.dordator.lbs.common.DateUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.db.MessageManager;
import cn.dordator.lbs.entity.Message;
import cn.jpush.android.api.JPushInterface;

import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class JPushReceiver extends BroadcastReceiver {
    /**
     * Assigned once in the static initializer and read by every onReceive call to build that
     * call's join point for TrackBroadCast.
     */
    private static JoinPoint.StaticPart onReceiveJoinPoint = null;

    private static void initTrackPointcut() {
        Factory joinPointFactory = new Factory(
                "JPushReceiver.java", JPushReceiver.class);
        // 为静态对象onReceiveJoinPoint赋值
        onReceiveJoinPoint = joinPointFactory.makeSJP("method-execution",
                joinPointFactory.makeMethodSig(
                        "1", "onReceive",
                        "cn.dordator.lbs.JPushReceiver",
                        "android.content.Context:android.content.Intent",
                        "context:intent", "", "void"),28);
    }

    static {
        initTrackPointcut();//加入拦截
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // let the tracking aspect record this broadcast before it is handled
        JoinPoint joinPoint = Factory.makeJP(onReceiveJoinPoint, this, this, context, intent);
        TrackBroadCast.aspectOf().traceReceive(onReceiveJoinPoint, joinPoint);
        String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
        // Starts as an empty map, so when the broadcast has no extra JSON every values.get below
        // returns null instead of throwing.
        Map<String, String> values = new HashMap<String, String>();
        if (!TextUtils.isEmpty(extra)) {
            // The map's keys read below are "type", "url", "title" and "version".
            values = StringUtils.fromJson(extra, Map.class);
        }
        // A registration-id broadcast is received but nothing is done with it.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            // When pop messages are disabled, every custom message type is dropped without a
            // notification.
            if (AppContext.isPopMessageEnabled()) {
                String type = values.get("type");
                // A missing or empty url gives a null Uri, and buildTargetIntent then targets the
                // AppStartB start activity.
                if ("uchannel_msg".equals(type)) {
                    String url = values.get("url");
                    String title = values.get("title");
                    String user_channel = values.get("user_channel");
                    String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
                    if (TextUtils.isEmpty(user_channel)) {
                    } else {

                    }
                    Intent target = buildTargetIntent(context, title,
                            TextUtils.isEmpty(url) ? null : Uri.parse(url));
                    if (target != null) {
                        // The request code is the current time in seconds, so PendingIntents made
                        // in different seconds get different codes. The notification id uses the
                        // same seconds value, so a second notification shown in the same second
                        // replaces the first.
                        PendingIntent contentIntent = PendingIntent.getActivity(AppContext.instance, (int) (System.currentTimeMillis() / 1000), target, 0);
                        UIHelper.showNotification((int) (DateUtils.currentTimeMillis() / 1000), contentIntent, title, message);
                    }
                } else if ("dev_update".equals(type)) {
                    // Unlike "update", a dev_update notification skips the version comparison but
                    // is only shown in dev mode.
                    if(AppContext.isDevMode()){
                        String title = values.get("title");
                        String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
                        String url = values.get("url");
                        String versionName = values.get("version");

                        Bundle extras = new Bundle();
                        extras.putString("url", url);
                        extras.putString("version",versionName);
                        // For example, version "2.3.1" gives the display name app_name + "V2.3.1".
                        extras.putString("name", AppContext.instance.getResources().getString(R.string.app_name) + "V"
                                + versionName);

                        // Tapping the notification starts a service through
                        // PendingIntent.getService, not an activity; url, version and name travel
                        // as extras.
                        Intent target = Q.buildServiceIntent("daemon", "app_update", null,
                                extras);
                        PendingIntent contentIntent = PendingIntent.getService(AppContext.instance, (int) (DateUtils.currentTimeMillis() / 1000), target, 0);
                        UIHelper.showNotification((int) (DateUtils.currentTimeMillis() / 1000), contentIntent, title, message);
                    }
                } else if ("update".equals(type)) {
                    String title = values.get("title");
                    String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
                    String url = values.get("url");
                    String versionName = values.get("version");
                    // Without a version in the extras, no update notification is shown.
                    if (!TextUtils.isEmpty(versionName)) {
                        Version serverVersion = new Version(versionName);
                        // Characters other than digits and dots are removed from the installed
                        // versionName before comparing; for example, "2.3.1-beta" becomes "2.3.1".
                        Version thisVersion = new Version(AppContext.instance.getPackageInfo2().versionName.replaceAll("[^.0-9]", ""));
                        // An equal or older server version is ignored.
                        if (serverVersion.compareVersions(thisVersion) > 0) {//服务器端版本更高
                            Bundle extras = new Bundle();
                            extras.putString("url", url);
                            extras.putString("version", versionName);
                            extras.putString("name", AppContext.instance.getResources().getString(R.string.app_name) + "V"
                                    + versionName);

                            Intent target = Q.buildServiceIntent("daemon", "app_update", null,
                                    extras);
                            PendingIntent contentIntent = PendingIntent.getService(AppContext.instance, (int) (DateUtils.currentTimeMillis() / 1000), target, 0);
                            UIHelper.showNotification((int) (DateUtils.currentTimeMillis() / 1000), contentIntent, title, message);
                        }
                    }
                }
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            // The url comes from the extras, but the title and text come from the notification
            // itself.
            String url = values.get("url");
            String title = intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE);
            String message = intent.getStringExtra(JPushInterface.EXTRA_ALERT);
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                String spm = uri.getQueryParameter("spm");
                // An open-tracking spm is reported as a receive event; for example,
                // "notify:logopen_42" is sent as "spm=notify:logreceive_42".
                if (!TextUtils.isEmpty(spm) && spm.contains("notify:logopen_")) {
                    Q.startService(context, "daemon", "spm", "spm=" + spm.replace("notify:logopen_", "notify:logreceive_"));
                }
                // Only URIs with the app's own scheme and host are stored as messages.
                if (context.getString(R.string.app_schema).equals(uri.getScheme()) && context.getString(R.string.app_package).equals(uri.getHost())) {
                    try {
                        // The message id is the part after the first underscore of spm;
                        // "notify:logopen_42" gives 42. If spm is missing or has no underscore,
                        // the exception is caught and nothing is stored.
                        String[] tmps = uri.getQueryParameter("spm").split("_");
                        // The second argument, 1, matches the 1 passed to findMessage when the
                        // notification is opened, so the stored row can be found again.
                        Message msg = new Message(Utils.toLong(tmps[1]), 1, title, message, url, DateUtils.currentTimeMillis() / 1000);
                        MessageManager.getInstance().insert(msg);
                    } catch (Exception e) {
                    }

                }
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            // Here the title comes from the extras map, not from the notification title extra.
            String url = values.get("url");
            String title = values.get("title");
            Uri uri = null;
            if (!TextUtils.isEmpty(url)) {
                uri = Uri.parse(url);
            }
            Intent target = buildTargetIntent(context, title, uri);
            if (target != null) {
                // For the app's own URIs, the stored message is looked up by the spm id and its id
                // is attached as extra "id". If spm is missing or no message is found, the
                // exception is caught and the activity still starts without the id.
                if (uri != null && context.getString(R.string.app_schema).equals(uri.getScheme()) && context.getString(R.string.app_package).equals(uri.getHost())) {
                    try {
                        String[] tmps = uri.getQueryParameter("spm").split("_");
                        long msgId = Utils.toLong(tmps[1]);
                        Message msg = MessageManager.getInstance().findMessage(msgId, 1);
                        target.putExtra("id", Utils.toLong(msg.getId()));
                    } catch (Exception e) {
                    }
                }
                // A null target, from an unsupported scheme, means nothing is started.
                context.startActivity(target);

            }
        }
    }

    /**
     * Chooses the activity intent for a push. App-scheme URIs go to AppStartB, http/https/ftp URIs
     * go to ACTION_VIEW, and a null uri opens AppStartB. Any other scheme, such as "mailto",
     * returns null.
     */
    private Intent buildTargetIntent(Context context, String title, Uri uri) {
        Intent target = null;
        if (uri != null) {
            if (context.getString(R.string.app_schema).equals(uri.getScheme()) && context.getString(R.string.app_package).equals(uri.getHost())) {
                Uri nuri = uri;
                if (!TextUtils.isEmpty(title)) {
                    // The title travels inside the URI as a "_title" query parameter; for example,
                    // "?spm=x" becomes "?spm=x&_title=Hello".
                    nuri = uri.buildUpon().appendQueryParameter("_title", title).build();
                }
                target = new Intent();
                // NEW_TASK is needed because a receiver's context is not an activity, and
                // CLEAR_TASK makes the started activity the root of a fresh task.
                target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                target.putExtra("uri", nuri);
                target.setComponent(Q.componentName(".AppStartB"));
            } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()) || "ftp".equals(uri.getScheme())) {
                target = new Intent(Intent.ACTION_VIEW, uri);
                // http/https links whose host contains "portal.example" and whose path contains
                // ".app" keep the ACTION_VIEW action but are sent explicitly to AppStartB, with
                // the uri also set as an extra.
                if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                        && uri.getHost().contains("portal.example") && uri.getPath().contains(".app")) {
                    target.putExtra("uri", uri);
                    target.setComponent(Q.componentName(".AppStartB"));
                }
                target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else {
            // With no link, the push simply opens the app's start activity.
            target = new Intent();
            target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            target.setComponent(Q.componentName(".AppStartB"));
        }
        return target;
    }
}
