// Stand-in for the Baidu map SDK's OverlayItem (a map renderer, not rebuilt).
package com.baidu.mapapi;

public class OverlayItem {

    public final GeoPoint point;
    public final String title;
    public final String snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }
}
