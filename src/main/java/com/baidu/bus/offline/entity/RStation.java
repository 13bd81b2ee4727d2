/*
 * Holds one bus stop's id, names, descriptions, coordinates and type, and computes its distance to
 * the last saved device location. getDistance reads the saved latitude and longitude from app
 * config, converts the stop's coordinates through GeoUtils and measures between the two points,
 * and getDisplayDistance formats that value. The cached getters keep the first result they compute
 * until clearCachedDistance resets them. Callers must therefore clear the cache after the saved
 * location changes.
 */
package com.baidu.bus.offline.entity;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.common.GeoUtils;

import com.baidu.bus.offline.entity.enums.StationType;
import com.baidu.mapapi.GeoPoint;

import java.io.Serializable;

/**
 * 公交站结构
 *
 */
public class RStation implements Serializable {
	/*
	 * 站点名称
	 */
	private String mName;
	/*
	 * 统计出的站点类型，参见 {@link com.baidu.bus.offline.entity.enums.StationType}	
	 */
	private StationType mStationType;
	/*
	 * 站点的全称
	 */
	private String mFullname;	
	/*
	 * 站点id
	 */
	private int mId;	
	/*
	 * 站点经度
	 */
	private double mGeoX;	
	/*
	 * 站点纬度
	 */
	private double mGeoY;	
    /*
	 * 站点描述
	 */
	private String mDesc;
    /*
	 * 公交线描述
	 */
	private String mDesc2;
	
	/**
	 * 缓存的距离，小于0表示未缓存
	 */
	private long mCachedDistance = -1;
	/**
	 * 缓存的格式化距离
	 */
	private String mCachedDisplayDistance;
	/**
	 * 构造函数
	 */
	public RStation(int id, String name, String desc, double geox, double geoy, String fullname) {
		this.mId = id;
		this.mName = name;
		this.mDesc = desc;
		this.mGeoX = geox;
		this.mGeoY = geoy;
		this.mFullname = fullname;
		// A station built without a type defaults to NORMAL; this constructor and the next one
		// leave mDesc2 null.
		this.mStationType = StationType.NORMAL;
	}
	
	/**
	 * 构造函数
	 */
	public RStation(int id, String name, String desc, double geox, double geoy, String fullname,
			int stationType) {
		this.mId = id;
		this.mName = name;
		this.mDesc = desc;
		this.mGeoX = geox;
		this.mGeoY = geoy;
		this.mFullname = fullname;
		// The int code is turned into a StationType through StationType.getStationType.
		this.mStationType = StationType.getStationType(stationType);
	}
	/**
	 * 带公交线描述的构造函数
	 */
	public RStation(int id, String name, String desc, String desc2, double geox, double geoy, String fullname,
			int stationType) {
		this.mId = id;
		this.mName = name;
		this.mDesc = desc;
		// Only this constructor sets mDesc2.
		this.mDesc2 = desc2;
		this.mGeoX = geox;
		this.mGeoY = geoy;
		this.mFullname = fullname;
		this.mStationType = StationType.getStationType(stationType);
	}

	/**
	 * @return the mDesc
	 */
	public String getDesc() {
		return mDesc;
	}

	/**
	 * @return the mDesc2
	 */
	public String getDesc2() {
		return mDesc2;
	}

	/**
	 * @return the mFullname
	 */
	public String getFullname() {
		return mFullname;
	}

	/**
	 * @return the mGeoX
	 */
	public double getGeoX() {
		return mGeoX;
	}

	/**
	 * @return the mGeoY
	 */
	public double getGeoY() {
		return mGeoY;
	}
	
	public int getId() {
		return this.mId;
	}
	/**
	 * @return the mName
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return the mStationType
	 */
	public StationType getStationType() {
		return mStationType;
	}

	/**
	 * @param desc the mDesc to set
	 */
    public void setDesc(String desc) {
		this.mDesc = desc;
	}

	/**
	 * @param desc2 the mDesc2 to set
	 */
    public void setDesc2(String desc2) {
		this.mDesc2 = desc2;
	}

	/**
	 * @param fullname the mFullname to set
	 */
    public void setFullname(String fullname) {
		this.mFullname = fullname;
	}

