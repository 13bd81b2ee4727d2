/*
 * Listens for location fixes and for reverse-geocoding results from the Baidu map search. A new
 * fix clears the old address, saves the coordinates under location._location and starts a reverse
 * geocode. The geocode callback then saves the resulting address, while the other search callbacks
 * do nothing. The injected BMapManager is set in the constructor before any search is created.
 */
package cn.dordator.lbs;

import android.location.Location;

import cn.dordator.Configuration;
import cn.dordator.inject.DordatorInjector;
import cn.dordator.util.GeoUtils;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.google.inject.Inject;

public abstract class MKCommonSearchListener implements LocationListener,
		MKSearchListener {
	@Inject
	BMapManager bMapMan;

	public MKCommonSearchListener() {
		// 注入依赖（不含View）
		DordatorInjector.injectWithoutViews(AppContext.instance, this);
	}

	@Override
	public void onGetAddrResult(MKAddrInfo result, int errorCode) {
		// 反地理编码结果回调
		if (errorCode == 0) {
			// Removes everything up to and including the last 省 character, so an address like
			// "A省B市C" is saved as "B市C". A non-zero errorCode saves nothing.
			result.strAddr=result.strAddr.replaceFirst("^.+省","");
			Configuration.saveSetting("location.address", result.strAddr);
		}
	}

	@Override
	public void onGetBusDetailResult(MKBusLineResult result, int errorCode) {

	}

	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult result, int errorCode) {

	}

	@Override
	public void onGetPoiResult(MKPoiResult result, int type, int errorCode) {

	}

	@Override
	public void onGetSuggestionResult(MKSuggestionResult result, int errorCode) {

	}

	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult result, int errorCode) {

	}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult result, int errorCode) {

	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			// Clearing the address first means readers see no address, rather than the previous
			// place's, while the lookup runs.
			Configuration.remove("location.address");
			Configuration.saveSetting("location._location",
					GeoUtils.toMap(location));
			// 创建搜索
			final MKSearch search = new MKSearch();
			// init ties the search to the injected manager and to this listener, so the result
			// comes back through onGetAddrResult. The coordinates are scaled by one million into
			// the integer form GeoPoint takes; for example, latitude 30.5 becomes 30500000.
			search.init(bMapMan, this);
			// 根据坐标反查地址
			search.reverseGeocode(new GeoPoint(
					(int) (location.getLatitude() * 1E06),
					(int) (location.getLongitude() * 1E06)));
		}
	}
}
