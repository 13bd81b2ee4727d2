// Stand-in for the Baidu map SDK's MapActivity (a map renderer, not rebuilt): an activity that holds map views.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    public boolean initMapActivity(BMapManager manager) {
        return true;
    }

    protected abstract boolean isRouteDisplayed();
}
