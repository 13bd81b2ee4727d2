// Stand-in for the Baidu map SDK's MKDrivingRouteResult (the SDK is not served).
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKDrivingRouteResult {

    MKPlanNode start;
    final List<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();

    public MKPlanNode getStart() {
        return start;
    }

    public MKRoutePlan getPlan(int index) {
        return plans.get(index);
    }
}
