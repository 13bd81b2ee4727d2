/*
 * Shows one shop on a Baidu map. The position comes from the "data" extra map ("point" with lat
 * and lng, an optional "gg_point", and "name"), or is built from the "loc" and "name" URI
 * parameters. A marker overlay is centered at zoom 16, or a fixed default center at zoom 12 is
 * used. On the first location fix the zoom widens so the user and the shop both fit. A custom
 * action bar with back and route actions is laid over the content. The pause and resume steps stop
 * and start the map manager and the location overlay.
 */
package cn.dordator.lbs.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import cn.dordator.inject.InjectUri;
import cn.dordator.lbs.R;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;
import com.google.inject.Inject;
import com.markupartist.android.widget.ActionBar;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ShopMapActivity extends RoboBaiduMapActivity {
	@InjectView(R.id.bmaps)
	private MapView mapView;
	@Inject
	protected BMapManager bMapMan;

	private ActionBar actionBar;

	@InjectExtra(value = "data", optional = true)
	private Map<String, Object> shopData;
	/**
	 * The version opens this screen by the route "map" with loc=lat,lng&name=…&address=… in place
	 * of the "data" extra.
	 */
	@InjectUri(value = "loc", optional = true)
	private String loc;
	@InjectUri(value = "name", optional = true)
	private String name;
	private ItemizedOverlay<OverlayItem> itemOverlay;

	protected MapController mapController;
	protected MyLocationOverlay locationOverlay;
	protected GeoPoint point;
	/**
	 * Read by ShopMapRouteAction together with ggPoint to build the directions link.
	 */
	protected String shopName = "";
	protected GeoPoint ggPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		initMapActivity(bMapMan);

		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();

		// loc must be two comma-separated numbers, for example "31.8,117.2" gives lat 31.8 and lng
		// 117.2; this parsing sits outside the try below.
		if (shopData == null && !TextUtils.isEmpty(loc)) {
			Map<String, Object> locPoint = new HashMap<String, Object>();
			locPoint.put("lat", Double.valueOf(loc.split(",")[0]));
			locPoint.put("lng", Double.valueOf(loc.split(",")[1]));
			shopData = new HashMap<String, Object>();
			shopData.put("point", locPoint);
			shopData.put("name", name);
		}
		if (shopData != null) {
			if (shopData.get("point") != null) {
				// Any missing or wrongly typed field skips the rest of the block silently, leaving
				// no marker and no explicit center.
				try {
					Map<String, Object> mapPoint = (Map<String, Object>) shopData
							.get("point");
					shopName = (String) shopData.get("name");
					// Degrees become integer 1E6 units: 31.833816 × 1,000,000 = 31833816.
					point = new GeoPoint(
							(int) (((Number) mapPoint.get("lat")).doubleValue() * 1000000),
							(int) (((Number) mapPoint.get("lng")).doubleValue() * 1000000));
					// Without gg_point, ggPoint stays null and the route action does nothing.
					mapPoint = (Map<String, Object>) shopData.get("gg_point");
					if (mapPoint != null) {
						ggPoint = new GeoPoint(
								(int) (((Number) mapPoint.get("lat")).doubleValue() * 1000000),
								(int) (((Number) mapPoint.get("lng")).doubleValue() * 1000000));
					}
					itemOverlay = new _ItemOverlay(getResources().getDrawable(
							R.drawable.marker_location), point);
					mapView.getOverlays().add(itemOverlay);
					mapController.setCenter(point);
					mapController.setZoom(16);
				} catch (Exception e) {
					// ignore;
				}
			}
		} else {
			// default center, given as latitude and longitude in 1E6 degrees
			point = new GeoPoint(31833816, 117228928);
			mapController.setCenter(point);
			mapController.setZoom(12);
		}

		locationOverlay = new MyLocationOverlay(this, mapView);
		locationOverlay.enableCompass();
		locationOverlay.enableMyLocation();

		final ShopMapActivity activity = this;
		// On the first fix the larger of the two spans (in 1E6 degrees) picks the zoom. i rises
		// from 3 while 3.6e8 / 2^i exceeds the span (and i ≤ 18), then zoom is i-1, capped at 16.
		// Example: span 10000 stops at i=16 (3.6e8/65536 ≈ 5493), so the zoom is 15.
		locationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				GeoPoint geopoint = locationOverlay.getMyLocation();
				// point is null when the shop data could not be parsed, so the zoom is left alone.
				if (geopoint == null || activity.point == null) {
					return;
				}
				int latitudespan = Math.abs(geopoint.getLatitudeE6()
						- activity.point.getLatitudeE6());
				int longitudespan = Math.abs(geopoint.getLongitudeE6()
						- activity.point.getLongitudeE6());
				int i = 3;
				while (3600 * 1e5 / Math.pow(2, i) > (latitudespan > longitudespan ? latitudespan
						: longitudespan) && i <= 18) {
					i++;
				}
				mapController.setZoom(Math.min(i - 1, 16));
			}
		});
		mapView.getOverlays().add(locationOverlay);

		// 定制actionbar
		// 利用framelayout实现overlay
		final ViewGroup contentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
		final ViewGroup mapContainer = (ViewGroup) contentView.getChildAt(0);
		actionBar = (ActionBar) getLayoutInflater().inflate(
				R.layout.lsactionbar, mapContainer, false);
		actionBar.setHomeAction(new ShopMapBackAction(this));
		actionBar.a(new ShopMapRouteAction(this));
		contentView.addView(actionBar);
		// 重设布局
		FrameLayout.LayoutParams mapParams = (FrameLayout.LayoutParams) mapContainer
				.getLayoutParams();
		FrameLayout.LayoutParams headerParams = (FrameLayout.LayoutParams) actionBar
				.getLayoutParams();
		// The top margin equal to the bar height, together with bottom gravity, keeps the bar from
		// covering the map.
		mapParams.topMargin = headerParams.height;
		mapParams.gravity = Gravity.BOTTOM;
		mapContainer.setLayoutParams(mapParams);

		setTitle("查看地图");
	}

	/**
	 * Both setTitle overrides copy the title into the custom bar, so they must not run before
	 * actionBar is inflated in onCreate.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		actionBar.setTitle(title);
	}

	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		actionBar.setTitle(titleId);
	}

	/**
	 * A single-marker overlay: size() is always 1 and createItem returns the same item.
	 */
	class _ItemOverlay extends ItemizedOverlay<OverlayItem> {
		private OverlayItem overlayItem;

		public _ItemOverlay(Drawable drawable, GeoPoint point) {
			// boundCenterBottom anchors the marker's bottom center on the point.
			super(ItemizedOverlay.boundCenterBottom(drawable));

			overlayItem = new OverlayItem(point, "", "");
			// populate() reads the items through size() and createItem(), so overlayItem must be
			// set before it.
			populate();
		}

		@Override
		protected OverlayItem createItem(int index) {
			return overlayItem;
		}

		@Override
		public int size() {
			return 1;
		}

	}

	@Override
	protected void onDestroy() {
		if (bMapMan != null) {
			bMapMan = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The compass and location updates stop while paused and restart in onResume;
		// locationOverlay is created in onCreate, so it exists here.
		locationOverlay.disableCompass();
		locationOverlay.disableMyLocation();
		if (bMapMan != null) {
			bMapMan.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (bMapMan != null) {
			bMapMan.start();
		}
		locationOverlay.enableCompass();
		locationOverlay.enableMyLocation();
		super.onResume();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
