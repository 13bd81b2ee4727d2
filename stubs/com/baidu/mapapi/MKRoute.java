// Stand-in for the Baidu map SDK's MKRoute (the SDK is not served): one step, the direct way from start to end.
package com.baidu.mapapi;

public class MKRoute {

    final GeoPoint start, end;

    MKRoute(GeoPoint start, GeoPoint end) {
        this.start = start;
        this.end = end;
    }
}
