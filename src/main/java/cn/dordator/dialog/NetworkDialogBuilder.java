/*
 * Builds a dialog about network connectivity whose positive button opens the system wireless
 * settings screen and whose negative button does nothing.
 */
package cn.dordator.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.dordator.BaseAlertDialogBuilder;

public class NetworkDialogBuilder extends BaseAlertDialogBuilder implements DialogInterface.OnClickListener {

    public NetworkDialogBuilder(Context context) {
        super(context);

        setMessage("无法连接网络，请检查网络设置?");
        setPositiveButton("设置", this);
        setNegativeButton("取消", this);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if(i != DialogInterface.BUTTON_NEGATIVE) {
            // Any exception from startActivity, such as ActivityNotFoundException when nothing
            // handles this action, is caught and ignored so the click does not crash.
            Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
            try {
            	context.startActivity(intent);
            } catch (Exception e) { }
        }
    }
}
