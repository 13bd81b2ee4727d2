/*
 * Opens the bus city database through one shared SQLiteOpenHelper, created on the first
 * getInstance call and reused afterwards; callers query it through getReadableDb.
 */
package cn.dordator.lbs.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.dordator.lbs.AppContext;

/**
 * 长途汽车城市库 bus.db（由 AppStart 从 assets/raw/bus.db 复制）
 */
public class BusDB extends SQLiteOpenHelper {

	static BusDB instance;

	private BusDB() {
		super(AppContext.instance, "bus.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public static BusDB getInstance() {
		if (instance != null)
			return instance;
		return (instance = new BusDB());
	}

	public static SQLiteDatabase getReadableDb() {
		return getInstance().getReadableDatabase();
	}

}
