/*
 * Represents one area, business circle or landmark used to narrow search results, and converts
 * between that choice and URI query parameters. create(Map) fills one level from server data, and
 * create(Uri) rebuilds the chosen levels from a request. getQueryKey, getQueryValue and toUriQuery
 * write the most specific level back out, in the order landmark, circle, area. The display name
 * and equality come from the three levels; the base id and name supply only the fallback label and
 * the start of getId.
 */
package cn.dordator.lbs.entity;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.CityAreaTree;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.base.QueriableEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 地域，位置，简单用来进行搜索结果的缩小判断
 */
public class Position extends QueriableEntity {

	private static final long serialVersionUID = -1301857777650293707L;
	// 繁华街区编号
	private int circleId;
	// 繁华街区名称
	private String circleLabel;
	// 区县编号
	private int areaId;
	// 区县的名称
	private String areaLabel;
	// 地标编号
	private int landmarkId;
	// 地标名称
	private String landmarkLabel;
	/**
	 * Equality ignores the base name, so this instance equals any Position whose three levels are
	 * unset, including those from getPostionAllByName.
	 */
	public final static Position POSITION_ALL = new Position(Integer.valueOf(0),
			"全部区域", "");

	public static Position getPostionAllByName(String name) {
		return new Position(Integer.valueOf(0), "全" + name, "");
	}

	public static List<Position> create(List<Map<String, Object>> raws) {
		List<Position> positions = new ArrayList<Position>();
		if (raws != null) {
			for (Map<String, Object> rawObj : raws) {
				positions.add(create(rawObj));
			}
			return positions;
		}
		return positions;
	}

	public static Position create(Map<String, Object> rawobj) {
		Position position = new Position();
		if (rawobj == null || !rawobj.containsKey("type")
				|| !rawobj.containsKey("id") || !rawobj.containsKey("title")) {
			// Incomplete input yields the default all-areas Position rather than an error.
			return position;
		}
		String type = rawobj.get("type").toString();
		int id = Utils.toInt(rawobj.get("id"));
		String label = rawobj.get("title").toString();
		if ("district".equals(type)) {
			position.areaLabel = label;
			// The district id is kept only for that city; elsewhere areaId stays 0 and the area is
			// identified by its label alone, which is also what getQueryValue sends.
			if (AppContext.isHefeiCity())
				position.areaId = id;
		} else if ("circle".equals(type)) {
			position.circleId = id;
			position.circleLabel = label;
		} else if ("landmark".equals(type)) {
			position.landmarkId = id;
			position.landmarkLabel = label;
		}
		return position;
	}

	public static SparseArray<Position> create(Uri uri) {
		SparseArray<Position> positions = new SparseArray<Position>();
		// Counts only the parameters that are present, so keys run 0 to n-1 in the order area,
		// circle, landmark.
		int index = 0;

		if (uri.getQueryParameter("area") != null) {
			Position item = new Position();

			try {
				// Parsing through Float accepts values like 12.0 as 12; a non-numeric value falls
				// into the catch, where it is taken as the district title and its id is looked up.
				item.areaId = Float.valueOf(
						uri.getQueryParameter("area")).intValue();
				item.areaLabel = CityAreaTree
						.getDistrictTitle(item.areaId);
			} catch (Exception e) {
				item.areaLabel = uri.getQueryParameter("area");
				item.areaId = CityAreaTree
						.getDistrictIdByTitle(item.areaLabel);
			}

			positions.put(index++, item);
		}

		if (uri.getQueryParameter("circle") != null) {
			Position item = new Position();

			try {
				item.circleId = Float.valueOf(uri.getQueryParameter("circle")).intValue();
				item.circleLabel = CityAreaTree.getCircleTitle(item.circleId);

			} catch (Exception e) {
				// For a non-numeric value only the label is set, and circleId remains 0.
				item.circleLabel = uri.getQueryParameter("circle");

			}

			positions.put(index++, item);
		}

		if (uri.getQueryParameter("landmark") != null) {
			Position item = new Position();

			try {
				item.landmarkId = Float.valueOf(
						uri.getQueryParameter("landmark"))
						.intValue();
				item.landmarkLabel = CityAreaTree
						.getLandmarkTitle(item.landmarkId);

			} catch (Exception e) {
				// As with circles, only the label is kept when the value is not numeric.
				item.landmarkLabel = uri.getQueryParameter("landmark");
			}

			positions.put(index++, item);
		}

		return positions;

	}

