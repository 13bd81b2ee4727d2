package com.baidu.bus.offline.entity;

import java.io.Serializable;

/**
 * 包含起始站到到站的处理交通工具
 *
 */
public class Vehicle implements Serializable {
	/**
	 * 距离长(起始站到目的之间的距离)
	 */
	private int mDistance;
	/**
	 * 时间
	 */
	private int mDuration;
	/**
	 * 经过站数
	 */
	private int mStationsNum;
	/**
	 * 线路结构 {@link com.baidu.bus.offline.entity.RLine}
	 */
	private RLine mLine;
	
	/**
	 * 起始站  {@link com.baidu.bus.offline.entity.RStation}
	 */
	private RStation mFromStation;
	
	/**
	 * 结束站   {@link com.baidu.bus.offline.entity.RStation}
	 */
	private RStation mToStation;
	
	/**
	 * 构造函数
	 * @param distance 距离长
	 * @param duration 时间
	 * @param stationsNum 经过站数
	 * @param line 线路结构
	 * @param fromStation 起始站
	 * @param toStation 结束站
	 */
	public Vehicle(int distance, int duration, int stationsNum, 
			RLine line, RStation fromStation, RStation toStation) {
		// Nothing is checked, so a null line or null stations are kept as they are.
		this.mDistance = distance;
		this.mDuration = duration;
		this.mStationsNum = stationsNum;
		this.mLine = line;
		this.mFromStation = fromStation;
		this.mToStation = toStation;
	}

	/**
	 * 获取距离长
	 * 
	 * @return 距离长
	 */
	public int getDistance() {
		// The distance is as passed in. It is not computed from the station coordinates.
		return this.mDistance;
	}

	/**
	 * 获取时间
	 * 
	 * @return duration
	 */
	public int getDuration() {
		return this.mDuration;
	}

	/**
	 * 获取起始站
	 * 
	 * @return fromStation
	 */
	public RStation getFromStation() {
		return this.mFromStation;
	}

	/**
	 * 获取线路结构
	 * 
	 * @return line
	 */
	public RLine getLine() {
		return this.mLine;
	}

	/**
	 * 获取经过站数
	 * @return stationsnum
	 */
	public int getStationsNum() {
		// The count is as passed in. It is not derived from the line's stations.
		return this.mStationsNum;
	}

	/**
	 * 结束站   {@link com.baidu.bus.offline.entity.RStation}
	 * @see RStation
	 * @return toStation
	 */
	public RStation getToStation() {
		return this.mToStation;
	}

	/**
	 * 设置距离长
	 * 
	 * @param distance
	 */
	public void setDistance(int distance) {
		this.mDistance = distance;
	}

	/**
	 * 设置时间
	 * 
	 * @param duration
	 */
	public void setDuration(int duration) {
		this.mDuration = duration;
	}

	/**
	 * 设置起始站   {@link com.baidu.bus.offline.entity.RStation}
	 * 
	 * @param station
	 */
	public void setFromStation(RStation station) {
		this.mFromStation = station;
	}

	/**
	 * 设置线路结构
	 * {@link com.baidu.bus.offline.entity.RLine}
	 * @param line
	 */
	public void setLine(RLine line) {
		// Replacing the line does not update the stations or the totals.
		this.mLine = line;
	}

	/**
	 * 设置经过站数
	 * 
	 * @param stationsNum
	 */
	public void setStationsNum(int stationsNum) {
		this.mStationsNum = stationsNum;
	}

	/**
	 * 设置结束站   {@link com.baidu.bus.offline.entity.RStation}
	 * @see RStation
	 * @param station
	 */
	public void setToStation(RStation station) {
		this.mToStation = station;
	}
	

}
