/*
 * Asks the daemon service to start, using an implicit service intent with the startup action,
 * whenever any broadcast reaches this receiver.
 */
package cn.dordator.lbs.service.android;

import android.content.Context;
import android.content.Intent;

import roboguice.receiver.RoboBroadcastReceiver;

public class BootReceiver extends RoboBroadcastReceiver {

	@Override
	public final void handleReceive(final Context context, final Intent intent) {
		context.startService(new Intent("cn.dordator.lbs.service.DAEMON_STARTUP"));
	}

}
