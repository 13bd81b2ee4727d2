/*
 * Opens the local lbs.db and, on first creation only, builds the message table that
 * Message.create(Cursor) reads, plus a dev_log table of timestamped text.
 */
package cn.dordator.lbs.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.dordator.lbs.AppContext;

/**
 * 本地库 lbs.db：消息表 message 与开发日志表 dev_log。
 */
public class DB extends SQLiteOpenHelper {

	public DB() {
		super(AppContext.instance, "lbs.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// created_at holds milliseconds, matching Message.create(Cursor); the table has no user_id
		// column.
		db.execSQL("create table message (id integer primary key autoincrement, message_id integer, type integer, "
				+ "title text, description text, uri text, status integer, created_at integer)");
		db.execSQL("create table dev_log (message text, created_at integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
