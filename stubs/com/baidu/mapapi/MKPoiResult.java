// Stand-in for the Baidu map SDK's MKPoiResult (the SDK is not served).
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {

    private final ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();

    public ArrayList<MKPoiInfo> getAllPoi() {
        return pois;
    }
}
