// Stand-in for the Baidu map SDK's MKSearchListener (the SDK is not served); the last two callbacks came with a later
// SDK and have empty defaults.
package com.baidu.mapapi;

public interface MKSearchListener {
    void onGetAddrResult(MKAddrInfo result, int error);

    void onGetBusDetailResult(MKBusLineResult result, int error);

    void onGetDrivingRouteResult(MKDrivingRouteResult result, int error);

    void onGetPoiResult(MKPoiResult result, int type, int error);

    void onGetSuggestionResult(MKSuggestionResult result, int error);

    void onGetTransitRouteResult(MKTransitRouteResult result, int error);

    void onGetWalkingRouteResult(MKWalkingRouteResult result, int error);

    default void onGetPoiDetailSearchResult(int type, int error) {
    }

    default void onGetRGCShareUrlResult(String url, int error) {
    }
}
