/*
 * Implements QueryEngine by converting arguments and passing each call to one CAPI instance held
 * for the object's lifetime. openDB always closes the current database first. It then finds the
 * city by name and opens "offline/busline/<id>.bdp" under the app's files directory, but only if
 * that file exists, so a missing file leaves nothing open. String ids are parsed to int before
 * delegation, and name searches are first split into tokens.
 */
package com.baidu.bus.offline;

import android.text.TextUtils;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.BaiduCity;
import cn.dordator.lbs.entity.City;
import cn.dordator.lbs.common.Utils;

import com.baidu.bus.offline.entity.RLine;
import com.baidu.bus.offline.entity.RLineInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryEngineImpl implements QueryEngine
{
  /**
   * A single instance shared by every method; in this class its database changes only through
   * openDB and closeDB.
   */
  private CAPI capi = new CAPI();
  
  @Override
  public void closeDB()
  {
    this.capi.closeDB();
  }
  
  @Override
  public int getEngineVersion()
  {
    return this.capi.getEngineVersion();
  }
  
  @Override
  public void openDB(String cityName)
  {
    // Closing first means a skipped open never leaves the previous city's data in use.
    closeDB();
    
    City city = BaiduCity.findByName(cityName);
    int cityId = Utils.toInt(city.getId());
    
    // Example: a city whose id converts to 5 maps to the file offline/busline/5.bdp.
    File dbFile = new File(AppContext.instance.getFilesDir(), "offline/busline/" + cityId + ".bdp");
    
    if(dbFile.exists() == true){
        capi.openDB(dbFile.getAbsolutePath());
      }
  }

  @Override
  public RLineInfo queryLineInfo(String lineId)
  {
    // Integer.parseInt throws NumberFormatException for a non-numeric id before the engine is
    // called.
    return this.capi.queryLineInfo(Integer.parseInt(lineId));
  }

  @Override
  public List queryLinesByName(String lineName)
  {
	  List result = null;
	  
	  if(!TextUtils.isEmpty(lineName)){
	      // Each match is a run of ASCII digits, a run of upper-case Latin letters or one single
	      // CJK ideograph, and other characters are dropped; "k13路" becomes "K13路" and yields K,
	      // 13, 路.
	      String regex = "([0-9]+|[A-Z]+|[\\u4e00-\\u9fa5])";
	      String inputSeq = lineName.toUpperCase(java.util.Locale.CHINESE);
	      
	      Pattern pattern = Pattern.compile(regex);
	      Matcher matcher = pattern.matcher(inputSeq);
	      // LinkedHashSet drops repeated tokens but keeps first-seen order, so "1路1" gives 1, 路.
	      Set<String> tockens = new LinkedHashSet<String>();
	      while(matcher.find() == true){
	        tockens.add(matcher.group(0));
	      }
	      //去重的按最先匹配字符优先排序
	      
	      result = capi.queryLinesByName(tockens.toArray(new String[0]));
	  }else{
		  // A null or empty name returns an empty list without calling the engine.
		  result = new ArrayList<RLine>(0);
	  }
	  
    return result;
  }

  @Override
  public List queryLinesBySid(String stationId)
  {
    // A non-numeric station id makes parseInt throw before any lookup.
    return this.capi.queryLinesBySid(Integer.parseInt(stationId));
  }

  @Override
  public List queryRoundStation(double x, double y, double radius)
  {
    // Coordinates and radius are truncated toward zero: 12.9 becomes 12 and -3.7 becomes -3.
    return this.capi.queryRoundStation((int)x, (int)y, (int)radius);
  }

  @Override
  public List queryStation(String stationName, boolean full)
  {
    List result = null;
    
    String regex = "([0-9]+|[A-Z]+|[\\u4e00-\\u9fa5])";
    String inputSeq = stationName.toUpperCase(java.util.Locale.CHINESE);
    
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(inputSeq);
    Set<String> tockens = new LinkedHashSet<String>();
    while(matcher.find() == true){
      tockens.add(matcher.group(0));
    }
    //去重的按最先匹配字符优先排序
    
    if(true == full){
      // full selects the exact-match query; otherwise the same tokens go to the partial station
      // query.
      result = this.capi.queryFullMatchStation(tockens.toArray(new String[0]));
    }else {
      result = this.capi.queryStation(tockens.toArray(new String[0]));
    }
    return result;
  }

  @Override
  public List queryTransferInfos(String fromStationId, String toStationId, int option)
  {
    // Both ids must parse as integers; option is passed through unchanged.
    return this.capi.queryTransferInfos(Integer.parseInt(fromStationId), Integer.parseInt(toStationId), option);
  }
}
