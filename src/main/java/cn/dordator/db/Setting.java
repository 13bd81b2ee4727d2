/*
 * Stores key/value settings in the settings table, keeping each value as JSON text and copying
 * every put or remove into Configuration as well. The insert, update and delete statements are
 * compiled against the writable database on first use, cached in static fields and rebound on each
 * later call. loadAll reads every row back and parses each JSON value into an object.
 */
package cn.dordator.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.json.Json;

import cn.dordator.Application;
import cn.dordator.Configuration;

import java.util.ArrayList;
import java.util.List;

public class Setting {
    /**
     * Compiled lazily and kept for the life of the class, so all callers share these three
     * statements and their bindings.
     */
    private static SQLiteStatement insertStatement;
    private static SQLiteStatement updateStatement;
    private static SQLiteStatement deleteStatement;
    public String key;
    public Object value;

    /**
     * Writes one setting, choosing between update and insert by first counting the rows that
     * already hold the key.
     */
    public static <T> void put(String key, Object value) {
        Cursor cursor = Application.getReadableDatabase().rawQuery(
                "select count(1) from settings where key = ?", new String[] { key });
        // A count query always returns exactly one row, so the cursor is moved to it without
        // checking the result.
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();

        // Configuration changes before the database write, so the in-memory value is already set
        // if the write later throws.
        Configuration.put(key, value);

        // When the key occurs in several rows, the update statement changes all of them.
        if (count > 0) {
            if (updateStatement == null) {
                updateStatement = Application.getWritableDatabase().compileStatement(
                        "update settings set value=? where key=?");
            }
            // The value is saved as JSON, so loadAll must parse it back with Json.parse.
            updateStatement.bindString(1, Json.toJson(value));
            updateStatement.bindString(2, key);
            updateStatement.execute();
        } else {
            if (insertStatement == null) {
                insertStatement = Application.getWritableDatabase().compileStatement(
                        "insert into settings (key, value) values(?, ?)");
            }
            insertStatement.bindString(1, key);
            insertStatement.bindString(2, Json.toJson(value));
            insertStatement.execute();
        }
    }

    public static void remove(String key) {
        if (deleteStatement == null) {
            deleteStatement = Application.getWritableDatabase().compileStatement(
                    "delete from settings where key = ?");
        }
        deleteStatement.bindString(1, key);
        deleteStatement.execute();
        Configuration.remove(key);
    }

    /**
     * Returns a new list of every stored row in query order, or an empty list when the table is
     * empty.
     */
    public static List<Setting> loadAll() {
        Cursor cursor = Application.getReadableDatabase().rawQuery(
                "select key, value from settings", null);
        List<Setting> settings = new ArrayList<>();
        while (cursor.moveToNext()) {
            Setting setting = new Setting();
            setting.key = cursor.getString(0);
            setting.value = Json.parse(cursor.getString(1));

            settings.add(setting);
        }
        cursor.close();

        return settings;
    }
}
