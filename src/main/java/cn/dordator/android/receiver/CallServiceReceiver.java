/*
 * Turns each received broadcast into a service start: the last dot-separated segment of the intent
 * action is appended to the configured app id plus ".service." to build the action of the intent
 * passed to startService.
 */
package cn.dordator.android.receiver;

import android.content.Context;
import android.content.Intent;

import cn.dordator.Configuration;

import roboguice.receiver.RoboBroadcastReceiver;

public class CallServiceReceiver extends RoboBroadcastReceiver {

    @Override
    public final void handleReceive(Context context, Intent intent) {

        String serviceName = String.valueOf((Object) Configuration.get("app.id"));
        String actionName = intent.getAction();
        // Example: app id "x" and action "a.b.SYNC" give "x.service.SYNC"; an action without a dot
        // has lastIndexOf -1, so the whole action is kept.
        serviceName = serviceName + ".service." + actionName.substring(actionName.lastIndexOf('.') + 1);
        context.startService(new Intent(serviceName));
    }
}
