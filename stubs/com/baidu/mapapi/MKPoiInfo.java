// Stand-in for the Baidu map SDK's MKPoiInfo (the SDK is not served); ePoiType 1 is a bus stop.
package com.baidu.mapapi;

public class MKPoiInfo {
    public String name;
    public String uid;
    public int ePoiType;
    public GeoPoint pt;
}
