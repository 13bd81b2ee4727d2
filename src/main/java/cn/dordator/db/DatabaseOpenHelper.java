/*
 * Opens the SQLite database whose name and version come from configuration, and creates a single
 * settings table of key and value text columns. Upgrades run one version at a time: for each
 * version after the old one, a public method named doUpgrade_N is looked up by reflection and
 * invoked on this helper, so supporting a new version means adding a matching public method.
 */
package cn.dordator.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.dordator.lbs.AppContext;
import cn.dordator.Configuration;

import java.lang.reflect.Method;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
    public DatabaseOpenHelper() {
        // Both configuration values are cast directly, so db.version must be stored as an Integer.
        super(AppContext.instance, (String)Configuration.get("db.name"), null,
                (Integer)Configuration.get("db.version"));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: going from 1 to 3 tries doUpgrade_2 and then doUpgrade_3; a method that is
        // absent or throws is passed over and the loop continues.
        while(oldVersion < newVersion) {
            String methodName = String.format("doUpgrade_%d", ++oldVersion);
            try {
                Method method = getClass().getMethod(methodName, SQLiteDatabase.class);
                method.invoke(this, db);
            } catch (NoSuchMethodException e) {
            } catch (Exception e) {
            }
        }
    }

    public void doUpgrade_2(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * The table is dropped before it is created, so calling this from an upgrade discards every
     * stored setting.
     */
    private static void createTables(SQLiteDatabase db) {
        db.execSQL("drop table if exists " + "settings");
        db.execSQL("create table if not exists " + "settings"
                + " ( "
                + " key varchar(80) not null, "
                + " value text not null "
                + " )");
    }
}
