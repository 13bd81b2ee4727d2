/*
 * Keeps one shared location tracker on top of a map manager. configure switches the GPS and
 * network providers on from a list of words and arms timeout threads. onLocationChanged stores
 * each fix, switches off providers that are not constant, saves the last fix to app config,
 * broadcasts it and, when asked, reverse-geocodes it. The instance comes from getInstance and is
 * dropped by shutdown, and DaemonService drives it through configure, restart and resetProviders.
 * providerFlags mirrors which providers are on, and the timeout threads call onRunGpsTimeout or
 * onRunNetworkTimeout to switch a provider off and broadcast a timeout.
 */
package cn.dordator.lbs.service;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Base64;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.MKGenericSearchListener;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LocationStorage implements LocationListener {

	/**
	 * Bits of providerFlags; with both providers on, the value is 3.
	 */
	public static final int GPS_FLAG     = 1;
	
	public static final int NETWORK_FLAG = 2;
	
	/**
	 * Delay thread from Q.runDelayed that calls onRunGpsTimeout. It is kept so it can be
	 * interrupted before a new one is armed, or on shutdown.
	 */
	Thread gpsTimeout;
	
	Thread networkTimeout;
	
	public static LocationStorage instance = null;
	
	/**
	 * Set by initialize and cleared by either callback of the general listener; ensureStarted
	 * reads it.
	 */
	boolean initializing = false;
	
	/**
	 * When true, a GPS fix does not switch GPS off, and no network timeout is re-armed after a
	 * fix. It is set from gps_constant in configure.
	 */
	boolean gpsConstant  = false;
	
	boolean networkConstant = false;
	
	/**
	 * Number of upcoming fixes still to be reverse-geocoded. geo_info in configure adds 3, and
	 * each fix uses up one.
	 */
	int pendingGeoRequests  = 0;
	
	int providerFlags  = 0;

	Map<Long, String> addressCache = new HashMap<Long, String>();

	/**
	 * The latest fixes, oldest first, at most 20.
	 */
	LinkedList<Location> locations = new LinkedList<Location>();

	/**
	 * Created in initialize, and initialised again with the map manager before each reverse
	 * geocode.
	 */
	MKSearch search;

	/**
	 * Only a result with error 0 is used. It saves the city and address to app config and
	 * broadcasts location_success with opt=geo_info.
	 */
	MKSearchListener searchListener = new MKGenericSearchListener(){
		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {
			
			if(error == 0){
				
				Bundle data = new Bundle();
				data.putInt("lat", res.geoPt.getLatitudeE6());
				data.putInt("lng", res.geoPt.getLongitudeE6());
				// Drops the leading text up to the first 省 or 自治区, so the address starts below
				// that level.
				data.putString("address", res.strAddr.replaceAll("(^.+?省)|(^.+?自治区)", ""));
				data.putString("address_components", StringUtils.toJson(res.addressComponents));
				
				AppContext.setConfigValue("app.data.current_city", res.addressComponents.city);
				AppContext.setConfigValue("app.data.last_location_address", data.getString("address"));
				
				AppContext context = AppContext.instance;
				Q.sendBroadcast(context, "location_success", "opt=geo_info", data);
			}
			
		}
	};

	/**
	 * Built when the instance is created, so AppContext.instance must already exist. shutdown
	 * destroys it, and the next instance builds a new one.
	 */
	BMapManager mapManager = new BMapManager(AppContext.instance);
	

	private LocationStorage(){
		initialize();
	}

	/**
	 * Timers are interrupted first so they cannot fire after the map manager is destroyed. The
	 * next getInstance makes a new instance with a new map manager.
	 */
	public void shutdown(){
		
		if(gpsTimeout != null){
			gpsTimeout.interrupt();
			gpsTimeout = null;
		}
		
		if(networkTimeout != null){
			networkTimeout.interrupt();
			networkTimeout = null;
		}
		
		setGpsEnabled(false);
		setNetworkEnabled(false);
		
		mapManager.getLocationManager().removeUpdates(this);
		mapManager.stop();
		mapManager.destroy();
		
		initializing = false;
		gpsConstant  = false;
		networkConstant = false;
		providerFlags   = 0;
		instance = null;
	}

	public BMapManager getMapManager(){
		return mapManager;
	}

	@Override
	public void onLocationChanged(Location location) {
		
		if(location == null){
			return ;
		}
		
		/*
		 * 记录最后定位时间
		 */
		location.setTime(System.currentTimeMillis());
		// The time was overwritten just above, so stored fixes carry the time they were received,
		// not the provider's time.
		setCurrentLocation(location);
		
		/*
		 * 一旦GPS有读数后，停用GPS
		 */
		if(gpsConstant == false && "gps".equals(location.getProvider())){
			setGpsEnabled(false);
		}

        if(networkConstant == false && "network".equals(location.getProvider())){
            setNetworkEnabled(false);
		}
		
		// Once neither provider is left on, resetProviders runs so both are off and the flags are
		// 0.
		if(providerFlags == 0){
			resetProviders();
		}

		// Converts to E6 integers by multiplying the degrees by one million and truncating: 31.5
		// degrees becomes 31500000.
		GeoPoint center = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		
		final GeoPoint geoPoint = center;
		
		int useGeo = 0;

		// While requests are pending, this fix uses up one of them and a reverse geocode runs in
		// the background. geo_info=1 in the broadcast tells receivers that a geo_info broadcast
		// may follow.
		if(pendingGeoRequests > 0){
			pendingGeoRequests -= 1;
			useGeo = 1;
			Q.runInBackground(new Runnable(){
				@Override
				public void run() {
					search.init(mapManager, searchListener);
					search.reverseGeocode(geoPoint);
				}
			});
		}
		
		Bundle extras = new Bundle();
		extras.putInt("lat", geoPoint.getLatitudeE6());
		extras.putInt("lng", geoPoint.getLongitudeE6());
		extras.putInt("accuracy", (int) location.getAccuracy());
		extras.putLong("time", location.getTime());
		extras.putString("provider", location.getProvider());
		
		// Kept for the screens that read the last fix: E6 numbers, and as the API's location
		// parameter (Base64 of its JSON).
		AppContext.setConfigValue("app.data.last_location_lat", String.valueOf(geoPoint.getLatitudeE6()));
		AppContext.setConfigValue("app.data.last_location_lng", String.valueOf(geoPoint.getLongitudeE6()));
		Map<String, Object> code = new HashMap<String, Object>();
		code.put("lat", geoPoint.getLatitudeE6());
		code.put("lng", geoPoint.getLongitudeE6());
		code.put("accuracy", (int) location.getAccuracy());
		code.put("provider", location.getProvider());
		AppContext.setConfigValue("app.data.last_location_code",
				Base64.encodeToString(StringUtils.toJson(code).getBytes(), Base64.NO_WRAP));
		
		AppContext appctx = AppContext.instance;
		
		Q.sendBroadcast(appctx, "location_success", "opt=locat&geo_info=" + useGeo, extras);
		
		/*
		 * 非常驻模式下，5秒后停止网络定位
		 */
		if(networkConstant == false && gpsConstant == false){
			
			// Re-arms the network timeout so it fires five seconds after the latest fix. The
			// earlier thread is interrupted first, so only one timer is pending.
			if(networkTimeout != null){
				networkTimeout.interrupt();
				networkTimeout = null;
			}
			
			networkTimeout = Q.runDelayed(LocationStorage.this, "onRunNetworkTimeout", 1000 * 5);
		}
		
		
	}

	/**
	 * Provider 0 is switched here and provider 1 in setNetworkEnabled. An exception here is
	 * printed and swallowed, with the flag left unchanged, while setNetworkEnabled lets its
	 * exceptions propagate.
	 */
	private void setGpsEnabled(boolean enabled){
		try {
			if(enabled){
				mapManager.getLocationManager().enableProvider(0);
				providerFlags = providerFlags | GPS_FLAG;
			} else {
				mapManager.getLocationManager().disableProvider(0);
				providerFlags = providerFlags & ~GPS_FLAG;
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void setNetworkEnabled(boolean enabled){
		if(enabled){
			mapManager.getLocationManager().enableProvider(1);
			providerFlags = providerFlags | NETWORK_FLAG;
		} else {
			mapManager.getLocationManager().disableProvider(1);
			providerFlags = providerFlags & ~NETWORK_FLAG;
		}
	}

	/**
	 * Starts the manager just long enough to set up search and location updates, then stops it.
	 * Both providers start off and the flags start at 0, so nothing is tracked until configure
	 * enables a provider and the manager is started.
	 */
	private void initialize(){
		initializing = true;
		mapManager.init("YOUR_BAIDU_MAP_KEY", new MKGeneralListener(){
			
			@Override
			public void onGetNetworkState(int err) {
				initializing = false;
			}
			
			@Override
			public void onGetPermissionState(int err) {
				initializing = false;
			}
			
		});
		mapManager.start();
		search = new MKSearch();
		mapManager.getLocationManager().getLocationInfo();
		MKLocationManager locationManager = mapManager.getLocationManager();
		
		setGpsEnabled(false);
		setNetworkEnabled(false);

		locationManager.setLocationCoordinateType(2);
		locationManager.setNotifyInternal(30, 10);
		// removeUpdates runs before requestLocationUpdates, so a repeated call starts from this
		// listener not being registered.
		locationManager.removeUpdates(this);
		locationManager.requestLocationUpdates(this);
		mapManager.stop();

		providerFlags = 0;
	}

	/**
	 * Used for location_update. It interrupts the timers, applies the new params through
	 * configure, and registers the listener again around a stop and start of the manager. Any
	 * exception is printed and the remaining steps are skipped.
	 */
	public void restart(String[] params){

		try {
            if(gpsTimeout != null){
                gpsTimeout.interrupt();
                gpsTimeout = null;
            }

            if(networkTimeout != null){
                networkTimeout.interrupt();
                networkTimeout = null;
            }

            configure(params);

            mapManager.getLocationManager().removeUpdates(this);
            mapManager.stop();
            mapManager.getLocationManager().requestLocationUpdates(this);
            mapManager.start();
		} catch (Exception ex){
            ex.printStackTrace();
		}
	}

	/**
	 * Reads a flat list of words, some followed by a value: gps, network, gps_constant,
	 * network_constant, geo_info, type N, interval I,D and timeout G,N. Only the first occurrence
	 * of a key is read. For example, {"gps","timeout","20,5"} turns GPS on, arms a 20-second GPS
	 * timeout and a 5-second network timeout, and keeps interval 30,10.
	 */
	public void configure(String[] params){
		
		/*
		 * 关闭定位器
		 */
		setGpsEnabled(false);
		setNetworkEnabled(false);

        providerFlags = 0;

		// providerFlags was cleared just above, so the GPS test is false here, and null or empty
		// params become {"network"}.
		if(params == null || params.length <= 0){
			if((providerFlags & GPS_FLAG) > 0){
				params = new String[]{"gps", "network"};
			} else {
				params = new String[]{"network"};
			}
		}
		
		List<String> paramAry = Arrays.asList(params);
		String tmp = null;

		if(paramAry.contains("gps_constant")){
			gpsConstant = true;
		} else {
			gpsConstant = false;
		}

        if(paramAry.contains("network_constant")){
            networkConstant = true;
        } else {
            networkConstant = false;
        }

        if(paramAry.contains("geo_info")){
        	// geo_info adds to the pending count rather than replacing it, so two calls leave 6.
        	pendingGeoRequests += 3;
        }

		if(paramAry.contains("gps") || paramAry.contains("gps_constant")){
			setGpsEnabled(true);
		}

        if(paramAry.contains("network") || paramAry.contains("network_constant")){
            setNetworkEnabled(true);
        }

		int type = 2;
		// The coordinate type changes only when type appears; with no value after it, the type is
		// set to 2.
		if(paramAry.contains("type")){
			int idx = paramAry.indexOf("type");
			if(idx + 1 < paramAry.size()){
				type = Integer.parseInt(paramAry.get(idx + 1));
			}
			mapManager.getLocationManager().setLocationCoordinateType(type);
		}
		
		int interval = 30, minDistance = 10;
		// A value without a comma throws on indexing, and a non-number throws from parseInt.
		// Either way, the settings after this point are not applied.
		if(paramAry.contains("interval")){
			int idx = paramAry.indexOf("interval");
			if(idx + 1 < paramAry.size()){
				tmp = paramAry.get(idx + 1);
			} else {
				tmp = "30,10";
			}
			String[] mapping = tmp.split(",");
			interval = Integer.parseInt(mapping[0]);
			minDistance = Integer.parseInt(mapping[1]);
		}
		mapManager.getLocationManager().setNotifyInternal(interval, minDistance);
		
		/*
		 *  定时时间设置
		 */
		int gpsTimeoutTime = 15, networkTimeoutTime = 0;
		// By default, GPS gives up after 15 seconds and the network has no timeout; a value of 0
		// turns that timer off. For example, timeout 0,10 arms only a 10-second network timeout.
		if(paramAry.contains("timeout")){
			int idx = paramAry.indexOf("timeout");
			if(idx + 1 < paramAry.size()){
				tmp = paramAry.get(idx + 1);
			} else {
				tmp = "15,0";
			}
			String[] mapping = tmp.split(",");
			gpsTimeoutTime      = Integer.parseInt(mapping[0]);
			networkTimeoutTime  = Integer.parseInt(mapping[1]);
		}
		
		// Old timers are interrupted before new ones are armed, so each provider has at most one
		// pending.
		if(gpsTimeout != null){
			gpsTimeout.interrupt();
			gpsTimeout = null;
		}
		
		if(networkTimeout != null){
			networkTimeout.interrupt();
			networkTimeout = null;
		}
		
		if(gpsTimeoutTime > 0){
			gpsTimeout = Q.runDelayed(this, "onRunGpsTimeout", gpsTimeoutTime * 1000);
		}

        if(networkTimeoutTime > 0){
            networkTimeout = Q.runDelayed(this, "onRunNetworkTimeout", networkTimeoutTime * 1000);
        }
		
	}

	/**
	 * Returns the live list, not a copy; setCurrentLocation changes it while holding its lock.
	 */
	public LinkedList<Location> getLocations(){
		return locations;
	}

	/**
	 * Adds the fix as the newest one; null asks the network provider for a new fix.
	 */
	public void setCurrentLocation(Location location){
		if(location == null){
			configure(null);
			mapManager.start();
			return;
		}
		// Adding and trimming happen under the list's lock. poll removes the head, so a 21st fix
		// pushes out the oldest one.
		synchronized (locations) {
			locations.add(location);
			while(locations.size() > 20){
				locations.poll();
			}
		}
	}

	/**
	 * Switches both providers off, but leaves the timers and the listener registration in place.
	 */
	public void resetProviders(){
		setGpsEnabled(false);
		setNetworkEnabled(false);

		providerFlags = 0;
	}

	/**
	 * Creates the instance on the first call; after shutdown, the next call builds a fresh
	 * tracker.
	 */
	public static LocationStorage getInstance(){
		if(instance == null){
			instance = new LocationStorage();
		}
		return instance;
	}
	
	/**
	 * Runs initialize again whenever the flag is false, which is also the case once either
	 * listener callback has fired.
	 */
	public static void ensureStarted(){
		if(getInstance().initializing == false){
			getInstance().initialize();
		}
	}
	
	/**
	 * Called by the delay thread armed in configure. The field is cleared first, so a later
	 * configure or shutdown does not interrupt a thread that has already finished. It stops the
	 * whole manager, not just GPS.
	 */
	public void onRunGpsTimeout(){
		gpsTimeout = null;
		setGpsEnabled(false);
		mapManager.stop();
		AppContext appctx = AppContext.instance;
		Q.sendBroadcast(appctx, "location_timeout", "provider=gps");
	}
	
	public void onRunNetworkTimeout(){
		networkTimeout = null;
		setNetworkEnabled(false);
		mapManager.stop();
		AppContext appctx = AppContext.instance;
		Q.sendBroadcast(appctx, "location_timeout", "provider=network");
	}
	
	/**
	 * Sends a location_update command to DaemonService, which passes the features to restart as
	 * its params.
	 */
	public static void requestUpdate(Context context, String... featrues){
		Bundle data = new Bundle();
		data.putStringArray("params", featrues);
		Q.startService(context, "daemon", "location_update", "", data);
	}

}
