// Stand-in for the Baidu map SDK's location manager (a location device, not rebuilt): reports the location that the
// system properties lbs.location.lat and lbs.location.lng give (default: a point in 合肥市) to its listeners, once
// each time it is started, a provider is enabled or a listener is added while the manager runs with a provider on.
package com.baidu.mapapi;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MKLocationManager {

    public static final int MK_GPS_PROVIDER = 0;
    public static final int MK_NETWORK_PROVIDER = 1;

    private final BMapManager manager;
    private final List<LocationListener> listeners = new ArrayList<LocationListener>();
    private final boolean[] enabled = new boolean[2];
    public int coordinateType;
    public int notifyInterval;
    public int notifyMinDistance;

    MKLocationManager(BMapManager manager) {
        this.manager = manager;
    }

    /** The location the setting gives. */
    public Location getLocationInfo() {
        return location(enabled[MK_GPS_PROVIDER] ? "gps" : "network");
    }

    private static Location location(String provider) {
        Location location = new Location(provider);
        location.setLatitude(Double.parseDouble(System.getProperty("lbs.location.lat", "31.8206")));
        location.setLongitude(Double.parseDouble(System.getProperty("lbs.location.lng", "117.2272")));
        location.setAccuracy(30);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    public boolean enableProvider(int provider) {
        enabled[provider] = true;
        report();
        return true;
    }

    public boolean disableProvider(int provider) {
        enabled[provider] = false;
        return true;
    }

    /**
     * The type is only stored; location() never converts between coordinate systems, while the
     * SDK's manager reports positions in the coordinate system chosen here.
     */
    public void setLocationCoordinateType(int type) {
        coordinateType = type;
    }

    /**
     * Both values are only stored and nothing in this stub reads them, so listeners get one report
     * per trigger, not the repeated, interval-spaced updates the SDK's manager delivers.
     */
    public void setNotifyInternal(int interval, int minDistance) {
        notifyInterval = interval;
        notifyMinDistance = minDistance;
    }

    public synchronized void requestLocationUpdates(LocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        report();
    }

    public synchronized void removeUpdates(LocationListener listener) {
        listeners.remove(listener);
    }

    synchronized void report() {
        if (!manager.started || listeners.isEmpty()) {
            return;
        }
        for (int provider = 0; provider < 2; provider++) {
            if (enabled[provider]) {
                final String name = provider == MK_GPS_PROVIDER ? "gps" : "network";
                final int which = provider;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        List<LocationListener> copy;
                        synchronized (MKLocationManager.this) {
                            if (!manager.started || !enabled[which]) {
                                return;
                            }
                            copy = new ArrayList<LocationListener>(listeners);
                        }
                        for (LocationListener listener : copy) {
                            listener.onLocationChanged(location(name));
                        }
                    }
                });
            }
        }
    }
}