	@Override
	public String toUriQuery() {
		String k = getQueryKey();
		// Produces e.g. circle=12, or an empty string when no level is set.
		return TextUtils.isEmpty(k) ? "" : k + "=" + getQueryValue();
	}

	@Override
	public String getQueryKey() {
		// The most specific level that is set wins: landmark, then circle, then area by label.
		if (landmarkId == 0) {
			if (circleId == 0) {
				if (TextUtils.isEmpty(areaLabel)) {
					return "";
				} else {
					return "area";
				}
			} else {
				return "circle";
			}
		} else {
			return "landmark";
		}
	}

	@Override
	public String getQueryValue() {
		// The area is sent by label, not id, e.g. area=North; create(Uri) accepts either form.
		return String.valueOf(landmarkId == 0 ? circleId == 0 ? (TextUtils
				.isEmpty(areaLabel) ? "" : areaLabel) : circleId : landmarkId);
	}

	/**
	 * 默认的构造函数，用于获取全部位置的那个实例用户JSON转换对象
	 */
	public Position() {
		this(Integer.valueOf(0), "全部区域", "");
	}

	public Position(Object id, String name, String type) {
		super(id, name, type);
	}

	/**
	 * 代表地域的一个编号，由各级编号与名称拼接而成
	 */
	@Override
	public Object getId() {
		// Joins the base id and name with each level's id and label, e.g. base 0 named All plus
		// area 3 named North gives 0_All-3_North-0_-0_-.
		StringBuilder sb = new StringBuilder();
		sb.append(Utils.toInt(super.getId()) + "_" + super.getName() + "-");
		sb.append(areaId + "_" + (TextUtils.isEmpty(areaLabel) ? "" : areaLabel)
				+ "-");
		sb.append(circleId + "_"
				+ (TextUtils.isEmpty(circleLabel) ? "" : circleLabel) + "-");
		sb.append(landmarkId + "_"
				+ (TextUtils.isEmpty(landmarkLabel) ? "" : landmarkLabel) + "-");
		return sb.toString();
	}

	@Override
	public String getName() {

		// Shows the most specific non-empty label, falling back to the base name.
		return TextUtils.isEmpty(landmarkLabel) ? TextUtils
				.isEmpty(circleLabel) ? TextUtils.isEmpty(areaLabel) ? super
				.getName() : areaLabel : circleLabel : landmarkLabel;
	}

	public int getAreaId() {

		return areaId;
	}

	@Override
	public int hashCode() {
		// Only the six level fields take part, matching equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + areaId;
		result = prime * result + ((areaLabel == null) ? 0 : areaLabel.hashCode());
		result = prime * result + circleId;
		result = prime * result + ((circleLabel == null) ? 0 : circleLabel.hashCode());
		result = prime * result + landmarkId;
		result = prime * result + ((landmarkLabel == null) ? 0 : landmarkLabel.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Position other = (Position) obj;
		if (areaId != other.areaId)
			return false;
		if (areaLabel == null) {
			if (other.areaLabel != null)
				return false;
		} else if (!areaLabel.equals(other.areaLabel))
			return false;
		if (circleId != other.circleId)
			return false;
		if (circleLabel == null) {
			if (other.circleLabel != null)
				return false;
		} else if (!circleLabel.equals(other.circleLabel))
			return false;
		if (landmarkId != other.landmarkId)
			return false;
		if (landmarkLabel == null) {
			if (other.landmarkLabel != null)
				return false;
		} else if (!landmarkLabel.equals(other.landmarkLabel))
			return false;
		return true;
	}
	
}
