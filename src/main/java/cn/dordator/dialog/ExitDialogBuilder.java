/*
 * Builds a two-button confirmation dialog that serves as its own click listener. Any button except
 * the negative one finishes the hosting activity and starts the daemon's stop-locating service
 * action. It also stops the daemon startup service, unless the stored pop_message preference says
 * mode_background.
 */
package cn.dordator.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.dordator.BaseAlertDialogBuilder;
import cn.dordator.util.Utils;

public class ExitDialogBuilder extends BaseAlertDialogBuilder implements DialogInterface.OnClickListener {
    public ExitDialogBuilder(Context context) {
        super(context);

        setTitle("退出");
        setMessage("确认退出应用?");
        setPositiveButton("确定", this);
        setNegativeButton("取消", this);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if(i != DialogInterface.BUTTON_NEGATIVE) {
            ((Activity)context).finish();
            context.startService(new Intent("cn.dordator.lbs.service.DAEMON_DO_STOP_LOCATING"));
            // The default is mode_background, so if the preference was never set the daemon
            // service is left running.
            String popMessage = Utils.Pref.getString(context, Utils.Pref.preferencesName, "pop_message", "mode_background");
            if(!"mode_background".equals(popMessage))
                context.stopService(new Intent("cn.dordator.lbs.service.DAEMON_STARTUP"));
        }
    }
}
