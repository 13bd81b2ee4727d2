/*
 * Shows transfer plans between the two bus stations passed in the intent as "start" and "end". The
 * first loadList runs the offline transfer query. Its MSG_ROUTE_COUNT message updates the header
 * count and, the first time only, starts a map POI search near the start station, with a 10-second
 * MSG_RETRY fallback. The listener then searches near the end station. If both stops were matched,
 * routeMode becomes MODE_TRANSIT and loadList fetches plans over HTTP through APICallback, whose
 * JSON processRoutes turns into rows. A failed request or the timer drops back to the offline
 * query. Each row carries a "cmp" naming DoubleLineListActivity and a "bundle" holding its steps.
 */
package cn.dordator.lbs.ui.traffic;

import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.MKGenericSearchListener;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.BaiduCity;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.GeoUtils;
import cn.dordator.lbs.common.ResourceUtils;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.service.LocationStorage;
import cn.dordator.lbs.ui.DoubleLineListActivity;
import cn.dordator.lbs.widget.LsRoundBorderAdapter;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.bus.offline.entity.Route;
import com.baidu.bus.offline.entity.RStation;
import com.baidu.bus.offline.entity.Step;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BuslineRouteActivity extends DoubleLineListActivity {
	public static final int SEARCH_RADIUS = 10000;
	public static final int MSG_RETRY = 768, MSG_ROUTE_COUNT = 769;

	/**
	 * The three %s slots take the city id and the doubly URL-encoded start and end options, in
	 * that order.
	 */
	public static final String ROUTE_URL_FORMAT = "http://client.map.baidu.com/?rn=5&resid=21&c=%s&sv=1.2.0&sy=0&qt=bus&channel=bus10006&version=3&sn=%s&en=%s";

	/**
	 * MODE_SEARCH selects the offline transfer query, and MODE_TRANSIT the online request built
	 * from the two matched POIs.
	 */
	public static final int MODE_TRANSIT = 0x01, MODE_SEARCH = 0x02;

	MKSearch search;
	View headerView, footerView;
	APICallback apiCallback;

	int cityId;
	RStation startStation, endStation;
	MKPoiInfo startPoi, endPoi;

	/**
	 * Starting in MODE_SEARCH makes the first loadList use the offline engine before any POI is
	 * known.
	 */
	int routeMode = MODE_SEARCH;

	MKGenericSearchListener searchListener = new MKGenericSearchListener() {
		// Counts only non-null results: the first one triggers the end-station search and the
		// second settles routeMode. Any later result only updates the POIs.
		int resultCount = 0;

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int error) {
			if (result != null) {
				// Any result cancels the pending MSG_RETRY fallback.
				uiHandler.removeMessages(MSG_RETRY);
				for (MKPoiInfo poi : result.getAllPoi()) {
					// Only POIs whose ePoiType is 0x01 are considered.
					if (poi.ePoiType != 0x01)
						continue;

					// Matching is by exact name, and the loop stops at the first match for either
					// station, so one result sets at most one of the two POIs.
					if (poi.name.equals(startStation.getName())) {
						startPoi = poi;
						break;
					} else if (poi.name.equals(endStation.getName())) {
						endPoi = poi;
						break;
					}
				}
				++resultCount;
				// first result: search near the end station; second result: pick the route mode
				if (resultCount == 1) {
					searchNear(endStation);
				} else if (resultCount == 2) {
					if (startPoi != null && endPoi != null) {
						routeMode = MODE_TRANSIT;
					} else {
						routeMode = MODE_SEARCH;
					}
					loadList();
				}
			} else {
				// A null result shows a toast and closes the screen.
				UIHelper.showShortToast(getContext2(), "站点数据异常");
				getActivity().finish();
			}
		}
	};

	/** Searches the bus stops named as the station near it. */
	void searchNear(RStation station) {
		// GeoPoint takes latitude then longitude in microdegrees, so geoXY[1] goes first. For
		// example, 39.9 becomes 39900000.
		double[] geoXY = GeoUtils.convertCoordinates(new double[] {
				station.getGeoX(), station.getGeoY() });
		search.poiSearchNearBy("公交:" + station.getName(),
				new GeoPoint((int) (geoXY[1] * 1E6),
						(int) (geoXY[0] * 1E6)), 200);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The stations are read before super.onCreate, so onListViewReady and loadList find them
		// set even if the base class calls them during creation.
		startStation = Q.cast(getIntent()
				.getSerializableExtra("start"));
		endStation = Q.cast(getIntent().getSerializableExtra(
				"end"));
		super.onCreate(savedInstanceState);
	}

	@Override
	public String getDefaultTitle() {
		return "换乘方案";
	}

	@Override
	public void onHandleMessage(Message msg) {
		// arg1 carries the number of rows that were built, and zero hides the whole header.
		if (msg.what == MSG_ROUTE_COUNT) {
			if (msg.arg1 > 0) {
				Q.query(headerView).visible().find(R.id.text3)
						.visible()
						.text(String.format("(共%d种方案)", msg.arg1));
			} else {
				Q.query(headerView).gone();
			}
			// Once the offline plans are in, the online search starts: POI searches near both stations.
			if (search == null) {
				search = new MKSearch();
				search.init(LocationStorage.getInstance().getMapManager(), searchListener);
				searchNear(startStation);
				// If no POI result arrives within 10000 ms, MSG_RETRY reloads in MODE_SEARCH.
				uiHandler.sendEmptyMessageDelayed(MSG_RETRY, 10000);
			}
		} else if (msg.what == MSG_RETRY) {
			routeMode = MODE_SEARCH;
			BuslineRouteActivity.this.loadList();
		} else {
			super.onHandleMessage(msg);
		}
	}

	@Override
	public SimpleAdapter createAdapter() {
		return new LsRoundBorderAdapter(this, items,
				R.layout.item_double_line, new String[] { "text1", "text2" },
				new int[] { android.R.id.text1, android.R.id.text2 }, null,
				true, 0);
	}

	@Override
	public void onListViewReady() {
		super.onListViewReady();
		headerView = LayoutInflater.from(this).inflate(
				R.layout.v_traffic_route_section_header, listView, false);
		Q.query(headerView).find(android.R.id.icon)
				.image(R.drawable.ico_traffic_busline_stop_1);
		Q.query(headerView).find(android.R.id.text1)
				.text(startStation.getName());
		Q.query(headerView).find(android.R.id.text2)
				.text(endStation.getName());
		// The header is added as not selectable, so taps on it don't act as item clicks.
		listView.addHeaderView(headerView, listView, false);
	}

	@Override
	public void showNoNetwork() {
		footerView = getLayoutInflater().inflate(R.layout.v_section_footer,
				listView, false);
		// A footer is added before the base no-network view. APICallback later clears its text1.
		listView.addFooterView(footerView, null, false);
		super.showNoNetwork();
	}

	@Override
	protected void loadList() {
		UIHelper.showLoadingView(getContext2());
		if (routeMode == MODE_SEARCH) {
			// offline transfer query
			runOnBackThread(new Runnable() {

				@Override
				public void run() {
					// The station ids are passed as decimal strings.
					List<Route> routes = AppContext.queryEngine
							.queryTransferInfos(
									new StringBuilder(String.valueOf(startStation
											.getId())).toString(),
									new StringBuilder(String.valueOf(endStation
											.getId())).toString(), 0);
					List<Map<String, Object>> maps = new LinkedList<Map<String, Object>>();
					int index = 1;
					for (Route route : routes) {
						Map<String, Object> map = new HashMap<String, Object>();
						String title = route.getTitle();
						// The title is expected to hold the summary in brackets. For example,
						// "5路[3.2公里 20分钟]" gives text1 "01. 5路" in orange and text2 "3.2公里 20分钟"
						// with 3.2 and 20 in blue. Without '[' the substring call throws.
						int i = title.indexOf('[');
						int j = title.lastIndexOf(']');
						map.put("text1", Html.fromHtml(String.format("%02d. ",
								index++)
								+ "<font color='#ff8800'>"
								+ title.substring(0, i) + "</font>"));
						map.put(
								"text2",
								Html.fromHtml(title.substring(i + 1, j)
										.replaceAll(
												"([0-9.]+)",
												"<font color='#4e99c6'>$1</font>")));

						List<Map<String, Object>> subMaps = new LinkedList<Map<String, Object>>();
						for (Step step : route.getSteps()) {
							Map<String, Object> subMap = new HashMap<String, Object>();
							subMap.put("text1", false);
							subMap.put("text2", false);
							subMap.put("text3", step.getInstruction());
							// Only WALK and BUS steps get an icon; other step types are left
							// without one.
							switch (step.getStepType()) {
							case WALK:
								subMap.put("icon",
										R.drawable.ico_traffic_walk);
								break;
							case BUS:
								subMap.put("icon",
										R.drawable.ico_traffic_busline);
								break;
							}
							subMaps.add(subMap);
						}
						Bundle args = new Bundle();
						args.putSerializable("data",
								Q.toSerializable(subMaps));
						args.putString("title", "换乘方案");
						map.put("bundle", args);
						map.put("cmp", AppContext.packageName
								+ "/.ui.DoubleLineListActivity");
						maps.add(map);
					}
					// The count goes out before the rows, so the header updates and, the first
					// time, the POI search starts.
					Message.obtain(uiHandler, MSG_ROUTE_COUNT, maps.size(), 0)
							.sendToTarget();
					Message.obtain(uiHandler, MSG_REFRESH, maps).sendToTarget();
					UIHelper.hideLoadingView(getContext2());
				}
			});
		} else if (startPoi != null && endPoi != null) {
			Map<String, Object> startOption = new HashMap<String, Object>();
			Map<String, Object> endOption = new HashMap<String, Object>();
			startOption.put("type", 0);
			endOption.put("type", 0);
			startOption.put("uid", startPoi.uid);
			endOption.put("uid", endPoi.uid);
			// A request still in flight is aborted first, so only the newest one can fill the
			// list.
			if (apiCallback != null) {
				apiCallback.abort();
				apiCallback = null;
			}
			apiCallback = new APICallback();
			// The city id comes from the configured "app.data.city" name.
			cityId = Utils.toInt(BaiduCity.findByName(
					AppContext.getConfigValue("app.data.city"))
					.getId());
			String paddedStartOption = "", paddedEndOption = "";
			// Each JSON option is URL-encoded twice. For example, "{" becomes "%7B" and then
			// "%257B". If encoding throws, the empty strings go into the URL.
			try {
				paddedStartOption = URLEncoder.encode(
						StringUtils.toJson(startOption), "UTF-8");
				paddedStartOption = URLEncoder.encode(paddedStartOption,
						"UTF-8");
				paddedEndOption = URLEncoder.encode(
						StringUtils.toJson(endOption), "UTF-8");
				paddedEndOption = URLEncoder.encode(paddedEndOption, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			apiCallback.url(String.format(ROUTE_URL_FORMAT, String
					.valueOf(cityId), paddedStartOption, paddedEndOption));
			aQuery.ajax(apiCallback);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void processRoutes(List<Map<String, Object>> routes) {
		List<Map<String, Object>> outRoutes = new LinkedList<Map<String, Object>>();
		int index = 1;
		for (Map<String, Object> route : routes) {
			List<Map<String, Object>> legs = Q
					.cast(route.get("legs"));
			if (legs == null || legs.size() == 0)
				continue;
			Map<String, Object> leg = Q.cast(legs.get(0));
			List steps = Q
					.cast(leg.get("steps"));
			if (steps == null || steps.size() == 0)
				continue;

			List<Map<String, Object>> outSteps = new LinkedList<Map<String, Object>>();
			// Each element of "steps" is itself a list, and only its first map is kept.
			for (List<Map<String, Object>> substeps : (List<List<Map<String, Object>>>) steps) {
				Map<String, Object> step = substeps.get(0);
				String html = (String) step.get("instructions");
				step.put("text1", false);
				step.put("text2", false);
				step.put("text3", Html.fromHtml(html).toString());// 拔毛
				if (step.get("text3").toString().startsWith("步行")) {
					step.put("icon", R.drawable.ico_traffic_walk);
				} else if (step.get("text3").toString().startsWith("乘坐")) {
					step.put("icon", R.drawable.ico_traffic_busline);
				}

				Bundle args = new Bundle();
				GeoPoint startLoc = GeoUtils
						.parseGeoPoint((String) step
								.get("start_location"));
				args.putInt("start_lat", startLoc.getLatitudeE6());
				args.putInt("start_lng", startLoc.getLongitudeE6());
				GeoPoint endLoc = GeoUtils
						.parseGeoPoint((String) step
								.get("end_location"));
				args.putInt("end_lat", endLoc.getLatitudeE6());
				args.putInt("end_lng", endLoc.getLongitudeE6());

				Number typeNumber = Q
						.cast(step.get("type"));
				// A step whose type is 3 is sent as method "transit"; any other or missing type is
				// sent as "walking".
				if (typeNumber != null && typeNumber.intValue() == 3) {
					args.putString("method", "transit");
				} else {
					args
							.putString("method", "walking");
				}

				step.put("uri", Q.buildUri(
						"map_routing", ""));
				step.put("bundle", args);
				outSteps.add(step);
			}
			// The list stays the same object the leg already holds, so the leg and the bundle
			// built below see the flattened steps.
			steps.clear();
			steps.addAll(outSteps);

			List<String> filteredSteps = new ArrayList<String>();
			for (Map<String, Object> step : (List<Map<String, Object>>) steps) {
				Number typeNumber = Q
						.cast(step.get("type"));
				// Only type-3 steps contribute a vehicle name, and each of them must carry a
				// "vehicle" map.
				if (typeNumber == null || typeNumber.intValue() != 0x03)
					continue;
				Map<String, Object> vehicle = Q
						.cast(step.get("vehicle"));
				String vehicleName = (String) vehicle.get("name");
				filteredSteps.add(vehicleName);
			}

			StringBuilder foldedStepBuilder = new StringBuilder();
			for (String filteredStep : filteredSteps) {
				foldedStepBuilder.append('>');
				foldedStepBuilder.append("<font color='#ff8800'>");
				foldedStepBuilder.append(filteredStep);
				foldedStepBuilder.append("</font>");
			}

			String foldedSteps = "";
			if (foldedStepBuilder.length() > 0) {
				// Drops the leading '>', so the names A and B fold into orange A, then '>', then
				// orange B.
				foldedSteps = foldedStepBuilder.substring(1);
			}
			leg.put("text1", Html.fromHtml(String.format("%02d. ", index++)
					+ foldedSteps));
			Number distanceNum = Q.cast(leg
					.get("distance"));
			if (distanceNum != null) {
				Number durationNum = Q.cast(leg
						.get("duration"));
				if (durationNum == null)
					continue;
				String duration;
				// For example, 4500 seconds is 75 minutes and gives "1小时15分钟", while 1800 seconds
				// gives "30分钟".
				int minutes = durationNum.intValue() / 60;
				if (minutes < 60) {
					duration = String.valueOf(minutes) + "分钟";
				} else {
					duration = String.valueOf(minutes / 60) + "小时"
							+ minutes % 60 + "分钟";
				}
				String distance = GeoUtils.formatDistance(distanceNum.intValue());
				leg
						.put(
								"text2",
								Html
										.fromHtml(
												String
														.format(
																"%s, 约%s",
																distance,
																duration)
														.replaceAll(
																"([0-9.]+)",
																"<font color='#4e99c6'>$1</font>")));
				outRoutes.add(leg);

				Bundle args = new Bundle();
				args.putSerializable("data", Q
						.toSerializable(steps));
				args.putString("title", "换乘方案");
				leg.put("cmp", AppContext.packageName
						+ "/.ui.DoubleLineListActivity");
				leg.put("bundle", args);
			}
		}
		// The routes list is cleared and refilled, so it keeps the same identity for the caller.
		routes.clear();
		routes.addAll(outRoutes);
	}

	class APICallback extends AjaxCallback<InputStream> {

		APICallback() {
			// Asking for an InputStream lets ResourceUtils parse the body itself.
			type(InputStream.class);
		}

		public void handleResponse(String url, InputStream inputStream,
				AjaxStatus status) {
			if (inputStream != null) {
				List<Map<String, Object>> routes = new ArrayList<Map<String, Object>>();
				Map<String, Object> data = ResourceUtils.parseStream(
						inputStream, Map.class);
				// The routes may sit under "content" or at the top level. Without either, an empty
				// list goes on.
				if (data != null && data.containsKey("content")) {
					data = (Map<String, Object>) data.get("content");
				}
				if (data != null && data.containsKey("routes")) {
					routes = (List<Map<String, Object>>) data.get("routes");
				}
				processRoutes(routes);
				Message.obtain(uiHandler, MSG_ROUTE_COUNT, routes.size(), 0)
						.sendToTarget();
				// This is handled directly rather than queued, so the rows are refreshed before
				// the footer and loading view are updated.
				onHandleMessage(Message.obtain(uiHandler, MSG_REFRESH, routes));
				Q.query(footerView).find(android.R.id.text1)
						.text("");
				// Clearing the field stops the next loadList from aborting a request that has
				// already finished.
				apiCallback = null;
				UIHelper.hideLoadingView(getContext2());
			}
		}

		@Override
		public void callback(String url, InputStream object, AjaxStatus status) {
			if (object == null) {
				// A null body is handled like a failed request, which falls back to the offline
				// query.
				failure(status.getCode(), status.getMessage());
			} else {
				handleResponse(url, object, status);
			}
		}

		@Override
		public void failure(int code, String message) {
			// A failed request (AQuery gives it no data) falls back to the offline query.
			routeMode = MODE_SEARCH;
			BuslineRouteActivity.this.loadList();
		}
	}
}
