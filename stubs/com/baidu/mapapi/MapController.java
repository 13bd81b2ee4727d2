// Stand-in for the Baidu map SDK's MapController (a map renderer, not rebuilt): keeps the centre and zoom set.
package com.baidu.mapapi;

public class MapController {

    public GeoPoint center;
    public int zoom;

    public void setCenter(GeoPoint point) {
        center = point;
    }

    public void animateTo(GeoPoint point) {
        center = point;
    }

    public int setZoom(int level) {
        zoom = level;
        return level;
    }
}
