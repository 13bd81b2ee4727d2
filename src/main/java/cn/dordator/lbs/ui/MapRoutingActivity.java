/*
 * Shows a route between two map points and lets the user plan it again with another travel mode.
 * onCreate reads the start point, end point and mode from the intent extras, then centers and
 * zooms the map on the two points. It then hands a search for the chosen mode to Q.execute. Each
 * result arrives in searchListener, which replaces every overlay on mapView with the first route,
 * or for transit the plan matching transitLineUid, and animates to the start. The action bar
 * handler reuses the same search and listener for a mode picked from a dialog, so it needs search
 * to have been assigned by the onCreate task first.
 */
package cn.dordator.lbs.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.MKGenericSearchListener;
import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.service.LocationStorage;
import cn.dordator.lbs.ui.base.aj.BaseMapActivity;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRoutePlan;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mapapi.TransitOverlay;

import greendroid.widget.ActionBarItem;

public class MapRoutingActivity extends BaseMapActivity {

	MapView mapView;
	MapController mapController;
 	/**
 	 * Taken from LocationStorage when the activity object is built, before onCreate;
 	 * initMapActivity and every search init use this one manager.
 	 */
 	BMapManager mapManager = LocationStorage.getInstance().getMapManager();
 	MKSearch search = null;
 	/**
 	 * Both stay null unless the intent carries a positive latitude and a positive longitude for
 	 * that end; the zoom step and the action bar handler test for null.
 	 */
 	MKPlanNode startNode;
 	MKPlanNode endNode;
 	/**
 	 * Holds the intent extra "method": "walking", "driving" or "transit". Any other value,
 	 * including null, starts no search.
 	 */
 	String routeMode;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
    	
    	Intent intent = this.getIntent();
    	
    	// Coordinates are E6 integers and 0 is the default for a missing extra, so only strictly
    	// positive values build a node; e.g. start_lat 39915000 with start_lng 0 leaves startNode
    	// null.
    	int slat = intent.getIntExtra("start_lat", 0);
    	if (slat > 0) {
    		int slng = intent.getIntExtra("start_lng",0);
    		if(slng > 0){
    	    	startNode = new MKPlanNode();
    	    	startNode.name = "起点";
    	    	startNode.pt = new GeoPoint(slat, slng);   
    		}
    	}
    	
    	int elat = intent.getIntExtra("end_lat", 0);
    	if (elat > 0) {
    		int elng = intent.getIntExtra("end_lng",0);
    		if(elng > 0){
    	    	endNode = new MKPlanNode();
    	    	endNode.name = "终点";
    	    	endNode.pt = new GeoPoint(elat, elng);   
    		}
    	}
    	
		routeMode = intent.getStringExtra("method");		
		
		
       // The intent is read before super.onCreate, so the nodes and the mode are already set when
       // the map is built below.
       super.onCreate(savedInstanceState); 
       this.inflateContent(R.layout.activity_map);
       
