// Stand-in for Umeng's analytics agent under its scrambled name (not rebuilt): keeps the events the app counted.
package com.umeng.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    /** "event:label" of each event counted */
    public static final List<String> events = new ArrayList<String>();

    public static void a(Context context, String eventId, String label) {
        events.add(eventId + ":" + label);
    }
}
