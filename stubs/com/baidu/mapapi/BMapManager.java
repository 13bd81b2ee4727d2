// Stand-in for the Baidu map SDK's BMapManager (a map and location service, not rebuilt): owns the location manager and starts or stops it.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

    private final MKLocationManager locationManager = new MKLocationManager(this);
    boolean started;

    public BMapManager(Context context) {
    }

    public boolean init(String key, MKGeneralListener listener) {
        return true;
    }

    public boolean start() {
        started = true;
        locationManager.report();
        return true;
    }

    public boolean stop() {
        started = false;
        return true;
    }

    public void destroy() {
        started = false;
    }

    public MKLocationManager getLocationManager() {
        return locationManager;
    }
}
