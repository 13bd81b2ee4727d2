/*
 * Keeps recent search keywords in the "keywords" table of RecentDB, one row per name and type,
 * with a save time in seconds and extras stored as JSON. Queries prefix-match names within one
 * type and return the newest 20 first. saveKeyword replaces any earlier row with the same name and
 * type, which moves a reused keyword back to the top.
 */
package cn.dordator.lbs.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.db.RecentDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Recent {

	/**
	 * s is a name prefix and t the type. Because "%" is appended for LIKE, any "%" or "_" inside s
	 * also acts as a wildcard. SQLite's LIKE ignores case only for ASCII letters.
	 */
	public static List<Map<String, Object>> queryKeywords(String s, String t) {
		SQLiteDatabase db = RecentDB.getWritableDb();
		Cursor curs = db.query("keywords", new String[] { "name", "extras" }, "type = ? and name like ?",
				new String[] { t, s + "%" }, null, null, "time desc", "20");
		List<Map<String, Object>> list = readCursor(curs);
		curs.close();
		return list;
	}

	/**
	 * Rows whose extras are null or empty are skipped, so the result can be shorter than the rows
	 * queryKeywords found.
	 */
	public static <T> List<T> queryExtras(String s, String t, Class<T> clazz) {
		List<Map<String, Object>> list = queryKeywords(s, t);
		List<T> r = new ArrayList<T>(list.size());
		for (Map<String, Object> map : list) {
			String extras = (String) map.get("extras");
			if (!TextUtils.isEmpty(extras)) {
				r.add(StringUtils.fromJson(extras, clazz));
			}
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> queryKeywordMaps(String s, String t) {
		// The raw cast rebrands the maps StringUtils.fromJson returns for Map.class. The key and
		// value types are not checked here.
		return (List) queryExtras(s, t, Map.class);
	}

	private static List<Map<String, Object>> readCursor(Cursor cursor) {
		List<Map<String, Object>> list = null;
		if (cursor.getCount() == 0) {
			list = new ArrayList<Map<String, Object>>();
		} else {
			list = new ArrayList<Map<String, Object>>(cursor.getCount());
			// Column 0 is name and column 1 is extras, following the projection order in
			// queryKeywords. "text1" repeats the name under a second key.
			while (cursor.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("text1", cursor.getString(0));
				map.put("name", cursor.getString(0));
				map.put("extras", cursor.getString(1));
				list.add(map);
			}
		}
		return list;
	}

	public static void saveKeywordWithoutExtras(String s, String type) {
		saveKeyword(s, type, null);
	}

	public static void deleteKeywordsByType(String type) {
		SQLiteDatabase db = RecentDB.getWritableDb();
		db.delete("keywords", "type = ?", new String[] { type });
	}

	public static void saveKeyword(String s, String type, Object extras) {
		SQLiteDatabase db = RecentDB.getWritableDb();
		// Deleting first keeps one row per name and type. The insert then gives it a fresh time,
		// so "time desc" lists it first.
		db.delete("keywords", "name = ? and type = ?", new String[] { s, type });

		ContentValues values = new ContentValues();
		values.put("name", s);
		values.put("type", type);
		// The time is in whole seconds, so two saves within the same second tie and their order
		// under "time desc" is not fixed.
		values.put("time", System.currentTimeMillis() / 1000);
		values.put("extras", StringUtils.toJson(extras));
		db.insert("keywords", "", values);
	}

}
