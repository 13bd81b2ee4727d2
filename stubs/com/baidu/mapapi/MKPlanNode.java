// Stand-in for the Baidu map SDK's MKPlanNode (the SDK is not served).
package com.baidu.mapapi;

public class MKPlanNode {
    public String name;
    public GeoPoint pt;
}
