// Stand-in for Umeng's update agent (an update service, not rebuilt): a check asks the replacement server that the
// setting lbs.server names (bean.URLs.rewrite) for a version newer than the app's versionCode and answers the listener
// on the main thread: 0 with that version, 1 when there is none, 3 when the server does not answer. Without the
// setting every check answers "no update". The update dialog shows the newer version and its notes.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.dordator.lbs.bean.URLs;

import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class UmengUpdateAgent {

    /** The service's update check, which the replacement server answers. */
    static final String CHECK_URL = "http://update.umeng.example/check_app_update";

    private static UmengUpdateListener listener;

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(final Context context) {
        if (listener == null) {
            return;
        }
        if (URLs.rewrite(CHECK_URL).equals(CHECK_URL)) {
            listener.onUpdateReturned(1, null);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                int status = 3;
                UpdateResponse response = new UpdateResponse();
                try {
                    int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    JSONObject answer = new JSONObject(IOUtils.toString(
                            new URL(URLs.rewrite(CHECK_URL + "?version_code=" + versionCode)), "UTF-8"));
                    status = "Yes".equals(answer.optString("update")) ? 0 : 1;
                    response.version = answer.optString("version");
                    response.updateLog = answer.optString("update_log");
                    response.path = answer.optString("path");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final int updateStatus = status;
                final UpdateResponse updateResponse = status == 0 ? response : null;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdateReturned(updateStatus, updateResponse);
                    }
                });
            }
        }.start();
    }

    public static void showUpdateDialog(final Context context, final UpdateResponse response) {
        new AlertDialog.Builder(context).setTitle("发现新版本 " + response.version).setMessage(response.updateLog)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.path))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }).setNegativeButton("以后再说", null).show();
    }
}
