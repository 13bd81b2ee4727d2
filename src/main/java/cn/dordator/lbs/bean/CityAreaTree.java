/*
 * Keeps a district tree in static state and answers menu and lookup queries from it. setData
 * copies the district list into data and flattens it into three id-keyed indexes, for districts,
 * circles and landmarks, tagging each child with its parent ids. Every getter reads those
 * structures, so before setData runs they yield empty lists, "" or null. A district's children are
 * maps typed circle or landmark, and a circle carries its own landmarks list. getPositions joins a
 * district, its circles and their busiest landmarks into Position objects.
 */
package cn.dordator.lbs.bean;

import android.text.TextUtils;

import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CityAreaTree {
	/**
	 * Keys are ids read as Number, cut to int and turned into a String, so lookups must pass
	 * String.valueOf of an int id.
	 */
	protected static Map<String, Map<String, Object>> mapDistincts = new HashMap<String, Map<String, Object>>();
	protected static Map<String, Map<String, Object>> mapCircles = new HashMap<String, Map<String, Object>>();
	protected static Map<String, Map<String, Object>> mapLandmarks = new HashMap<String, Map<String, Object>>();
	protected static List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	/**
	 * Returns a copy of data. When isShowFirst is false, the copy's first element is removed,
	 * whatever it is; the shared list is unchanged.
	 */
	public static List<Map<String, Object>> getDistrictList(boolean isShowFirst) {
		List<Map<String, Object>> list;
		if (data == null) {
			list = new ArrayList<Map<String, Object>>();
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("id", 0);
			item.put("title", "全部区域");
			if (isShowFirst) {
				list.add(item);
			}
		} else {
			list = new ArrayList<Map<String, Object>>(data);
			if (!isShowFirst && !list.isEmpty()) {
				list.remove(0);
			}
		}
		return list;
	}

	/**
	 * Lists the circle-typed children of a district, preceded by the fixed id-0 item when
	 * isShowFirst is true. An unknown district yields only that item, or an empty list.
	 */
	public static List<Map<String, Object>> getCirclesByDistrict(int districtId, boolean isShowFirst) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("id", 0);
		item.put("title", "不限商圈");
		if (isShowFirst) {
			list.add(item);
		}
		Map<String, Object> district = mapDistincts.get(String.valueOf(districtId));
		if (district != null) {
			List<Map<String, Object>> children = Q.cast(district.get("children"));
			if (children != null) {
				for (Map<String, Object> child : children) {
					if ("circle".equals(child.get("type"))) {
						list.add(child);
					}
				}
			}
		}
		return list;
	}

	public static Set<Position> getPositions(int districtId, boolean isRangeEnable) {
		Set<Position> positions = new LinkedHashSet<Position>();
		// District 0 yields just Position.POSITION_ALL. Otherwise the set keeps insertion order:
		// the district-wide position if isRangeEnable is true, then the circles, then the
		// landmarks of each circle. The LinkedHashSet drops duplicates according to Position's
		// equality.
		if (districtId != 0) {
			List<Position> circlePositions;
			List<Position> landmarkPositions;
			if (isRangeEnable) {
				positions.add(Position.getPostionAllByName(getDistrictTitle(districtId)));
			}
			circlePositions = Position.create(getCirclesByDistrict(districtId, false));
			positions.addAll(circlePositions);
			for (Position position : circlePositions) {
				// Passing a circle id reads that circle's own landmarks, so each circle adds at
				// most its 20 entries with the highest shop_count.
				landmarkPositions = Position.create(getLandmarks(districtId, Utils.toInt(position.getId()), 20, false));
				positions.addAll(landmarkPositions);
			}
			// If the district has no circles, and isRangeEnable did not add the district-wide
			// position, that position is added as the fallback.
			if (positions.size() == 0) {
				positions.add(Position.getPostionAllByName(getDistrictTitle(districtId)));
			}
		} else {
			positions.add(Position.POSITION_ALL);
		}
		return positions;
	}

	/**
	 * A known circleId returns that circle's landmarks. Otherwise the method falls back to the
	 * landmark-typed children of the district. The list is then sorted and cut to topCount.
	 */
	public static List<Map<String, Object>> getLandmarks(int districtId, int circleId, int topCount, boolean isShowFirst) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> all = new HashMap<String, Object>();
		all.put("id", 0);
		all.put("title", "不限地标");
		// A shop_count of Integer.MAX_VALUE keeps this item first after the descending sort.
		all.put("shop_count", Integer.MAX_VALUE);
		if (isShowFirst) {
			list.add(all);
		}
		Map<String, Object> circle = mapCircles.get(String.valueOf(circleId));
		if (circle != null) {
			List<Map<String, Object>> children = Q.cast(circle.get("landmarks"));
			if (children != null) {
				list.addAll(children);
			}
		} else {
			Map<String, Object> district = mapDistincts.get(String.valueOf(districtId));
			if (district != null) {
				List<Map<String, Object>> children = Q.cast(district.get("children"));
				if (children != null) {
					for (Map<String, Object> child : children) {
						if ("landmark".equals(child.get("type"))) {
							list.add(child);
						}
					}
				}
			}
		}

		// 排序
		Collections.sort(list, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				Number l = (Number) lhs.get("shop_count");
				Number r = (Number) rhs.get("shop_count");
				int one = l == null ? 0 : l.intValue();
				int two = r == null ? 0 : r.intValue();
				// Sorts by shop_count in descending order, with a missing count treated as 0.
				// Counts 5 and 12 give 12 - 5 = 7, which is greater than 0, so the entry with 12
				// comes first.
				return two - one;
			}
		});
		// topCount is capped at the list size, so asking for 20 of 7 entries returns all 7. The
		// result is a subList view of the freshly built list.
		topCount = list.size() < topCount ? list.size() : topCount;
		return list.subList(0, topCount);
	}

	/**
	 * Clears all four structures and then rebuilds them. The incoming maps are kept and changed in
	 * place, not copied. A district, circle or landmark without an id throws NullPointerException
	 * partway through, leaving the indexes partly filled.
	 */
	public static synchronized void setData(List<Map<String, Object>> datas) {
		data.clear();
		mapDistincts.clear();
		mapCircles.clear();
		mapLandmarks.clear();
		data.addAll(datas);
		for (Map<String, Object> district : data) {
			mapDistincts.put(String.valueOf(((Number) district.get("id")).intValue()), district);
			List<Map<String, Object>> children = Q.cast(district.get("children"));
			if (children != null) {
				for (Map<String, Object> child : children) {
					// aid is set on every child of either type. Landmarks that sit directly under
					// a district therefore carry their district id but no cid.
					child.put("aid", district.get("id"));
					if ("circle".equals(child.get("type"))) {
						mapCircles.put(String.valueOf(((Number) child.get("id")).intValue()), child);
						List<Map<String, Object>> landmarks = Q.cast(child.get("landmarks"));
						if (landmarks != null) {
							for (Map<String, Object> landmark : landmarks) {
								landmark.put("aid", district.get("id"));
								landmark.put("cid", child.get("id"));
								mapLandmarks.put(String.valueOf(((Number) landmark.get("id")).intValue()), landmark);
							}
						}
					} else if ("landmark".equals(child.get("type"))) {
						mapLandmarks.put(String.valueOf(((Number) child.get("id")).intValue()), child);
					}
				}
			}
		}
	}

	/**
	 * Returns "" for an unknown id or for a district without a title, and never returns null.
	 */
	public static String getDistrictTitle(int districtId) {
		if (mapDistincts == null) {
			return "";
		}
		Map<String, Object> district = mapDistincts.get(String.valueOf(districtId));
		if (district == null) {
			return "";
		}
		String title = (String) district.get("title");
		if (title == null) {
			title = "";
		}
		return title;
	}

	/**
	 * Follows the same empty-string rules as getDistrictTitle, applied to the circle index;
	 * getLandmarkTitle does the same for landmarks.
	 */
	public static String getCircleTitle(int circleId) {
		if (mapCircles == null) {
			return "";
		}
		Map<String, Object> circle = mapCircles.get(String.valueOf(circleId));
		if (circle == null) {
			return "";
		}
		String title = (String) circle.get("title");
		if (title == null) {
			title = "";
		}
		return title;
	}

	public static String getLandmarkTitle(int landmarkId) {
		if (mapLandmarks == null) {
			return "";
		}
		Map<String, Object> landmark = mapLandmarks.get(String.valueOf(landmarkId));
		if (landmark == null) {
			return "";
		}
		String title = (String) landmark.get("title");
		if (title == null) {
			title = "";
		}
		return title;
	}

	public static Map<String, Object> getDistrict(int districtId) {
		if (mapDistincts == null) {
			return null;
		} else {
			return mapDistincts.get(String.valueOf(districtId));
		}
	}

	/**
	 * Scans the districts in HashMap order and returns the id of the first one with an equal
	 * title. When nothing matches it returns 0, the id that getPositions treats as all districts.
	 */
	public static int getDistrictIdByTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			for (Map<String, Object> district : mapDistincts.values()) {
				if (title.equals(district.get("title"))) {
					return ((Number) district.get("id")).intValue();
				}
			}
		}
		return 0;
	}

	public static Map<String, Object> getCircle(int circleId) {
		if (mapCircles == null) {
			return null;
		} else {
			return mapCircles.get(String.valueOf(circleId));
		}
	}

	/**
	 * Returns null for an unknown landmark id. Landmarks listed under circles and those directly
	 * under districts share this one index.
	 */
	public static Map<String, Object> getLandmark(int landmarkId) {
		if (mapLandmarks == null) {
			return null;
		} else {
			return mapLandmarks.get(String.valueOf(landmarkId));
		}
	}
}
