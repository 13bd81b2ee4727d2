/*
 * Base for SQLite helpers whose databases come from packaged assets, giving subclasses row-to-map
 * queries, statement execution and a background executor. queryList turns each cursor row into a
 * map keyed by column name, converting cells by the Class given for each column index; queryOne
 * appends a limit when needed and returns the first map; execute switches to a writable database
 * when needed. The executor is static, so all subclasses share one single-thread queue and their
 * submitted tasks run one after another.
 */
package cn.dordator.lbs;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AssetsDataManager extends SQLiteAssetHelper {
    /**
     * Created lazily by submit or by createExecutor; null after shutdownExecutor until the next
     * submit.
     */
    static ExecutorService executor;

    public AssetsDataManager(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public AssetsDataManager(Context context, String name, String filePath,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, filePath, factory, version);
    }

    public interface OnQueryDone {
        void onDone(Object obj);
    }

    /**
     * Returns null for an empty sql, otherwise one map per row; null cells are left out of the
     * map, and rows whose cells are all null are dropped. types[i] chooses how column i is read: a
     * null or missing entry reads a string, boolean types read a long and turn nonzero into true
     * (2 gives true, 0 false), other Number types fall back to a long, byte[] reads a blob, and
     * anything else reads a string. A null db means the readable database.
     */
    protected List<Map<String, Object>> queryList(String sql, String[] params,
            Class[] types, SQLiteDatabase db) {
        List<Map<String, Object>> datalist = null;
        if (db == null) {
            db = getReadableDatabase();
        }
        if (TextUtils.isEmpty(sql)) {
            datalist = null;
        } else {
            SQLiteCursor cursor = (SQLiteCursor) db.rawQuery(sql,
                    (params == null ? new String[0] : params));
            if (cursor != null) {
                datalist = new ArrayList<Map<String, Object>>(
                        cursor.getCount());
                List<String> columns = new ArrayList<String>(
                        cursor.getColumnCount());
                final int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    columns.add(cursor.getColumnName(i));
                }
                while (cursor.moveToNext()) {
                    Map<String, Object> data = new HashMap<String, Object>();
                    for (int i = 0; i < columnCount; i++) {
                        String columnName = columns.get(i);
                        Object cell;
                        if (types != null && i < types.length) {
                            if (types[i] == null) {
                                cell = cursor.getString(i);
                            } else if (cursor.isNull(i)) {
                                cell = null;
                            } else if (types[i].equals(Boolean.class)
                                    || types[i].equals(boolean.class)) {
                                cell = cursor.getLong(i);
                                if (cell != null) {
                                    cell = ((Number) cell).intValue() != 0;
                                }
                            } else if (types[i].equals(Float.class)
                                    || types[i].equals(float.class)) {
                                cell = cursor.getFloat(i);
                            } else if (types[i].equals(Double.class)
                                    || types[i].equals(double.class)) {
                                cell = cursor.getDouble(i);
                            } else if (types[i].equals(Long.class)
                                    || types[i].equals(long.class)) {
                                cell = cursor.getLong(i);
                            } else if (types[i].equals(Integer.class)
                                    || types[i].equals(int.class)) {
                                cell = cursor.getInt(i);
                            } else if (Number.class
                                    .isAssignableFrom(types[i])
                                    || types[i].equals(int.class)
                                    || types[i].equals(long.class)
                                    || types[i].equals(short.class)) {
                                cell = cursor.getLong(i);
                            } else if (types[i].equals(byte[].class)) {
                                cell = cursor.getBlob(i);
                            } else {
                                cell = cursor.getString(i);
                            }
                        } else {
                            cell = cursor.getString(i);
                        }
                        if (cell != null) {
                            data.put(columnName, cell);
                        }
                    }
                    if (data.size() > 0) {
                        datalist.add(data);
                    }
                }
                cursor.close();
            } else {
                datalist = new ArrayList<Map<String, Object>>();
            }
        }
        return datalist;
    }

    /**
     * Appends " limit 0,1" unless the statement already ends with limit n or limit n,m in any
     * letter case: "select * from t limit 5" stays as it is, while "select * from t" becomes
     * "select * from t limit 0,1". Returns the first row's map, or null when no row has a non-null
     * cell.
     */
    protected Map<String, Object> queryOne(String sql, String[] params,
            Class[] types, SQLiteDatabase db) {
        Map<String, Object> result = null;
        // add a limit only if the statement has none yet
        if (!sql.matches("(?is).+limit\\s*\\d+(\\s*,\\s*\\d+)?\\s*?$")) {
            sql += " limit 0,1";
        }
        if (!TextUtils.isEmpty(sql)) {
            List<Map<String, Object>> data = queryList(sql, params, types, db);
            if (data.size() > 0) {
                result = data.get(0);
            }
        }
        return result;
    }

    /**
     * A null or read-only db is replaced by the writable database; null params run as an empty
     * argument array, and an empty sql does nothing.
     */
    protected void execute(final String sql, final Object[] params,
            SQLiteDatabase db) {
        if (db == null || db.isReadOnly()) {
            db = getWritableDatabase();
        }
        if (!TextUtils.isEmpty(sql)) {
            db.execSQL(sql, params == null ? new Object[0] : params);
        }
    }

    protected void execute(final String sql, Object[] params) {
        execute(sql, params, null);
    }

    protected void submit(Runnable task) {
        if (executor == null) {
            createExecutor();
        }
        if (task != null)
            executor.submit(task);
    }

    /**
     * Setting executor to null makes the next submit create a new one.
     */
    public static void shutdownExecutor() {
        if (executor != null) {
            executor.shutdown();
        }
        executor = null;
    }

    /**
     * Any previous executor is shut down, which lets its already submitted tasks finish but
     * accepts no new ones; submit then uses the new single-thread executor.
     */
    public static void createExecutor() {
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();
    }
}
