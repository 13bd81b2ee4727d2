/*
 * Lazily created single SQLiteOpenHelper for train.db, version 1, on the application context,
 * exposing only read access. onCreate and onUpgrade do nothing, so this helper creates no schema.
 */
package cn.dordator.lbs.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.dordator.lbs.AppContext;

public class TrainDB extends SQLiteOpenHelper {

	static TrainDB instance;

	private TrainDB() {
		super(AppContext.instance, "train.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public static TrainDB getInstance() {
		if (instance != null)
			return instance;
		return (instance = new TrainDB());
	}

	public static SQLiteDatabase getReadableDb() {
		return getInstance().getReadableDatabase();
	}

	/**
	 * Closes and clears the instance, so the next getInstance or getReadableDb reopens the
	 * database.
	 */
	public static void closeInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

}
