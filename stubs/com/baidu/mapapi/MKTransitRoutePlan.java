// Stand-in for the Baidu map SDK's MKTransitRoutePlan (the SDK is not served).
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKTransitRoutePlan {

    final List<MKLine> lines = new ArrayList<MKLine>();

    public MKLine getLine(int index) {
        return lines.get(index);
    }
}
