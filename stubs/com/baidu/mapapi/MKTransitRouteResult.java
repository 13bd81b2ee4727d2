// Stand-in for the Baidu map SDK's MKTransitRouteResult (the SDK is not served).
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKTransitRouteResult {

    MKPlanNode start;
    final List<MKTransitRoutePlan> plans = new ArrayList<MKTransitRoutePlan>();

    public MKPlanNode getStart() {
        return start;
    }

    public int getNumPlan() {
        return plans.size();
    }

    public MKTransitRoutePlan getPlan(int index) {
        return plans.get(index);
    }
}
