package com.baidu.bus.offline.entity;

import com.baidu.bus.offline.entity.enums.LineType;

import java.io.Serializable;

/**
 * 公交线结构
 *
 */
public class RLine implements Serializable {
	
	
	/**
	 * 线路id
	 */
	private int mId = 0;
	/**
	 * 首班车时间
	 */
	private String mStartTime;
	/**
	 * 末班车时间
	 */
	private String mEndTime;
	/**
	 * 总公里数
	 */
	private int mTotalLength;
	/**
	 * 公交线名
	 */
	private String mName;
	/**
	 * 线名简写。如北京市的13路，111路，快速公交的4m，0m等
	 */
	private String mShortName;	
	/**
	 * 线路描述，例：硚口广场→祥云小区、平安街（车头）→祥云小区- 长丰公交化经营
	 */
	private String mDesc;
	/**
	 * 公交线营运类型，参见 {@link com.baidu.bus.offline.entity.enums.LineType}
	 */
	private LineType mLineType;
	/**
	 * 公交线总价(单位分)
	 */
	private int mTotalPrice;
	
	/**
	 * 对应的上下行
	 */
	private RLine mPairLine;
	
	/**
	 * 构造函数
	 */
	public RLine(){
	}
	
	
	/**
	 * 构造函数
	 * @param  id 			公交线id
	 * @param  starttime 	首班车时间
	 * @param  endtime	 	末班车时间
	 * @param  totalprice 	公交线总价
	 * @param  displayName 	公交线名
	 * @param  shortName 	线名简写。如北京市的13路，111路，快速公交的4m，0m等
	 * @param  desc 		线路描述，例：硚口广场→祥云小区、平安街（车头）→祥云小区- 长丰公交化经营
	 * @param  lineType 	公交线营运类型，参见 {@link com.baidu.bus.offline.entity.enums.LineType}
	 * @param  totalLength 	总公里数
	 */
	public RLine(int id,
			String starttime,
			String endtime,
			int totalprice,
			String displayName,
			String shortName,
			String desc,
			int lineType,
			int totalLength ){
		// Every field except mPairLine is set here. Strings are stored as given, including null.
		this.mId = id;
		this.mStartTime = starttime;
		this.mEndTime = endtime;
		this.mTotalPrice = totalprice;
		this.mName = displayName;
		this.mShortName = shortName;
		this.mDesc = desc;
		// The raw int is converted through LineType.getLineType, and only the converted value is
		// kept.
		this.mLineType = LineType.getLineType(lineType);
		this.mTotalLength = totalLength;
	}

	/**
	 * 获取线路描述，例：硚口广场→祥云小区、平安街（车头）→祥云小区- 长丰公交化经营 
	 * @return 线路描述。
	 */
	public String getDesc() {
		return this.mDesc;
	}
	
	/**
	 * 获取末班车时间，例：22:00
	 * @return 末班车时间。
	 */
	public String getEndTime() {
		return this.mEndTime;
	}
	
	/**
	 * 获取公交线id。
	 * @return id
	 */
	public int getId() {
		return this.mId;
	}
	
	/**
	 * 获取公交类型 {@link LineType}
	 * @return lineType
	 */
	public LineType getLineType() {
		return this.mLineType;
	}
	/**
	 * 获取公交线名
	 * @return 公交线名
	 */
	public String getName() {
		return this.mName;
	}
	/**
	 * 获取当前公交的上下行
	 * @return 公交线上下行
	 */
	public RLine getPairLine() {
		// This stays null until setPairLine is called, because no constructor sets it.
		return this.mPairLine;
	}

	/**
	 * 获取线名简写。如北京市的13路，111路，快速公交的4m，0m等
	 * @return 线名简写。
	 */
	public String getShortName() {
		return this.mShortName;
	}
	
	/**
	 * 获取首班车时间，例：6:00
	 * @return 首班车时间。
	 */
	public String getStartTime() {
		return this.mStartTime;
	}
	
	/**
	 * 获取公交线公里数。
	 * @return totalLength
	 */
	public int getTotalLength() {
		return this.mTotalLength;
	}

	/**
	 * 获取公交线总价
	 * @return totalprice
	 */
	public int getTotalPrice() {
		// Price is in fen (hundredths of a yuan), for example 200 means 2 yuan.
		return this.mTotalPrice;
	}

	/**
	 * 设置线路描述，例：硚口广场→祥云小区、平安街（车头）→祥云小区- 长丰公交化经营 
	 * @param desc 线路描述。
	 */
    public void setDesc(String desc) {
		this.mDesc = desc;
	}
    /**
	 * 设置末班车时间，例：22:00
	 * @param endtime 末班车时间。
	 */
    public void setEndTime(String endtime) {
		this.mEndTime = endtime;
	}
    /**
	 * 设置公交线id。
	 * @param id id
	 */
    public void setId(int id) {
		this.mId = id;
	}
	/**
	 * 设置公交线类型。。
	 * @param lineType lineType
	 */
    public void setLineType(int lineType) {
		// Uses the same int conversion as the constructor.
		this.mLineType = LineType.getLineType(lineType);
	}
    /**
	 * 设置公交线类型。。
	 * @param  lineType
	 */
    public void setLineType(LineType lineType) {
		this.mLineType = lineType;
	}
    /**
	 * 设置公交线名
	 * @param displayName 公交线名
	 */
    public void setName(String displayName) {
		this.mName = displayName;
	}
	/**
	 * 设置当前公交的上下行
	 * @param pairline 公交线上下行
	 */
    public void setPairLine(RLine pairline) {
		// The link is one-way. pairline is not pointed back at this line, so callers must set both
		// sides.
		this.mPairLine = pairline;
	}

	/**
	 * 设置线名简写。如北京市的13路，111路，快速公交的4m，0m等
	 * @param shortName
	 */
    public void setShortName(String shortName) {
		this.mShortName = shortName;
	}
	
	/**
	 * 设置首班车时间，例：6:00
	 * @param starttime 首班车时间。
	 */
    public void setStartTime(String starttime) {
		this.mStartTime = starttime;
	}
	
	/**
	 * 设置公交线公里数。
	 * @param totalLength
	 */
    public void setTotalLength(int totalLength) {
		this.mTotalLength = totalLength;
	}
	/**
	 * 设置公交线总价
	 * @param totalprice
	 */
    public void setTotalPrice(int totalprice) {
		this.mTotalPrice = totalprice;
	}
}
