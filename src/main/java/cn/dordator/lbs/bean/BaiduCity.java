/*
 * On first use, the class reads the R.array.data_baidu_city string array into a static list of
 * City objects. Lookups by name or id scan that list in order.
 */
package cn.dordator.lbs.bean;

import android.text.TextUtils;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.City;

import java.util.LinkedList;
import java.util.List;

public class BaiduCity {

	static List<City> data = new LinkedList<City>();

	static {
		String[] datas = AppContext.instance.getResources().getStringArray(R.array.data_baidu_city);
		for (String val : datas) {
			// Each entry is trimmed and split on ':' as id:pinyin:name, so "1:abc:X" gives id 1,
			// pinyin abc and name X. A non-numeric id or fewer than three parts throws during
			// class initialization.
			String[] vals = val.trim().split(":");
			City city = new City(Long.valueOf(vals[0]), vals[2]);
			city.setPinyin(vals[1]);
			data.add(city);
		}
	}

	/**
	 * Returns the first exact name match. A null or empty name returns null without scanning.
	 */
	public static City findByName(String cityName) {
		if (!TextUtils.isEmpty(cityName)) {
			for (City c : data) {
				if (cityName.equals(c.getName())) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the backing list itself, so a change made by a caller affects every later lookup.
	 */
	public static List<City> getAll() {
		return data;
	}

	public static City findById(int locationId) {
		City city = null;
		for (City c : data) {
			// Each City id is converted through Utils.toInt before it is compared with the int
			// locationId. The method returns null when no city matches.
			if (locationId == Utils.toInt(c.getId())) {
				city = c;
				break;
			}
		}
		return city;
	}

}
