/*
 * Contract for an offline bus database: openDB selects a city's data, closeDB releases it, and the
 * query methods look up lines, stations, nearby stations and transfer plans as untyped lists.
 */
package com.baidu.bus.offline;

import com.baidu.bus.offline.entity.RLineInfo;

import java.util.List;

public abstract interface QueryEngine
{
  public abstract void closeDB();

  public abstract int getEngineVersion();

  public abstract void openDB(String cityName);

  public abstract RLineInfo queryLineInfo(String lineId);

  public abstract List queryLinesByName(String lineName);

  public abstract List queryLinesBySid(String stationId);

  public abstract List queryRoundStation(double x, double y, double radius);

  public abstract List queryStation(String stationName, boolean full);

  public abstract List queryTransferInfos(String fromStationId, String toStationId, int option);
}
