/*
 * Keeps a static connected flag in line with the active network. It is set when the class loads
 * and refreshed each time the command runs.
 */
package cn.dordator.lbs.service.daemon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.service.ServiceCommand;

public class NotifyNetworkChangedCommand extends ServiceCommand {
	public static boolean connected;
	static {
		updateNetworkState();
	}

	public NotifyNetworkChangedCommand(Context caller) {
		super(caller);
	}

	@Override
	public boolean runInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String codeString, Bundle bundle) {
		updateNetworkState();
	}

	static void updateNetworkState() {
		// Any exception leaves connected at its previous value, which is false before the first
		// successful read.
		try {
			ConnectivityManager cm = (ConnectivityManager) AppContext.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// A null active network, or any state other than CONNECTED such as CONNECTING, counts
			// as disconnected.
			connected = ni != null && ni.getState() == NetworkInfo.State.CONNECTED;
		} catch (Exception e) {
		}
	}
}
