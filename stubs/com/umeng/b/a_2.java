// Stand-in for Umeng's update agent under its scrambled name (not rebuilt): every check answers "no update".
package com.umeng.b;

import android.content.Context;

public class a_2 {

    private static b_2 listener;

    /** configuration call before a check */
    public static void a() {
    }

    /** configuration call before a check */
    public static void b() {
    }

    public static void a(b_2 updateListener) {
        listener = updateListener;
    }

    public static void a(Context context) {
        if (listener != null) {
            listener.onUpdateReturned(1, null);
        }
    }

    /** would show the update dialog */
    public static void a(Context context, c response) {
    }
}
