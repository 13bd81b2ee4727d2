// Stand-in for the Baidu map SDK's MKSearch (a search service, not rebuilt): answers through its listener on the main
// thread. A reverse geocode gives the place that the system properties lbs.location.address and lbs.location.city name
// (default: 合肥市); a route search gives one plan, the direct way from start to end; a POI search near a point asks the
// replacement server that the setting lbs.server names (bean.URLs.rewrite) for the bus stops of its map data that the key
// names within the radius; without the setting, or when none is found, it finds nothing (error 100).
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import cn.dordator.lbs.bean.URLs;

import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MKSearch {

    public static final int NOT_FOUND = 100;

    /** The map data's search near a point, which the replacement server answers. */
    static final String POI_URL = "http://poi.mapapi.example/nearby";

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

    public int poiSearchNearBy(final String key, final GeoPoint center, final int radius) {
        new Thread() {
            @Override
            public void run() {
                final MKPoiResult result = new MKPoiResult();
                try {
                    String url = URLs.rewrite(POI_URL + "?key=" + URLEncoder.encode(key, "UTF-8") + "&lat="
                            + center.getLatitudeE6() + "&lng=" + center.getLongitudeE6() + "&radius=" + radius);
                    JSONArray pois = new JSONArray(url.startsWith(POI_URL) ? "[]" : IOUtils.toString(new URL(url), "UTF-8"));
                    for (int i = 0; i < pois.length(); i++) {
                        JSONObject o = pois.getJSONObject(i);
                        MKPoiInfo poi = new MKPoiInfo();
                        poi.name = o.getString("name");
                        poi.uid = o.getString("uid");
                        poi.ePoiType = o.getInt("type");
                        poi.pt = new GeoPoint(o.getInt("lat"), o.getInt("lng"));
                        result.getAllPoi().add(poi);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                answer(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGetPoiResult(result, 0, result.getAllPoi().isEmpty() ? NOT_FOUND : 0);
                    }
                });
            }
        }.start();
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
