/*
 * Runs prefix searches over the bus database's city table and an exact station lookup in the train
 * database. Every cursor is turned into a list of maps by toMapList and closed afterwards. The
 * start and end city searches differ only in the flag column they require, st or en. Each search
 * returns at most 20 rows.
 */
package cn.dordator.lbs.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.dordator.lbs.db.BusDB;
import cn.dordator.lbs.db.TrainDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusCity {
	public static List<Map<String, Object>> searchBusStartCities(String titie) {
		List<Map<String, Object>> ret = null;
		// Null or empty input returns an empty list without opening the database.
		if (TextUtils.isEmpty(titie)) {
			ret = new ArrayList<Map<String, Object>>();
		} else {
			// The trailing % makes LIKE a prefix match on jpcode, pycode or name, so "bj" finds
			// rows where any of them starts with bj. The text is bound as an argument. Results
			// sort by shorter jpcode first, then pycode, then id.
			String search = titie + "%";
			SQLiteDatabase db = BusDB.getReadableDb();
			Cursor cursor = db.query("city", new String[] { "name" }, "st = 1 and (jpcode like ? or pycode like ? or name like ?)",
					new String[] { search, search, search }, null, null, "LENGTH(jpcode) asc, pycode asc, id asc", "20");
			ret = toMapList(cursor);
			cursor.close();
		}
		return ret;
	}

	public static List<Map<String, Object>> searchBusEndCities(String titie) {
		List<Map<String, Object>> ret = null;
		if (TextUtils.isEmpty(titie)) {
			ret = new ArrayList<Map<String, Object>>();
		} else {
			String search = titie + "%";
			SQLiteDatabase db = BusDB.getReadableDb();
			Cursor cursor = db.query("city", new String[] { "name" }, "en = 1 and (jpcode like ? or pycode like ? or name like ?)",
					new String[] { search, search, search }, null, null, "LENGTH(jpcode) asc, pycode asc, id asc", "20");
			ret = toMapList(cursor);
			cursor.close();
		}
		return ret;
	}

	/**
	 * Looks up the stations table by exact name and keeps only the first row. It returns null for
	 * empty input or when nothing matches. Because toMapList reads only column 0, the map holds
	 * the station name under both keys.
	 */
	public static Map<String, Object> findTrainStation(String city) {
		Map<String, Object> ret = null;
		if (!TextUtils.isEmpty(city)) {
			SQLiteDatabase db = TrainDB.getReadableDb();
			Cursor cursor = db.query("stations", new String[] { "name", "code_12306" }, "name=?", new String[] { city }, null, null, null,
					null);
			List<Map<String, Object>> mapList = toMapList(cursor);
			cursor.close();
			if (mapList.size() > 0) {
				ret = mapList.get(0);
			}
		}
		return ret;

	}

	/**
	 * Copies column 0 of each row into a new map under both text1 and name, with the list presized
	 * to the row count. It leaves the cursor open; each caller closes it after this returns.
	 */
	private static List<Map<String, Object>> toMapList(Cursor cursor) {
		List<Map<String, Object>> ret;
		if (cursor.getCount() == 0) {
			ret = new ArrayList<Map<String, Object>>();
		} else {
			ret = new ArrayList<Map<String, Object>>(cursor.getCount());
			while (cursor.moveToNext()) {
				Map<String, Object> mm = new HashMap<String, Object>();
				mm.put("text1", cursor.getString(0));
				mm.put("name", cursor.getString(0));
				ret.add(mm);
			}
		}
		return ret;
	}

}
