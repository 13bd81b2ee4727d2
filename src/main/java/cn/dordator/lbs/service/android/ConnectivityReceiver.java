/*
 * For any broadcast it receives, tells the daemon service, through an implicit intent with the
 * network-changed action, that the network changed.
 */
package cn.dordator.lbs.service.android;

import android.content.Context;
import android.content.Intent;

import roboguice.receiver.RoboBroadcastReceiver;

public class ConnectivityReceiver extends RoboBroadcastReceiver {

	@Override
	public final void handleReceive(final Context context, final Intent intent) {
		context.startService(new Intent("cn.dordator.lbs.service.DAEMON_NOTIFY_NETWORK_CHANGED"));
	}

}
