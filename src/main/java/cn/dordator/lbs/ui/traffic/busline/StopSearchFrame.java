/*
 * Lists bus stops near the user's position and opens a stop's page when one is tapped. The
 * position comes first from the last location saved in config and later from location broadcasts.
 * Whenever a position is known, loadNearbyStations queries the engine on a background thread,
 * stores the list in nearbyStations, and has onRunFillNearbyStops rebuild the rows. The location
 * and nearbyStations fields are shared between the receiver, the background query and the row
 * builder.
 */
package cn.dordator.lbs.ui.traffic.busline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackBroadCast;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.common.GeoUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.widget.GJTabFrame;

import com.androidquery.AQuery;
import com.baidu.bus.offline.entity.NearByStation;
import com.baidu.bus.offline.entity.RStation;
import com.baidu.mapapi.GeoPoint;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class StopSearchFrame extends GJTabFrame {
	
	private static JoinPoint.StaticPart clickJoinPoint = null;
	private static JoinPoint.StaticPart stopClickJoinPoint = null;

	/**
	 * Latitude and longitude in microdegrees. It stays null until the saved config values or a
	 * geo_info broadcast supply it, and no search runs while it is null.
	 */
	GeoPoint location;
	/**
	 * Replaced on every search; at most ten entries are shown.
	 */
	List<NearByStation> nearbyStations;
	
	static {
		initJoinPoints();
	}
	
	/**
	 * 初始化事件跟踪所用的JoinPoint
	 */
	private static void initJoinPoints() {
    	Factory factory = new Factory("StopSearchFrame.java", StopSearchFrame.class);
    	  
    	clickJoinPoint = factory.makeSJP(
                "method-execution", factory.makeMethodSig(
                        "1", "onHandleStopFilterClicked",
                        "cn.dordator.lbs.ui.traffic.busline.StopSearchFrame",
                        "", "", "", "void"), 63 );
    	stopClickJoinPoint = factory.makeSJP(
                "method-execution", factory.makeMethodSig(
                        "1", "onHandleStopClicked",
                        "cn.dordator.lbs.ui.traffic.busline.StopSearchFrame",
                        "android.view.View", "v", "", "void"), 137 );
	}

	public StopSearchFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StopSearchFrame(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_frame_busline_stop;
	}
	
	/**
	 * One receiver serves both registrations: LOCATION_SUCCESS for location_success and
	 * LOCATION_CITY_CHANGED for location_city_changed.
	 */
	BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		private JoinPoint.StaticPart receiveJoinPoint;
		
		// 匿名类不能声明静态成员，故在初始化时创建JoinPoint
		{
			Factory factory = new Factory("StopSearchFrame.java", getClass());
			receiveJoinPoint = factory.makeSJP(
	                "method-execution", factory.makeMethodSig(
	                        "1", "onReceive", "cn.dordator.lbs.ui.traffic.busline.StopSearchFrame$1",
	                        "android.content.Context:android.content.Intent", "context:intent", "", "void"), 151 );
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			JoinPoint point = Factory.makeJP(receiveJoinPoint, this, this, context, intent);
			TrackBroadCast.aspectOf().traceReceive(receiveJoinPoint, point);
			
			if (intent != null) {
				Uri uri = intent.getData();
				
				if (uri != null) {
					switch (Q.parseAction(uri)) {
					case Cast.LOCATION_SUCCESS: {
						// Only opt=geo_info updates the position; the lat and lng extras are read
						// as ints in microdegrees, so 39900000 means 39.9 degrees.
						String operate = uri.getQueryParameter("opt");
						Bundle extras = intent.getExtras();
						
						if ("geo_info".equals(operate)) {
							location = new GeoPoint(extras.getInt("lat"), extras.getInt("lng"));
							loadNearbyStations();
						}
					}
						break;
					case Cast.LOCATION_CITY_CHANGED:
						// A city change reruns the search at the current location, which is not
						// updated here; loadNearbyStations does nothing while location is null.
						activity.runOnBackThread(new Runnable() {
							@Override
							public void run() {
								loadNearbyStations();
							}
						});
						break;
					}
				}
			}
		}
	};
	
	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		
		query.find(R.id.btn_stop).clicked(this, "onHandleStopFilterClicked");
		
		String lat = AppContext.getConfigValue("app.data.last_location_lat");
		String lng = AppContext.getConfigValue("app.data.last_location_lng");
		
		// Both saved values must be present; Integer.parseInt throws NumberFormatException if
		// either one is not a plain integer.
		if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
			location = new GeoPoint(Integer.parseInt(lat), Integer.parseInt(lng));
		}
		
		Q.registerReceiver(getContext(), Cast.LOCATION_SUCCESS, "location_success", locationReceiver);
		Q.registerReceiver(getContext(), Cast.LOCATION_CITY_CHANGED, "location_city_changed", locationReceiver);
		
		// This first search runs only if the saved location was present; otherwise the list waits
		// for a location broadcast.
		loadNearbyStations();
	}
	
	public void onHandleStopFilterClicked() {
		JoinPoint point = Factory.makeJP(clickJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(clickJoinPoint, point);
		
		Intent intent = new Intent();
		intent.setComponent(Q.componentName(".ui.traffic.BuslineStopFilterActivity"));
		
		activity.startActivity(intent);
	}
	
	private void loadNearbyStations() {
		if (location != null) {
			activity.runOnBackThread(new Runnable() {
				@Override
				public void run() {
					// Converts microdegrees to degrees, so 116400000 becomes 116.4, with longitude
					// first. The converted pair and the radius 1000.0 go to queryRoundStation.
					double[] proj = GeoUtils.toDatabaseCoord(new double[] { location.getLongitudeE6() * 1e-6, location.getLatitudeE6() * 1e-6 });
					nearbyStations = AppContext.queryEngine.queryRoundStation(proj[0], proj[1], 1000.0);
					
					// The fill method is named by a string, so renaming onRunFillNearbyStops means
					// updating this call; that method reads nearbyStations instead of receiving
					// the list.
					Q.invokeLater(activity, StopSearchFrame.this, "onRunFillNearbyStops");
				}
			});
		}
	}
	
	public void onRunFillNearbyStops() {
		LinearLayout layout = Q.cast(query.find(R.id.layout2).getView());
		// Copied to a local so that a later background search replacing the field cannot swap the
		// list partway through this method.
		List<NearByStation> stations = nearbyStations;
		
		if (stations == null || stations.size() <= 0) {
			Q.query(layout).gone();
		} else {
			Q.query(layout).visible();
			
			// The first child is a fixed row that is kept; with four children, for example, the
			// three old station rows are removed before new ones are added.
			if (layout.getChildCount() > 1) {
				// 保留第一条
				layout.removeViews(1, layout.getChildCount() - 1);
			}
			
			// 最多只显示十个站点
			if (stations.size() > 10) {
				stations = stations.subList(0, 10);
			}
			
			View child = null;
			
			// The list is non-empty here, so child ends up as the last row added, and only that
			// row gets the closing background.
			for (NearByStation station : stations) {
				child = createStationView(layout, station);
			}
			child.setBackgroundResource(R.drawable.sic_preference_last);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Q.unregisterReceiver(activity, locationReceiver);
		
		super.onDetachedFromWindow();
	}
	
    private View createStationView(ViewGroup parent, NearByStation station) {
    	// Inflated with attachToRoot false and then added by hand, so the row takes the parent's
    	// layout params and is appended at the end.
    	View child = activity.getLayoutInflater().inflate(R.layout.item_double_line, parent, false);
		parent.addView(child);
	    
	    AQuery query = Q.query(child);
	    child.setClickable(true);
	    // The RStation is stored as the tag so that onHandleStopClicked can recover it from the
	    // tapped view.
	    child.setTag(station.getStation());
	    child.setBackgroundResource(R.drawable.sic_preference);
	    query.clicked(this, "onHandleStopClicked");
		
		query.find(android.R.id.text1).text(station.getStation().getName());
		query.find(android.R.id.text2).text(station.getStation().getDesc());
		
		if (location != null) {
			// convertCoordinates yields longitude then latitude in degrees. These are scaled back
			// to microdegrees and truncated (39.91 becomes 39910000) to build the GeoPoint for the
			// distance.
			double[] proj = GeoUtils.convertCoordinates(new double[] { station.getStation().getGeoX(), station.getStation().getGeoY() });
			// 站点和当前位置之间的距离
			query.find(R.id.text3).text("距离: "
					+ GeoUtils.formatDistance(GeoUtils.distance(location, new GeoPoint((int) (proj[1] * 1e6), (int) (proj[0] * 1e6))))).visible();
		}
		
		return child;
    }
    
    public void onHandleStopClicked(View view) {
    	JoinPoint point = Factory.makeJP(stopClickJoinPoint, this, this, view);
		TrackUIEvent.aspectOf().traceHandle(stopClickJoinPoint, point);
		
    	RStation station = Q.cast(view.getTag());
    	
    	// A view whose tag is not an RStation is ignored. Otherwise the stop page opens with the
    	// station id in the query and the station serialized under data.
    	if (station != null) {
    		Bundle bundle = new Bundle();
			bundle.putSerializable("data", station);
			
			Q.openPage(activity, "traffic_busline_stop", "id=" + station.getId(), bundle);
    	}
    }

}
