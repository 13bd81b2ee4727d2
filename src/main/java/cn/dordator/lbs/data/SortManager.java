/*
 * Keeps a two-level category tree in static maps that load builds: the children of each parent id,
 * the entry for each id, and for each id a display list led by an "all" entry. Id 0 stands for the
 * root and for that leading entry. The getters read maps that stay null until load has run, and
 * isLoaded reports whether it has.
 */
package cn.dordator.lbs.data;

import android.text.TextUtils;

import app.json.JsonObject;

import cn.dordator.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SortManager {

	private static Map<Long, List<Map<String, Object>>> childrenById;
	private static Map<Long, List<Map<String, Object>>> listWithAllById;
	private static Map<Long, Map<String, Object>> itemById;
	private static boolean loaded = false;
	
	public static void load(List<Map<String, Object>> sort) {
		childrenById = new HashMap<Long, List<Map<String,Object>>>();
		listWithAllById = new HashMap<Long, List<Map<String,Object>>>();
		itemById = new HashMap<Long, Map<String,Object>>();
		
		List<Map<String, Object>> sortWithAll = new LinkedList<Map<String,Object>>(sort);
		JsonObject all = new JsonObject();
		all.put("id", 0l);
		all.put("title", "不限类别");
		sortWithAll.add(0, all);
		
		childrenById.put(0l, sort);
		listWithAllById.put(0l, sortWithAll);
		// Each top-level entry needs a Long "id" and a Boolean "leaf", since leaf is unboxed.
		// "pid" is written into the given maps in place, 0 for top-level entries and the parent's
		// id for children. For example, A(id 1) with child B(id 5) gives B.pid 1, and ids 1 and 5
		// share the list [all, A, indented B].
		for(Map<String, Object> e : sort) {
			e.put("pid", 0l);
			itemById.put((Long) e.get("id"), e);
			if (!(Boolean)e.get("leaf")) {
				childrenById.put((Long) e.get("id"), Utils.convertTo(e.get("children"), new ArrayList<Map<String, Object>>()));
				List<Map<String, Object>> listWithAll = new LinkedList<Map<String,Object>>();
				listWithAll.add(all);
				listWithAll.add(e);
				for(Map<String, Object> c : childrenById.get(e.get("id"))) {
					c.put("pid", e.get("id"));
					itemById.put((Long) c.get("id"), c);
					Map<String, Object> c2 = new HashMap<String, Object>(c);
					c2.put("title", "    " + c2.get("title"));
					listWithAll.add(c2);
					listWithAllById.put((Long) c.get("id"), listWithAll);
				}

				listWithAllById.put((Long) e.get("id"), listWithAll);
			} else {
				listWithAllById.put((Long) e.get("id"), listWithAllById.get(0l));
			}
		}
		loaded = true;
	}
	
	public static List<Map<String, Object>> getChildren(long id) {
		return childrenById.get(id);
	}
	
	/**
	 * A non-empty title yields a new list led by an entry with id 0 and that title: children [B]
	 * with "Any" give [Any, B]. If the id has no children, the result is empty. An empty title
	 * returns the stored list itself, which may be null.
	 */
	public static List<Map<String, Object>> getChildrenWithDefault(long id, String title) {
		List<Map<String, Object>> list = childrenById.get(id);
		if(!TextUtils.isEmpty(title)) {
			Map<String, Object> def = new HashMap<String, Object>();
			def.put("id", 0l);
			def.put("title", title);
			List<Map<String, Object>> result = new LinkedList<Map<String, Object>>();
			if(list != null) {
				result.add(def);
				result.addAll(list);
			}
			return result;
		}
		return list;
	}
	
	public static Map<String, Object> getItem(long id) {
		return itemById.get(id);
	}
	
	public static boolean isLoaded() {
		return loaded;
	}
	
}
