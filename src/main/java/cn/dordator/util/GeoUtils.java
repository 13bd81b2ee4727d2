/*
 * Holds location state in static fields. A LocationListener feeds each fix to handleLocation,
 * which stores the chosen fix as JSON in lastLocation and in the "location" setting, then notifies
 * the registered GeoCallbacks. isRequesting marks an active request, and stopLocating unregisters
 * the listener and clears the callbacks. Helpers convert a Location to and from a JsonObject keyed
 * provider, lat, lng, accuracy and timestamp, Base64-encode it, and measure great-circle distance
 * in metres.
 */
package cn.dordator.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Base64;

import app.json.Json;
import app.json.JsonObject;

import cn.dordator.lbs.AppContext;
import cn.dordator.Configuration;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class GeoUtils {
	private static String lastLocation;
	private static Set<GeoCallback> callbacks = new HashSet<GeoCallback>();
	private static boolean isRequesting = false;
	private static LocationListener locationListener = new LocationListener() {
		public final void onStatusChanged(String provider, int status,
				Bundle extras) {
		}

		public final void onProviderEnabled(String provider) {
		}

		public final void onProviderDisabled(String provider) {
		}

		public final void onLocationChanged(Location location) {
			handleLocation(location);
		}
	};

	private static synchronized void handleLocation(Location location) {
		if (location == null) {
			return;
		}
		JsonObject map = toMap(location);
		// A "gsm" fix is stored only while no request is active and the stored fix is missing or
		// also from "gsm", so it never replaces a fix from another provider. Fixes from any other
		// provider are always stored.
		if ("gsm".equals(location.getProvider())) {
			if (!isRequesting) {
				JsonObject lastMap = null;
				if (lastLocation != null) {
					lastMap = (JsonObject) Json.parse(lastLocation);
				}
				if (lastMap == null
						|| "gsm".equals(lastMap.get("provider"))) {
					lastLocation = map.toJsonString();
					Configuration.saveSetting("location", lastLocation);
				}
			}
		} else {
			lastLocation = map.toJsonString();
			Configuration.saveSetting("location", lastLocation);
		}
		if (callbacks.size() > 0) {
			for (GeoCallback callback : callbacks) {
				callback.onLocationReady();
			}
		}
		// With no active request the callbacks fire once and are then dropped; during a request
		// they stay registered for later fixes.
		if (!isRequesting) {
			callbacks.clear();
		}
	}

	public static void stopLocating() {
		if (isRequesting) {
			LocationManager locationManager = (LocationManager) AppContext.instance
					.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(locationListener);
			isRequesting = false;
			callbacks.clear();
		}
	}

	public static JsonObject toMap(Location location) {
		JsonObject map = null;
		if (location == null) {
			return null;
		}
		map = new JsonObject();
		map.put("provider", location.getProvider());
		map.put("lat", location.getLatitude());
		map.put("lng", location.getLongitude());
		map.put("accuracy", location.getAccuracy());
		map.put("timestamp", location.getTime());
		return map;
	}

	public static Location toLocation(JsonObject map) {
		Location location = null;
		if (map == null) {
			return null;
		}
		location = new Location((String) map.get("provider"));
		location.setAccuracy(((Number) map.get("accuracy")).floatValue());
		location.setLatitude(((Number) map.get("lat")).doubleValue());
		location.setLongitude(((Number) map.get("lng")).doubleValue());
		location.setTime(((Number) map.get("timestamp")).longValue());
		return location;
	}

	public static String encodeLocation(JsonObject map) {
		try {
			// Any failure, including a null map, returns null instead of throwing.
			return Base64.encodeToString(map.toJsonString().getBytes("utf-8"), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	public static long distance(Location location1, Location location2) {
		double earthRadius = 6371009;
		double lat1 = location1.getLatitude();
		double lon1 = location1.getLongitude();
		double lat2 = location2.getLatitude();
		double lon2 = location2.getLongitude();
		// Haversine formula with an Earth radius of 6371009 m, rounded to whole metres; points one
		// degree of latitude apart give about 111195 m. Math.min keeps rounding from pushing the
		// asin argument above 1.
		double distanceLat = (lat2 - lat1) / 2;
		double distanceLon = (lon2 - lon1) / 2;
		double a = Math.sin(toRadians(distanceLat))
				* Math.sin(toRadians(distanceLat))
				+ Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2))
				* Math.sin(toRadians(distanceLon))
				* Math.sin(toRadians(distanceLon));
		return Math.round(earthRadius * 2
				* Math.asin(Math.min(1, Math.sqrt(a))));
	}

	private static double toRadians(double degrees) {
		return degrees * Math.PI / 180;
	}

	public static abstract class GeoCallback {
		private int hash;

		public abstract void onLocationReady();

		public GeoCallback() {
			// The hash is the creation time in milliseconds, cast to int. equals is still
			// identity, so two callbacks made in the same millisecond both stay in the set.
			hash = (int) new Date().getTime();
		}

		@Override
		public int hashCode() {
			return hash;
		}
	}
}
