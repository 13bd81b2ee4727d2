/*
 * Every 30 minutes, asks the server for a notification for the current city and shows it.
 * scheduleCheck sets the repeating alarm. onRunCommand throttles the requests and sends one
 * asynchronously. The reply comes back by method name to onHandleNotificationCallback. App-scheme
 * links open the app's start activity and are stored as local messages, http, https and ftp links
 * open a browser, and other links show nothing.
 */
package cn.dordator.lbs.service.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.DateUtils;
import cn.dordator.lbs.common.Log;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.db.MessageManager;
import cn.dordator.lbs.entity.Message;
import cn.dordator.lbs.service.ServiceCommand;

import java.util.Map;

public class CheckNotificationCommand extends ServiceCommand {

	private static PendingIntent alarmIntent = PendingIntent.getService(
			AppContext.instance, 0, Q.buildServiceIntent("daemon", "check_notification", "", null),
			PendingIntent.FLAG_CANCEL_CURRENT);

	/**
	 * Static, so it holds for the process only and starts at 0 again after a restart. It is set
	 * before the request is sent, so a failed request still blocks the next 30 minutes.
	 */
	private static long lastCheckTime = 0;

	public CheckNotificationCommand(Context context) {
		super(context);
	}

	@Override
	public final boolean runInBackground() {
		return true;
	}

	@Override
	public void onRunCommand(String action, Bundle data) {
		long currentTime = DateUtils.currentTimeMillis();
		if (currentTime - lastCheckTime < 30 * 60 * 1000) {
			return;
		}
		lastCheckTime = currentTime;
		String checkUri = AppContext.getCity(false);
		if (TextUtils.isEmpty(checkUri)) {
			return;
		}
		Q.ajax(Q.query(context), URLs.apiUrl("inner/support"), "city=" + checkUri, this, "onHandleNotificationCallback");
	}

	public void onHandleNotificationCallback(String url, Result ret) {
		if (ret.isSuccess()) {
			Map<String, Object> data = ret.getMessage();
			if (data == null) {
				return;
			}
			Map<String, Object> notification = (Map<String, Object>) data.get("notification");
			if (notification == null) {
				return;
			}
			// A notification without a title is dropped.
			if (TextUtils.isEmpty((CharSequence) notification.get("title"))) {
				return;
			}
			Uri uri = Uri.parse((String) notification.get("url"));
			Intent intent = null;

			// A link opens in the app only when both its scheme and its host match the app's own
			// resource strings.
			if (context.getString(R.string.app_schema).equals(uri.getScheme()) && context.getString(R.string.app_package).equals(uri.getHost())) {
				Uri uriWithTitle = uri.buildUpon()
						.appendQueryParameter("_title", (String) notification.get("title"))
						.build();
				intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("uri", uriWithTitle);
				intent.setComponent(Q.componentName(".AppStart"));
				String spm = uriWithTitle.getQueryParameter("spm");
				// Reports receipt by changing the tag, e.g. "notify:open_12" becomes
				// "notify:receive_12".
				if (!TextUtils.isEmpty(spm) && spm.contains("notify:open_")) {
					Q.startService(context, "daemon", "spm", "spm=" + spm.replace("notify:open_", "notify:receive_"));
				}
				// Stores the message with type 1 and reads it back by message id to attach its
				// local id. If this fails, the error is logged and the notification is still shown
				// without the id.
				try {
					Message message = new Message(
							Utils.toLong(notification.get("id")),
							1,
							(String) notification.get("title"),
							(String) notification.get("content"),
							(String) notification.get("url"),
							Utils.toLong(notification.get("created_at")));
					MessageManager.getInstance().insert(message);
					intent.putExtra("id", Utils.toLong(MessageManager.getInstance().findMessage(message.getMessageId(), 1).getId()));
				} catch (Throwable e) {
					android.util.Log.e("CheckNotificationCommand", "storing notification message failed", e);
					Log.error();
				}
			} else if ("http".equals(uri.getScheme())
					|| "https".equals(uri.getScheme())
					|| "ftp".equals(uri.getScheme())) {
				// 浏览器
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
			// intent is null for any other scheme, so no notification is posted.
			if (intent != null) {
				UIHelper.showNotification((int) (System.currentTimeMillis() / 1000), PendingIntent.getActivity(AppContext.instance,
						(int) (System.currentTimeMillis() / 1000), intent, 0),
						(String) notification.get("title"), (String) notification.get("content"));
			}
		}
	}


	public static void scheduleCheck() {
		// 此方法为wakeup方法，能在后台休眠时唤醒
		AlarmManager alarmManager = (AlarmManager) (AppContext.instance.getSystemService(Context.ALARM_SERVICE));
		alarmManager.cancel(alarmIntent);
		// Uses elapsed time since boot: the first check runs after 5 seconds, then every 30
		// minutes, waking the device if it is asleep.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 5 * 1000, 30 * 60 * 1000,
				alarmIntent);
	}

	public static void cancelAlarm() {
		AlarmManager alarmManager = (AlarmManager) (AppContext.instance.getSystemService(Context.ALARM_SERVICE));
		alarmManager.cancel(alarmIntent);
	}

}
