// Stand-in for the Baidu map SDK's MKSearch (a search service, not rebuilt): answers through its listener on the main
// thread. A reverse geocode gives the place that the system properties lbs.location.address and lbs.location.city name
// (default: 合肥市); a route search gives one plan, the direct way from start to end; POI searches find nothing (error 100).
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

public class MKSearch {

    public static final int NOT_FOUND = 100;

    private MKSearchListener listener;
    public int transitPolicy;

    public boolean init(BMapManager manager, MKSearchListener listener) {
        this.listener = listener;
        return true;
    }

    private void answer(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public int reverseGeocode(final GeoPoint point) {
        answer(new Runnable() {
            @Override
            public void run() {
                MKAddrInfo info = new MKAddrInfo();
                info.geoPt = point;
                info.addressComponents = new MKGeocoderAddressComponent();
                info.addressComponents.city = System.getProperty("lbs.location.city", "合肥市");
                info.strAddr = System.getProperty("lbs.location.address", "安徽省" + info.addressComponents.city);
                listener.onGetAddrResult(info, 0);
            }
        });
        return 0;
    }

    public int poiSearchNearBy(String key, GeoPoint center, int radius) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onGetPoiResult(new MKPoiResult(), 0, NOT_FOUND);
            }
        });
        return 0;
    }

    public int setTransitPolicy(int policy) {
        transitPolicy = policy;
        return 0;
    }

    public int walkingSearch(String startCity, final MKPlanNode start, String endCity, final MKPlanNode end) {
        answer(new Runnable() {
            @Override
            public void run() {
                MKWalkingRouteResult result = new MKWalkingRouteResult();
                result.start = start;
                result.plans.add(new MKRoutePlan());
                result.plans.get(0).routes.add(new MKRoute(start.pt, end.pt));
                listener.onGetWalkingRouteResult(result, 0);
            }
        });
        return 0;
    }

    public int drivingSearch(String startCity, final MKPlanNode start, String endCity, final MKPlanNode end) {
        answer(new Runnable() {
            @Override
            public void run() {
                MKDrivingRouteResult result = new MKDrivingRouteResult();
                result.start = start;
                result.plans.add(new MKRoutePlan());
                result.plans.get(0).routes.add(new MKRoute(start.pt, end.pt));
                listener.onGetDrivingRouteResult(result, 0);
            }
        });
        return 0;
    }

    public int transitSearch(String city, final MKPlanNode start, MKPlanNode end) {
        answer(new Runnable() {
            @Override
            public void run() {
                MKTransitRouteResult result = new MKTransitRouteResult();
                result.start = start;
                result.plans.add(new MKTransitRoutePlan());
                result.plans.get(0).lines.add(new MKLine());
                listener.onGetTransitRouteResult(result, 0);
            }
        });
        return 0;
    }
}
