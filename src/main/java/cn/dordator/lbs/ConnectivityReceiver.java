/*
 * Stores the network type reported by AppContext in the static lastNetworkType on each broadcast
 * without a true noConnectivity extra while AppContext reports the network available; other
 * broadcasts leave it unchanged.
 */
package cn.dordator.lbs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static int lastNetworkType = -1;
    private static long lastChangeTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((!intent.getBooleanExtra("noConnectivity", false)) && AppContext.isNetworkAvailable()) {
            lastNetworkType = AppContext.instance.getNetworkType();
        }
    }
}