       super.initMapActivity(mapManager);
       mapView = (MapView)findViewById(R.id.bmaps);
       mapView.setBuiltInZoomControls(true);
       mapController = mapView.getController();
       
       
       // 根据起点与终点的跨度计算缩放级别
       if (startNode != null && endNode != null) {
       int latSpanE6 =  Math.abs(startNode.pt.getLatitudeE6() - endNode.pt.getLatitudeE6());
       int lngSpanE6 =  Math.abs(startNode.pt.getLongitudeE6() - endNode.pt.getLongitudeE6());
       int spanE6 = Math.max(latSpanE6, lngSpanE6);
       // The level starts at 3 and rises while 360 degrees halved once per level still exceeds the
       // span; e.g. spanE6 100000 stops at 12, because 360e6/2^12 ≈ 87891 is no longer greater.
       // The guard lets level reach 19 at most and setZoom caps it at 16, which also covers
       // identical points with a span of 0.
       int level = 3;
       while (360.0 * 1e6 / Math.pow(2,level)  > spanE6 && level <= 18) {
    	   level ++;
       }
       // The center is the integer average of the two E6 coordinates, so integer division
       // truncates any half unit.
       mapController.setCenter(new GeoPoint((startNode.pt.getLatitudeE6() + endNode.pt.getLatitudeE6()) / 2, 
    		   (startNode.pt.getLongitudeE6() + endNode.pt.getLongitudeE6()) / 2));
       mapController.setZoom(Math.min(level, 16));
       }
       

		
       Q.execute(new Runnable() {
		
			@Override
			public void run() {
		       // search is created inside this task, so the action bar handler can only use it
		       // after this has run.
		       search= new MKSearch();
		 		search.init(mapManager, searchListener);		
		 		
		 		// Both ends of every search use this same configured city.
		 		String city = AppContext.getConfigValue("app.data.city");
				if("walking".equals(routeMode)){
					setTitle("步行路线");
					search.walkingSearch(city, startNode, city, endNode);
				}else if("driving".equals(routeMode)){
					setTitle("驾驶路线");
					search.setTransitPolicy(0);
					search.drivingSearch(city, startNode, city, endNode);
					
				}else if("transit".equals(routeMode)){
					// Only transit mode records the "uid" extra; the transit callback uses it to
					// pick a plan.
					transitLineUid = getIntent().getStringExtra("uid");
					setTitle("乘车路线");
					search.setTransitPolicy(6);
					search.transitSearch(city, startNode, endNode); 
				}
				
				
			}
		
       });
    }
    
	/**
	 * All three callbacks follow one pattern: on error 0 with a result, draw the route and move to
	 * the start point; otherwise show a not-found toast.
	 */
	private MKSearchListener searchListener = new MKGenericSearchListener() {

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
			if (error == 0 && res != null) {
				RouteOverlay routeOverlay = new RouteOverlay(
						MapRoutingActivity.this, mapView);
				
				routeOverlay.setData(res.getPlan(0).getRoute(0));
				// Clearing first keeps only the newest route on the map when the user plans again
				// from the dialog.
				mapView.getOverlays().clear();
				mapView.getOverlays().add(routeOverlay);
				mapView.invalidate();

				mapView.getController().animateTo(res.getStart().pt);
			} else {
				Toast.makeText(MapRoutingActivity.this,
						getResources().getString(R.string.msg_sorry_not_found_the_results), Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
			if (error == 0 && res != null) {
				TransitOverlay transitOverlay = new TransitOverlay(
						MapRoutingActivity.this, mapView);
				MKTransitRoutePlan targetPlan = null;
				// 优先显示首条线路与传入 uid 相同的方案
				if(!TextUtils.isEmpty(transitLineUid)){
					// The loop runs one index past the last plan. Reaching i == getNumPlan() means
					// no plan's first line matched, so targetPlan stays null and plan 0 is shown.
					// E.g. with 3 plans and a match at index 1, targetPlan is plan 1.
					for (int i = 0; i <= res.getNumPlan(); i++) {
						if(i ==res.getNumPlan() ){
							targetPlan       = null; 
							break;
						}
						
						MKTransitRoutePlan plan =  res.getPlan(i);
						if(transitLineUid.equals(plan.getLine(0).getUid())){
							targetPlan = plan;
							
							break;
						}
					}
				}
				

				transitOverlay.setData(targetPlan == null ? res.getPlan(0) : targetPlan);
				mapView.getOverlays().clear();
				mapView.getOverlays().add(transitOverlay);
				mapView.invalidate();

				mapView.getController().animateTo(res.getStart().pt);
			} else {
				Toast.makeText(MapRoutingActivity.this,
						getResources().getString(R.string.msg_sorry_not_found_the_results), Toast.LENGTH_SHORT)
						.show();
			}

		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
			if (error == 0 && res != null) {
				RouteOverlay routeOverlay = new RouteOverlay(
						MapRoutingActivity.this, mapView);

				// Walking shows the first route of the first plan, as driving does.
				routeOverlay.setData(res.getPlan(0).getRoute(0));
				mapView.getOverlays().clear();
				mapView.getOverlays().add(routeOverlay);
				mapView.invalidate();

				mapView.getController().animateTo(res.getStart().pt);
			} else {
				Toast.makeText(MapRoutingActivity.this,
						getResources().getString(R.string.msg_sorry_not_found_the_results), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	  @Override
	    protected boolean isRouteDisplayed()
	    {
	        // Tells the map base class that this screen displays a route.
	        return true;
	    }
	    @Override
	    protected void onResume()
	    {
	         
	        super.onResume();
	        // Passes "daemon" and "location_stop" to Q.startService on every resume, including the
	        // first one after onCreate.
	        Q.startService(this, "daemon", "location_stop");
	    }
	    
	   @Override
	    public String getDefaultTitle() {
	    	return "查看地图";
	    }
	   
	   
	   
	    @Override
	    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {		
	    	// Both nodes must exist before the route can be planned again. Each missing node shows
	    	// its own toast, and returning true marks the click as handled.
	    	if(startNode == null){
	    		UIHelper.showShortToast(this, "无法获取当前位置");
	    		return true;
	    	}
	    	
	    	if(endNode == null){
	    		UIHelper.showShortToast(this, "无法获取目的地位置");
	    		return true;
	    	}
	    	UIHelper.createAlertDialogBuilder(this)
	    			.setTitle("请选择出行方式")
	    			.setItems(new String[] {"驾车","公交","步行"}, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, final int which) {
							Q.execute(new Runnable() {
								
								@Override
								public void run() {
									// which is the tapped item index: 0 for driving, 1 for transit
									// and 2 for walking, in the order of the array above. Each
									// case re-inits the same search with searchListener, so
									// results redraw through the callbacks above.
									switch (which) {
									case 0:
										search.init(mapManager, searchListener);
										search.drivingSearch(AppContext.getConfigValue("app.data.city"), 
									              startNode,
									              AppContext.getConfigValue("app.data.city"), 
									              endNode);
										break;
									case 1:
										search.init(mapManager, searchListener);
										search.transitSearch(AppContext.getConfigValue("app.data.city"), 
									              startNode,
									              endNode);
										break;
									case 2:
										search.init(mapManager, searchListener);
										 search.walkingSearch(AppContext.getConfigValue("app.data.city"), 
									              startNode,
									              AppContext.getConfigValue("app.data.city"), 
									              endNode);
										break;
	
									default:
										break;
									}									
								}
							});
							
						}
					})
	    			.show();
	    	return true;
	    }
	    
	    /**
	     * Set only in transit mode in onCreate; otherwise it is null and the transit callback
	     * shows plan 0.
	     */
	    private String transitLineUid;

}
