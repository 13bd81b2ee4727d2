package com.baidu.bus.offline.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 公交结果集合，用于描述一路公交所包含的所有公交站，包括线路基本信息
 */
public class RLineInfo extends RLine {
	
	/**
	 * 公交站集合 {@link com.baidu.bus.offline.entity.RStation}
	 */
	private List mStations = new ArrayList();
	

	/**
	 * 构造函数
	 */ 
	public RLineInfo()
	{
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
	public RLineInfo(int id,
			String starttime,
			String endtime,
			int totalprice,
			String displayName,
			String shortName,
			String desc,
			int lineType,
			int totalLength)
	{
		// The station list starts empty. Stations are filled in afterwards with addStation.
		super(id, starttime, endtime, totalprice, displayName, shortName, desc, lineType, totalLength);
	}

	/**
	 * 添加公交站
	 * @param  station 公交站
	 */
	public void addStation(RStation station){
		// There is no null or duplicate check. Stations keep their insertion order.
		this.mStations.add(station);
	}
	
	/**
	 * 获得公交站list
	 * @see RStation
	 * @return 公交站list
	 */
	public List getStations(){
		// Returns the live list, so changes made by the caller change this line.
		return this.mStations;
	}

}
