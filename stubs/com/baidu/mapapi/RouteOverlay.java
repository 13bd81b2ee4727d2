// Stand-in for the Baidu map SDK's RouteOverlay (a map renderer, not rebuilt): keeps the route set.
package com.baidu.mapapi;

import android.app.Activity;

public class RouteOverlay extends Overlay {

    public MKRoute route;

    public RouteOverlay(Activity activity, MapView mapView) {
    }

    public void setData(MKRoute data) {
        route = data;
    }
}
