package com.baidu.bus.offline.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 换乘公交方案结构
 */
public class Route implements Serializable {
	/**
	 * 距离总长(单位:米)
	 */
	private int mDistance;
	/**
	 * 总时间(单位:秒)
	 */
	private int mDuration;
	/**
	 * 经过站数目
	 */
	private int mStationsNum;
	/**
	 * 经历的路段总数
	 */
	private int mTransferNum;
	/**
	 * 描述(换乘方案的简单描述，例如:先乘坐332路，环总站，再换乘810路，先烈路总站)
	 */
	private String mDesc;
	/**
	 * 标题(由站点名称拼成，例如:丹水池—口腔医院路)
	 */
	private String mTitle;
	/**
	 * 步
	 */
	private List<Step> mSteps;

	/**
	 * 构造函数
	 */
	public Route() {
		// Every constructor creates the step list and there is no setter for it, so getSteps never
		// returns null.
		mSteps = new ArrayList();
	}
	
	/**
	 * 构造函数
	 * 
	 * @param transferNum
	 *            路段总数目
	 */
	public Route(int transferNum) {
		// Only the transfer count is set here. Distance, duration and station count stay 0.
		this.mTransferNum = transferNum;
		mSteps = new ArrayList();
	}

	/**
	 * 构函数
	 * 
	 * @param transferNum
	 *            路段总数目
	 * @param distance
	 *            总距离长
	 * @param duration
	 *            总时间
	 * @param stationsNum
	 *            经过站数目
	 */
	public Route(int transferNum, int distance, int duration, int stationsNum) {
		this.mDistance = distance;
		this.mDuration = duration;
		this.mStationsNum = stationsNum;
		this.mTransferNum = transferNum;
		mSteps = new ArrayList();
	}

	/**
	 * 构函数
	 * 
	 * @param desc
	 *            描述
	 * @param title
	 *            标题
	 * @param transferNum
	 *            路段总数目
	 */
	public Route(String desc, String title, int transferNum) {
		// The totals stay 0 with this constructor until they are set through the setters.
		this.mDesc = desc;
		this.mTitle = title;
		this.mTransferNum = transferNum;
		mSteps = new ArrayList();
	}

	/**
	 * 添加换乘步骤(包含着多个行走步骤)
	 */
	public void addStep(Step step) {
		// Steps keep the order in which they are added. There is no null check.
		mSteps.add(step);
	}

	/**
	 * 获取描述
	 * 
	 * @return 描述
	 */
	public String getDesc() {
		return this.mDesc;
	}

	/**
	 * 获取总距离长
	 * 
	 * @return 总距离长
	 */
	public int getDistance() {
		// The distance is in metres.
		return this.mDistance;
	}

	/**
	 * 获取总时间
	 * 
	 * @return duration
	 */
	public int getDuration() {
		// The duration is in seconds, for example 1800 is half an hour.
		return this.mDuration;
	}

	/**
	 * 经过站数目
	 * 
	 * @return stationsNum
	 */
	public int getStationsNum() {
		return this.mStationsNum;
	}

	/**
	 * 获取步骤集合 {@link Step}
	 * 
	 * @see Step
	 * @return 步骤集合
	 */
	public  List<Step> getSteps() {
		// Returns the live list, so adding to it bypasses addStep.
		return this.mSteps;
	}

	/**
	 * 获取标题
	 * 
	 * @return 标题
	 */
	public String getTitle() {
		return this.mTitle;
	}

	/**
	 * 获取路段总数目
	 * 
	 * @return 路段总数目
	 */
	public int getTransferNum() {
		return this.mTransferNum;
	}

	/**
	 * 设置描述
	 * 
	 * @param desc
	 *            描述
	 */
	public void setDesc(String desc) {
		this.mDesc = desc;
	}

	/**
	 * 设置总距离长
	 * 
	 * @param distance
	 *            总距离长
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
	 * 经过站数目
	 * 
	 * @param stationsNum
	 */
	public void setStationsNum(int stationsNum) {
		this.mStationsNum = stationsNum;
	}

	/**
	 * 设置标题
	 * 
	 * @param title
	 *            标题
	 */
	public void setTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * 设置路段总数目
	 * 
	 * @param transferNum
	 *            路段总数目
	 */
	public void setTransferNum(int transferNum) {
		this.mTransferNum = transferNum;
	}

}
