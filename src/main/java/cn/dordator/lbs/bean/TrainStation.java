/*
 * Looks up stations in the stations table of TrainDB and returns each row as a map whose text1 and
 * name keys both hold the station name and whose code key holds code_12306. searchStations lists
 * up to 20 prefix matches; findStation returns the exact-name row or null.
 */
package cn.dordator.lbs.bean;

import android.database.Cursor;
import android.text.TextUtils;

import cn.dordator.lbs.db.TrainDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 车站，TrainDB的封装。
 * 
 */
public class TrainStation {
    public static List<Map<String, Object>> searchStations(String query) {
        Cursor cursor;
        List<Map<String, Object>> result;

        if (TextUtils.isEmpty(query)) {
            result = new ArrayList<>();
        } else {
            // The same trailing-% pattern is bound to all three columns, so a station matches when
            // its jpcode, pycode or name starts with the input.
            query = query + "%";
            // Shorter jpcode values sort first, then pycode, then id, and the limit caps the list
            // at 20 rows.
            cursor = TrainDB.getReadableDb().query("stations", new String[] { "name", "code_12306" }, "jpcode like ? or pycode like ? or name like ?", new String[] { query, query, query }, null, null, "LENGTH(jpcode) asc, pycode asc, id asc", "20");
            result = readCursor(cursor);
            cursor.close();
        }
        return result;
    }

    public static Map<String, Object> findStation(String name) {
        Map<String, Object> result = null;
        if (!TextUtils.isEmpty(name)) {
            Cursor cursor = TrainDB.getReadableDb().query("stations", new String[] { "name", "code_12306" }, "name=?", new String[] { name }, null, null, null, null);
            List<Map<String, Object>> data = readCursor(cursor);
            cursor.close();
            if (data.size() > 0) {
                result = data.get(0);
            }
        }
        return result;
    }

    /**
     * Reads from the cursor's current position and leaves closing to the caller; an empty cursor
     * gives an empty list.
     */
    private static List<Map<String, Object>> readCursor(Cursor cursor) {
        List<Map<String, Object>> data;

        if (cursor.getCount() == 0) {
            data = new ArrayList<>();
        } else {
            data = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Map<String, Object> item = new HashMap<>();
                item.put("text1", cursor.getString(0));
                item.put("name", cursor.getString(0));
                item.put("code", cursor.getString(1));
                data.add(item);
            }
        }
        return data;
    }
}
