/*
 * Shows each developer log message as a long toast and also appends it, stamped with the current
 * time in milliseconds, to the dev_log table through a lazily created single DB helper.
 */
package cn.dordator.lbs.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.widget.Toast;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.common.UIHelper;

import java.util.Calendar;

public class DevLogOperator {
    private static DevLogOperator instance;
    private DB dbHelper;

    public static DevLogOperator getInstance() {
        if (instance == null) {
            instance = new DevLogOperator();
        }

        return instance;
    }

    private DevLogOperator() {
        dbHelper = new DB();
    }

    public void log(String message) {
        UIHelper.showToast(AppContext.instance, message, Toast.LENGTH_LONG);

        // The database is opened and closed on every call.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SQLiteStatement stat = db.compileStatement("insert into dev_log " +
                        "(message, created_at) values(?, ?)"
        );
        stat.bindString(1, message);
        stat.bindLong(2, Calendar.getInstance().getTimeInMillis());
        stat.execute();
        stat.close();

        db.close();
    }
}
