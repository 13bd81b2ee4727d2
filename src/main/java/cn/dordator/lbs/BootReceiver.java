/*
 * Calls Q.startService with "daemon" and "startup", as AppStart.onCreate does, for every broadcast
 * this receiver gets, whatever its action.
 */
package cn.dordator.lbs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dordator.lbs.common.Q;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Q.startService(context, "daemon", "startup");
    }
}
