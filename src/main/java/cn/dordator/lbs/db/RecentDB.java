/*
 * Lazily created single SQLiteOpenHelper for recent.db, version 1, on the application context.
 * onCreate and onUpgrade do nothing, so this helper creates and migrates no tables.
 */
package cn.dordator.lbs.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.dordator.lbs.AppContext;

public class RecentDB extends SQLiteOpenHelper {

	static RecentDB instance;

	private RecentDB() {
		super(AppContext.instance, "recent.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public static RecentDB getInstance() {
		if (instance != null)
			return instance;
		return (instance = new RecentDB());
	}

	public static SQLiteDatabase getWritableDb() {
		return getInstance().getWritableDatabase();
	}

	/**
	 * Closes and clears the instance, so the next getInstance builds a fresh helper.
	 */
	public static void closeInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

}
