package com.baidu.bus.offline.entity;

import java.io.Serializable;

/**
 * 周边站点，带距离
 *
 */
public class NearByStation implements Serializable {
	/**
	 * Pairs a station with a distance that the caller supplies. It is independent of RStation's
	 * own cached distance.
	 */
	private RStation mStation;
	private int mDistance;
	
	/**
	 * @param station
	 * @param distance
	 */
	public NearByStation(RStation station, int distance) {
		super();
		this.mStation = station;
		this.mDistance = distance;
	}
	
	/**
	 * @return the mDistance
	 */
	public int getDistance() {
		return mDistance;
	}
	/**
	 * @return the mStation
	 */
	public RStation getStation() {
		return mStation;
	}
	/**
	 * @param distance the mDistance to set
	 */
	public void setDistance(int distance) {
		this.mDistance = distance;
	}
	/**
	 * @param station the mStation to set
	 */
	public void setStation(RStation station) {
		this.mStation = station;
	}
	
}
