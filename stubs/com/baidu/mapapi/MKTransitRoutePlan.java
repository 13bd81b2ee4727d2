// Stand-in for the Baidu map SDK's MKTransitRoutePlan (the SDK is not served): its lines and the routes between them.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKTransitRoutePlan {

    final List<MKLine> lines = new ArrayList<MKLine>();
    final List<MKRoute> routes = new ArrayList<MKRoute>();

    public MKLine getLine(int index) {
        return lines.get(index);
    }
}
