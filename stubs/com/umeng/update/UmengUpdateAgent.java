// Stand-in for Umeng's update agent (an update service, not rebuilt): every check answers "no update".
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    private static UmengUpdateListener listener;

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(Context context) {
        if (listener != null) {
            listener.onUpdateReturned(1, null);
        }
    }

    public static void showUpdateDialog(Context context, UpdateResponse response) {
    }
}
