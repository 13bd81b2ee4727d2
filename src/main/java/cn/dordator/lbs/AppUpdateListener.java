/*
 * Handles the result of a Umeng update check: each handled status broadcasts app_version_check
 * with new=true or new=false and stores "1" or "0" under app.conf.version.new, and a new version
 * also opens the Umeng update dialog. The static state decides whether the up-to-date and timeout
 * toasts are shown.
 */
package cn.dordator.lbs;

import android.content.Context;
import android.widget.Toast;

import cn.dordator.lbs.common.Q;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class AppUpdateListener implements UmengUpdateListener {
    public final static int STATE_IDLE = 1;
    public final static int STATE_CHECKING = 2;
    public final static int STATE_TIMEOUT = 3;
    /**
     * Shared by all instances; while it is STATE_IDLE no toast is shown, so such checks stay
     * silent. After each callback only STATE_TIMEOUT is reset to idle, and STATE_CHECKING is left
     * as is.
     */
    public static int state = STATE_IDLE;

    Context context;

    public AppUpdateListener(Context context) {
        this.context = context;
    }

    /**
     * @param updateStatus
     *            updateStatus有如下含义：<br/>
     *            0: 表示有新的版本更新。<br/>
     *            1: 表示没有新的版本更新。<br/>
     *            3: 表示超时。<br/>
     * 
     * */
    @Override
    public void onUpdateReturned(int updateStatus,
            UpdateResponse updateResponse) {
        switch (updateStatus) {
        case 0: {
            Q.sendBroadcast(context, "app_version_check", "new=true");
            AppContext.setConfigValue("app.conf.version.new", "1");
            UmengUpdateAgent.showUpdateDialog(context, updateResponse);
        }
            break;
        case 1:
            Q.sendBroadcast(context, "app_version_check", "new=false");
            AppContext.setConfigValue("app.conf.version.new", "0");
            if (state != STATE_IDLE)
                Toast.makeText(context, "已安装最新版", Toast.LENGTH_SHORT).show();
            break;
        case 3: // time out
            Q.sendBroadcast(context, "app_version_check", "new=false");
            AppContext.setConfigValue("app.conf.version.new", "0");
            if (state != STATE_IDLE)
                Toast.makeText(context, "超时, 请稍后重试", Toast.LENGTH_SHORT)
                        .show();
            break;
        default:
            break;
        }
        if (state == STATE_TIMEOUT)
            state = STATE_IDLE;
    }

}
