package cn.dordator.lbs.common;

import android.location.Location;

import com.baidu.mapapi.GeoPoint;

/**
 * 坐标与距离。离线公交数据的坐标是墨卡托平面坐标（米），地图用经纬度（度）。
 */
public class GeoUtils {
	private static final double HALF_EARTH = 20037508.342789244;

	/**
	 * Mercator {x, y} in metres to {longitude, latitude} in degrees.
	 */
	public static double[] convertCoordinates(double[] mercator) {
		double lng = mercator[0] / HALF_EARTH * 180;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(mercator[1] / HALF_EARTH * Math.PI)) - Math.PI / 2);
		return new double[] { lng, lat };
	}

	/**
	 * {longitude, latitude} in degrees to Mercator {x, y} in metres.
	 */
	public static double[] toDatabaseCoord(double[] lngLat) {
		double x = lngLat[0] / 180 * HALF_EARTH;
		double y = Math.log(Math.tan((90 + lngLat[1]) * Math.PI / 360)) / Math.PI * HALF_EARTH;
		return new double[] { x, y };
	}

	/**
	 * "x,y" in Mercator metres, as the online route service gives a step's ends, to a map point.
	 */
	public static GeoPoint parseGeoPoint(String mercator) {
		String[] xy = mercator.split(",");
		double[] lngLat = convertCoordinates(new double[] { Double.parseDouble(xy[0]), Double.parseDouble(xy[1]) });
		return new GeoPoint((int) (lngLat[1] * 1e6), (int) (lngLat[0] * 1e6));
	}

	/**
	 * Metres between two locations.
	 */
	public static long distance(Location from, Location to) {
		return (long) from.distanceTo(to);
	}

	public static long distance(GeoPoint from, GeoPoint to) {
		float[] results = new float[1];
		Location.distanceBetween(from.getLatitudeE6() / 1e6, from.getLongitudeE6() / 1e6, to.getLatitudeE6() / 1e6,
				to.getLongitudeE6() / 1e6, results);
		return (long) results[0];
	}

	/**
	 * e.g. 850 gives "850米", 1234 gives "1.2公里".
	 */
	public static String formatDistance(long metres) {
		if (metres < 1000) {
			return metres + "米";
		}
		return String.format("%.1f公里", metres / 1000.0);
	}
}
