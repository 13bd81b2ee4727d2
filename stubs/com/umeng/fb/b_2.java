// Stand-in for Umeng's feedback agent under its scrambled name (not rebuilt): no feedback screen is shown.
package com.umeng.fb;

import android.content.Context;

public class b_2 {

    public static void a(Context context) {
    }
}
