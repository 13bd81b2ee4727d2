// Stand-in for the Baidu map SDK's MyLocationOverlay (a map renderer and location device, not rebuilt): its location is
// the one the location manager reports.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

public class MyLocationOverlay extends Overlay {

    private GeoPoint myLocation;

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    public boolean enableCompass() {
        return true;
    }

    public boolean enableMyLocation() {
        Location l = new MKLocationManager(new BMapManager(null)).getLocationInfo();
        myLocation = new GeoPoint((int) (l.getLatitude() * 1E6), (int) (l.getLongitude() * 1E6));
        return true;
    }

    public void disableCompass() {
    }

    public void disableMyLocation() {
    }

    public boolean runOnFirstFix(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
        return true;
    }

    public GeoPoint getMyLocation() {
        return myLocation;
    }
}
