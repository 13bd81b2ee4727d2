package cn.dordator;

import android.database.sqlite.SQLiteDatabase;

import cn.dordator.db.DatabaseOpenHelper;
import cn.dordator.http.LazyImageLoader;
import cn.dordator.lbs.AppContext;

/**
 * The older version's name for the application, which is the version's AppContext: the context
 * is AppContext.instance. Kept here is what only the older classes share: the debug switch, their
 * API client, image loader and settings database.
 */
public class Application {
	public static boolean debug = false;
	public static LazyImageLoader imageLoader = new LazyImageLoader();
	public static Api api = new cn.dordator.lbs.Api();

	/**
	 * One settings database per application, kept in AppContext's memory store.
	 */
	private static synchronized DatabaseOpenHelper database() {
		if (!AppContext.hasInMemory("db.helper")) {
			AppContext.putInMemory("db.helper", new DatabaseOpenHelper());
		}
		return AppContext.getFromMemory("db.helper");
	}

	public static SQLiteDatabase getReadableDatabase() {
		return database().getReadableDatabase();
	}

	public static SQLiteDatabase getWritableDatabase() {
		return database().getWritableDatabase();
	}
}
