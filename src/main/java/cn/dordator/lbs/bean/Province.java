/*
 * Builds one shared list of provinces when the class first loads, from a string-array resource
 * whose entries hold a short name and a full name separated by a colon. Each entry becomes a map
 * holding both names plus full-pinyin and jianpin codes for each, made by Pinyin. The search
 * methods prefix-match a query against those codes and return a sorted, duplicate-free new list.
 * getJnames collects the short names once and keeps them in AppContext memory for later calls.
 */
package cn.dordator.lbs.bean;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Province {
	/**
	 * Filled only by the static block below. getProvinces hands out this same list, so a caller
	 * that changes it changes what every search sees.
	 */
	static List<Map<String, String>> data = new LinkedList<Map<String, String>>();
	static {
		// Runs during class initialisation, so AppContext.instance must already be set when
		// Province is first touched.
		String[] rawdata = AppContext.instance.getResources().getStringArray(R.array.data_province);
		for (String t : rawdata) {
			t = t.trim();
			// Only the first two parts are used, ts[0] as the short name and ts[1] as the full
			// name. An entry with no colon throws during class initialisation, and text after a
			// second colon is ignored.
			String[] ts = t.split(":");
			Map<String, String> d = new HashMap<String, String>();
			d.put("name", ts[1]);
			d.put("jname", ts[0]);
			d.put("name_code", Pinyin.toPinyin(ts[1]));
			d.put("name_jcode", Pinyin.toJianpin(ts[1]));
			d.put("jname_code", Pinyin.toPinyin(ts[0]));
			d.put("jname_jcode", Pinyin.toJianpin(ts[0]));
			data.add(d);
		}
	}

	public static List<Map<String, String>> getProvinces() {
		return data;
	}

	public static List<Map<String, String>> searchByCode(String s, boolean includeJname) {
		// Collecting into a set keeps a province only once when both its full name and its short
		// name match. The sort then replaces the set's arbitrary order.
		Set<Map<String, String>> set = new HashSet<Map<String, String>>();
		for (Map<String, String> d : data) {
			// An empty query matches every province, because startsWith("") is always true.
			if (d.get("name_code").startsWith(s)) {
				set.add(d);
			}
			if (includeJname && d.get("jname_code").startsWith(s)) {
				set.add(d);
			}
		}
		List<Map<String, String>> r = new ArrayList<Map<String, String>>(set);
		Collections.sort(r, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> lhs, Map<String, String> rhs) {
				if (lhs == null || lhs.get("name_code") == null || rhs == null || rhs.get("name_code") == null)
					return 0;
				return lhs.get("name_code").compareTo(rhs.get("name_code"));
			}
		});
		return r;

	}

	/**
	 * Same flow as searchByCode, but it matches and sorts on the jianpin codes instead of the full
	 * pinyin.
	 */
	public static List<Map<String, String>> searchByJianpin(String s, boolean includeJname) {
		Set<Map<String, String>> set = new HashSet<Map<String, String>>();
		for (Map<String, String> d : data) {
			if (d.get("name_jcode").startsWith(s)) {
				set.add(d);
			}
			if (includeJname && d.get("jname_jcode").startsWith(s)) {
				set.add(d);
			}
		}
		List<Map<String, String>> r = new ArrayList<Map<String, String>>(set);
		Collections.sort(r, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> lhs, Map<String, String> rhs) {
				if (lhs == null || lhs.get("name_jcode") == null || rhs == null || rhs.get("name_jcode") == null)
					return 0;
				return lhs.get("name_jcode").compareTo(rhs.get("name_jcode"));
			}
		});
		return r;
	}

	/**
	 * Tries all four codes, with the short-name codes only when includeJname is set. Results sort
	 * by name_jcode even when the match came from full pinyin.
	 */
	public static List<Map<String, String>> searchByCodeOrJianpin(String s, boolean includeJname) {
		Set<Map<String, String>> set = new HashSet<Map<String, String>>();
		for (Map<String, String> d : data) {
			if (d.get("name_code").startsWith(s)) {
				set.add(d);
			}
			if (includeJname && d.get("jname_code").startsWith(s)) {
				set.add(d);
			}
			if (d.get("name_jcode").startsWith(s)) {
				set.add(d);
			}
			if (includeJname && (d.get("jname_jcode").startsWith(s))) {
				set.add(d);
			}
		}
		List<Map<String, String>> r = new ArrayList<Map<String, String>>(set);
		Collections.sort(r, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> lhs, Map<String, String> rhs) {
				if (lhs == null || lhs.get("name_jcode") == null || rhs == null || rhs.get("name_jcode") == null)
					return 0;
				return lhs.get("name_jcode").compareTo(rhs.get("name_jcode"));
			}
		});
		return r;
	}

	/**
	 * The first call builds the set from data and stores it under the cache key. Later calls
	 * return the stored set itself, so a caller that changes it changes what later calls get.
	 */
	public static Set<String> getJnames() {
		Set<String> result = null;
		if (!AppContext.hasInMemory(Prop.APP_DATA_CACHE_PROVINCE_JNAMES)) {
			result = new HashSet<String>();
			for (Map<String, String> map : data) {
				result.add(map.get("jname"));
			}
			AppContext.putInMemory(Prop.APP_DATA_CACHE_PROVINCE_JNAMES, result);
		} else {
			result = Q.cast(AppContext.getFromMemory(Prop.APP_DATA_CACHE_PROVINCE_JNAMES));
		}
		return result;
	}
}
