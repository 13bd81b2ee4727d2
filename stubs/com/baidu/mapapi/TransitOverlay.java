// Stand-in for the Baidu map SDK's TransitOverlay (a map renderer, not rebuilt): keeps the plan set.
package com.baidu.mapapi;

import android.app.Activity;

public class TransitOverlay extends Overlay {

    public MKTransitRoutePlan plan;

    public TransitOverlay(Activity activity, MapView mapView) {
    }

    public void setData(MKTransitRoutePlan data) {
        plan = data;
    }
}
