/*
 * Queries the lines table of TrainDB and returns rows as maps; both lookups pass their cursor to
 * readCursor and close it afterwards.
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
 * 车次，TrainDB的封装。
 * 
 */
public class TrainLine {
    public static List<Map<String, Object>> searchLines(String query) {
        List<Map<String, Object>> result;
        // An empty or null query returns an empty list without querying the database.
        if (TextUtils.isEmpty(query)) {
            result = new ArrayList<>();
        } else {
            // Matches codes by prefix, shortest codes first, at most 20 rows; query "G1" lists G1
            // before G10 and G101.
            Cursor cursor = TrainDB.getReadableDb().query("lines", new String[] { "code", "name" }, "code like ?", new String[] { query + "%" }, null, null, "LENGTH(code) asc, code asc, id asc", "20");
            result = readCursor(cursor);
            cursor.close();
        }
        return result;
    }

    public static Map<String, Object> findLine(String code) {
        Map<String, Object> result = null;
        if (!TextUtils.isEmpty(code)) {
            // A code value may join several codes with "/"; the four patterns match the whole
            // value or its first, middle or last part, so "G104" finds "G101/G104" but not
            // "G1041". With several hits the first row returned wins.
            Cursor cursor = TrainDB.getReadableDb().query("lines", new String[] { "code", "name" }, "code = ? or code like ? or code like ? or code like ?", new String[] { code, code + "/%", "%/" + code + "/%", "%/" + code }, null, null, null);
            List<Map<String, Object>> data = readCursor(cursor);
            cursor.close();
            if (data.size() != 0) {
                result = data.get(0);
            }
        }
        return result;
    }

    /**
     * Reads from the cursor's current position and leaves closing to the caller; text1/text2
     * repeat the code/name values.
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
                item.put("text2", cursor.getString(1));

                item.put("code", cursor.getString(0));
                item.put("name", cursor.getString(1));
                data.add(item);
            }
        }
        return data;
    }
}
