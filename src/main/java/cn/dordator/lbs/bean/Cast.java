/*
 * Integer event codes. The location results are 1 to 3, and -1 means no match. The other groups
 * use hex values: 0x201 for configuration, 0x101 to 0x103 for login and logout, and 0x301 for
 * bus-line route parameters.
 */
package cn.dordator.lbs.bean;

public class Cast {

	public static final int NO_MATCH = -1;
	public static final int LOCATION_TIMEOUT = 1;
	public static final int LOCATION_SUCCESS = 2;
	public static final int LOCATION_CITY_CHANGED = 3;
	public static final int CONF_CHANGED = 0x201;
	public static final int LOGIN_SUCCESS = 0x101;
	public static final int LOGIN_CANCEL = 0x102;
	public static final int LOGOUT_SUCCESS = 0x103;
	public static final int BUSLINE_ROUTE_PARAMS = 0x301;

}
