// Stand-in for the Baidu map SDK's LocationListener (the SDK is not served).
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
