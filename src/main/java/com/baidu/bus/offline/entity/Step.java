package com.baidu.bus.offline.entity;

import com.baidu.bus.offline.entity.enums.Direction;
import com.baidu.bus.offline.entity.enums.StepType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 包含起始站到到站的走行和搭乘公交，也包含起始站到站点和站点到终点的步行。
 *
 */
public class Step implements Serializable {
	/**
	 * 方向
	 */
	private Direction mDirection;
	/**
	 * 指导(对整步骤的简要描述，可直接用来进行显示)
	 */
	private String mInstruction;
	/**
	 * 本步骤总距离
	 */
	private int mDistance;
	/**
	 * 总时间
	 */
	private int mDuration;
	/**
	 * 所有交通工具的站数总数
	 */
	private int mStationsnum;
	/**
	 * 步骤的类型(步行/公交/地铁...) 参见 {@link  com.baidu.bus.offline.entity.enums.StepType}
	 */
	private StepType mStepType;
	/**
	 * 交通工具集合 
	 * {@link com.baidu.bus.offline.entity.Vehicle}
	 * @see Vehicle
	 */
	private List mVehicles;
	/**
	 * 该步骤的起点
	 */
	private RStation mFromStation;
	/**
	 * 该步骤的终点
	 */
	private RStation mToStation;
	
	/**
	 * 步骤
	 */
	public Step() {
		// Only the vehicle list is created. Every other field stays null or 0 until it is set.
		mVehicles = new ArrayList();
	}
	
	/**
	 * 构造函数
	 */
	public Step(String instruction, int direction,  int distance,
			int duration, int stationsnum, int stepType, RStation toStation) {
		// The from station stays null with this constructor. Use the eight-argument constructor or
		// setFromStation to set it.
		this.mInstruction = instruction;
		this.mToStation = toStation;
		// Direction and step type arrive as ints and are converted here. Only the converted values
		// are kept.
		this.mDirection = Direction.getDirection(direction);
		this.mDistance = distance;
		this.mDuration = duration;
		this.mStationsnum = stationsnum;
		this.mStepType = StepType.getStepType(stepType);
		mVehicles = new ArrayList();
	}
	
	/**
	 * 构造函数
	 */
	public Step(String instruction, int direction,  int distance,
			int duration, int stationsnum, int stepType, RStation toStation, RStation fromStation) {
		this.mInstruction = instruction;
		this.mToStation = toStation;
		this.mDirection = Direction.getDirection(direction);
		this.mDistance = distance;
		this.mDuration = duration;
		this.mStationsnum = stationsnum;
		this.mStepType = StepType.getStepType(stepType);
		mVehicles = new ArrayList();
		// This is the only difference from the seven-argument constructor.
		this.mFromStation = fromStation;
	}
	
	/**
	 * 添加交通工具
	 */
	public void addVehicle(Vehicle vehicle) {
		// Vehicles keep insertion order. There is no null check.
		mVehicles.add(vehicle);
	}

	/**
	 * 获取方向 {@link Direction}
	 * 
	 * @see Direction
	 * @return direction
	 */
	public Direction getDirection() {
		return this.mDirection;
	}

	/**
	 * 获取本步骤总距离
	 * 
	 * @return distance
	 */
	public int getDistance() {
		// The value is stored as given and is not summed from the vehicles.
		return this.mDistance;
	}
	/**
	 * 获取总时间
	 * 
	 * @return duration
	 */
	public int getDuration() {
		return this.mDuration;
	}

	/**
	 * 获取本步骤起点站
	 * 
	 * @return fromStation
	 */
	public RStation getFromStation() {
		return this.mFromStation;
	}

	/**
	 *获取指导(对整步骤的简要描述，可直接用来进行显示)
	 * 
	 * @return instruction
	 */
	public String getInstruction() {
		return this.mInstruction;
	}

	/**
	 * 获取所有交通工具的站数总数
	 * @return stationsnum
	 */
	public int getStationsnum() {
		// The value is stored as given and is not recomputed from the vehicles.
		return this.mStationsnum;
	}

	/**
	 * 获取步骤类型 {@link com.baidu.bus.offline.entity.enums.StepType}
	 * @see StepType
	 * @return stepType
	 */
	public StepType getStepType() {
		return this.mStepType;
	}

	/**
	 * 获取本步骤终点站 {@link com.baidu.bus.offline.entity.RStation}
	 * @see RStation
	 * @return toStation
	 */
	public RStation getToStation() {
		return this.mToStation;
	}
	
	/**
	 * 获取交通工具集合 
	 * {@link com.baidu.bus.offline.entity.Vehicle}
	 * @see Vehicle
	 * @return vehicles
	 */
	public List getVehicles() {
		// Returns the live list. It is never null, because every constructor creates it.
		return this.mVehicles;
	}

	/**
	 * 设置方向 直接中整形值
	 * 
	 * @see Direction
	 * @param direction
	 */
	public void setDirection(int direction) {
		this.mDirection = Direction.getDirection(direction);
	}
	/**
	 * 设置方向
	 * 
	 * @see Direction
	 * @param direction
	 */
	public void setDirection(Direction direction) {
		this.mDirection = direction;
	}

	/**
	 * 设置本步骤总距离
	 * 
	 * @param distance
	 */
	public void setDistance(int distance) {
		this.mDistance = distance;
	}
	
	/**
	 * 设置总时间
	 * 
	 * @param duration
	 */
	public void setDuration(int duration) {
		this.mDuration = duration;
	}

	/**
	 * 设置本步骤起点站
	 * 
	 * @param station
	 */
	public void setFromStation(RStation station) {
		this.mFromStation = station;
	}

	/**
	 * 设置指导
	 * 
	 * @param instruction
	 */
	public void setInstruction(String instruction) {
		this.mInstruction = instruction;
	}

	/**
	 * 所有交通工具的站数总数
	 * 
	 * @param stationsnum
	 */
	public void setStationsnum(int stationsnum) {
		this.mStationsnum = stationsnum;
	}

	/**
	 * 步骤类型，直接取int值
	 * see {@link com.baidu.bus.offline.entity.enums.StepType}
	 * 
	 * @param stepType
	 */
	public void setStepType(int stepType) {
		// Converted the same way as in the constructors.
		this.mStepType = StepType.getStepType(stepType);
	}
	/**
	 * 步骤类型 see {@link com.baidu.bus.offline.entity.enums.StepType}
	 * 
	 * @param stepType
	 */
	public void setStepType(StepType stepType) {
		this.mStepType = stepType;
	}

	/**
	 * 本步骤终点站
	 * see {@link com.baidu.bus.offline.entity.RStation}
	 * 
	 * @param station
	 */
	public void setToStation(RStation station) {
		this.mToStation = station;
	}

}
