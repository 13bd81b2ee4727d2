/*
 * Keeps a two-level shop-category tree in shared static state: a list of root nodes and a map from
 * id text to node. setTree rebuilds both from server data and gives every node a "pid".
 * getChildCategories lists either the roots or one node's children, optionally led by a synthetic
 * "all" entry with id 0. The nodes handed out are the stored maps themselves, not copies.
 */
package cn.dordator.lbs.bean;

import cn.dordator.lbs.common.Q;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopTypeTree {

	/**
	 * Keys are the id as decimal text; id 5 is stored under "5". Only roots and their direct
	 * children are indexed, so deeper nodes cannot be looked up.
	 */
	protected static Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
	protected static List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	public static Map<String, Object> getNodeById(int id) {
		if (map == null)
			return null;
		return map.get(id + "");
	}

	public static String getTitleById(int id) {
		if (map == null)
			return "";
		Map<String, Object> category = map.get(id + "");
		if (category == null)
			return "";
		String title = (String) category.get("title");
		return title == null ? "" : title;
	}

	public static synchronized List<Map<String, Object>> getChildCategories(int pid, boolean needAll) {
		List<Map<String, Object>> rvalue = new ArrayList<Map<String, Object>>();
		Map<String, Object> all = new HashMap<String, Object>();
		all.put("id", 0);
		// Root level gets "全部类别". Under an unknown pid the title lookup gives "", so the entry
		// reads just "全部".
		all.put("title", pid == 0 ? "全部类别" : "全部" + getTitleById(pid));
		if (needAll) {
			rvalue.add(all);
		}
		if (pid == 0) {
			rvalue.addAll(data);
		} else {
			Map<String, Object> t = getNodeById(pid);
			if (t != null && t.containsKey("children")) {
				// A pid that is unknown, or whose node has no "children", gives only the optional
				// "all" entry or an empty list.
				rvalue.addAll(Q.<List<Map<String, Object>>>cast(t.get("children")));
			}
		}
		return rvalue;
	}

	/**
	 * Synchronized: two runs of the daemon's update_baseparams may rebuild the shared lists at once.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void setTree(List<Map<String, Object>> tree) {
		// Both are cleared before refilling, so the tree always reflects only the latest call.
		data.clear();
		map.clear();
		data.addAll(tree);
		for (Map<String, Object> t : data) {
			// Writes "pid" into the caller's own maps. Roots get the int 0, and each child gets
			// its parent's id object as read, for example a Long.
			t.put("pid", 0);
			// Ids must be Numbers. intValue makes a Long 3 or a Double 3.0 both map to "3", so
			// lookups by int still match.
			map.put(((Number) t.get("id")).intValue() + "", t);
			List<Map<String, Object>> children = Q.cast(t.get("children"));
			if (children != null) {
				for (Map<String, Object> c : children) {
					c.put("pid", t.get("id"));
					map.put(((Number) c.get("id")).intValue() + "", c);
				}
			}
		}
	}

}