	/**
	 * @param geox the mGeoX to set
	 */
    public void setGeoX(double geox) {
		this.mGeoX = geox;
	}

	/**
	 * @param geoy the mGeoY to set
	 */
    public void setGeoY(double geoy) {
		this.mGeoY = geoy;
	}

    public void setId(int id) {
		this.mId = id;
	}

	/**
	 * @param name the mName to set
	 */
    public void setName(String name) {
		this.mName = name;
	}

	/**
	 * @param type the mStationType to set
	 */
    public void setStationType(StationType type) {
		this.mStationType = type;
	}


	
	/**
	 * 获取与定位点的距离（单位，米）
	 * 
	 * @return 与定位点的距离（单位，米）
	 */
	public long getDistance() {
		// -1 signals that no saved location exists; the display and cached getters test for it.
		long distance = -1;
		String lastLatString = AppContext.getConfigValue("app.data.last_location_lat");
		String lastLngString = AppContext.getConfigValue("app.data.last_location_lng");
		// Both config values must be present; they are parsed as integers, so a non-numeric value
		// throws NumberFormatException.
		if (lastLatString != null && lastLngString != null) {
			int lastLat = Integer.parseInt(lastLatString);
			int lastLng = Integer.parseInt(lastLngString);
			
			double[] gcJAVA = { mGeoX, mGeoY };
			double[] gcAndroid = GeoUtils.convertCoordinates(gcJAVA);
			
			GeoPoint point1 = new GeoPoint(lastLat, lastLng);
			// The converted pair is read as index 1 for the first GeoPoint argument and index 0
			// for the second, each scaled by 1e6 and truncated to int; a converted {114.3, 30.6}
			// gives GeoPoint(30600000, 114300000), the same integer form as the saved location.
			GeoPoint point2= new GeoPoint((int) (gcAndroid[1] * 1e6), (int) (gcAndroid[0] * 1e6));
			distance = GeoUtils.distance(point1,point2);
		}
		return distance;
	}
	
	/**
	 * 获取与定位点的距离（单位，米）的格式化后的字符串
	 * 
	 * @return 与定位点的距离（单位，米）的格式化后的字符串
	 */
	public String getDisplayDistance() {
		String distanceText = "";
		long distance = getDistance();
		// Only positive distances are formatted, so both -1 and exactly 0 give an empty string.
		if (distance > 0) {
			distanceText = GeoUtils.formatDistance(distance);
		}
		
		return distanceText;
	}

	/**
	 * 【缓存】获取与定位点的距离（单位，米）的格式化后的字符串
	 * 
	 * @return 与定位点的距离（单位，米）的格式化后的字符串
	 */
	public String getCachedDisplayDistance() {
		// An empty string is not null and so is cached too: if no location was saved at the first
		// call, later calls keep returning "" until clearCachedDistance runs.
		if (mCachedDisplayDistance != null) {
			return mCachedDisplayDistance;
		}
		
		mCachedDisplayDistance = getDisplayDistance();
		return mCachedDisplayDistance;
	}
	
	/**
	 * 【缓存】获取与定位点的距离（单位，米）
	 * 
	 * @return 与定位点的距离（单位，米）
	 */
	public long getCachedDistance() {
		// A result of -1 fails the >= 0 test and is never cached, so a missing location is looked
		// up again on every call, while 0 and larger values stay.
		if (mCachedDistance >= 0) {
			return mCachedDistance;
		}
		
		mCachedDistance = getDistance();
		return mCachedDistance;
	}
	
	/**
	 * 清除缓存的距离
	 */	
	public void clearCachedDistance() {
		// Resetting both fields makes the next cached getter recompute from the current saved
		// location.
		mCachedDisplayDistance = null;
		mCachedDistance = -1;
	}
	
	@Override
	public String toString() {
		// Produces "id:name:fullname,type,(geoX,geoY)", with the type written through its own
		// toString.
		StringBuilder strBuilder = new StringBuilder(String.valueOf(getId()));
		strBuilder.append(":").append(getName()).append(":")
			.append(getFullname()).append(",").append(getStationType()).append(",(")
			.append(getGeoX()).append(",").append(getGeoY()).append(")");
		return strBuilder.toString();
	}
}
