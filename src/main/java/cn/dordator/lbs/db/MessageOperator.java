package cn.dordator.lbs.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.apache.commons.lang.StringUtils;

import cn.dordator.lbs.bean.data.ListResponse;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息操作。
 */
public class MessageOperator {

	/**
	 * Created lazily on the first getInstance call; every caller then shares this one instance.
	 */
	private static MessageOperator instance = null;

	private DB database = new DB();

	public static MessageOperator getInstance() {
		if (instance == null) {
			instance = new MessageOperator();
		}
		return instance;
	}

	private MessageOperator() {
	}

	/**
	 * 持久化消息，并返回新插入的记录
	 */
	public final Message insertMessage(Message message) {
		// Stores the message, then reads the row back so the returned object carries the id the
		// database assigned.
		SQLiteDatabase db = database.getWritableDatabase();
		SQLiteStatement stmt = db
				.compileStatement("insert into message (message_id, type, title, description, uri, status, created_at) "
						+ "values(?, ?, ?, ?, ?, ?, ?)");
		// message_id
		stmt.bindLong(1, message.getMessageId());
		// type
		stmt.bindLong(2, message.getType());
		// title
		stmt.bindString(3, message.getTitle());
		// content
		stmt.bindString(4, message.getDescription());
		// uri
		stmt.bindString(5, message.getUri());
		// status
		stmt.bindLong(6, message.getStatus());
		// created_at
		stmt.bindLong(7, message.getCreatedAt().getTimeInMillis());
		stmt.execute();
		db.close();

		// 然后重新从持久化层读取一次，以得到新ID
		try {
			long messageId = message.getMessageId();
			int type = message.getType();
			// The row is found again by message_id and type. If several rows share that pair, the
			// first one the cursor returns is used. No match throws a RuntimeException.
			Cursor cursor = database
					.getReadableDatabase()
					.rawQuery(
							"select * from message where message_id = ? and type = ?",
							new String[] { messageId + "", type + "" });
			if (!cursor.moveToFirst()) {
				cursor.close();
				throw new Exception("object not found");
			}
			return Message.create(cursor);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public final void markRead(long id) {
		SQLiteDatabase db = database.getWritableDatabase();
		SQLiteStatement stmt = db
				.compileStatement("update message set status = ? where id = ?");
		// status
		stmt.bindLong(1, 2);
		// id
		stmt.bindLong(2, id);
		stmt.execute();
		db.close();
	}

	/**
	 * 删除本地消息。
	 */
	public final void deleteMessages(List<Message> messages) {
		SQLiteDatabase db = database.getWritableDatabase();
		List<Long> ids = Q.collectValues(messages, "getId", Long.class);
		// The ids are joined with commas and placed straight into the IN list.
		SQLiteStatement stmt = db.compileStatement("delete from message "
				+ "where id in (" + StringUtils.join(ids, ",") + ")");
		stmt.execute();
		db.close();
	}

	public final int getUnreadCount() {
		Cursor cursor = database.getReadableDatabase().rawQuery(
				"select * from message where status = ?", new String[] { "1" });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * 读取本地的消息列表。
	 */
	public final ListResponse loadMessagePage(long beginId) {
		List<Message> messages = new ArrayList<Message>();
		// Asks for 21 rows, one more than the page size of 20. A 21st row only shows that more
		// exist, and it is dropped before returning.
		Cursor cursor = database
				.getReadableDatabase()
				.rawQuery(
						"select * from message where id < ? order by created_at desc limit ?",
						new String[] { beginId + "", (20 + 1) + "" });
		long nextCursor = 0;
		if (cursor.moveToFirst()) {
			do {
				messages.add(Message.create(cursor));
				// Ends as column 0 of the last row read. It stays 0 when no row matches.
				nextCursor = cursor.getLong(0);
			} while (cursor.moveToNext());
		}
		boolean hasMore;
		if (messages.size() > 20) {
			hasMore = true;
			messages.remove(messages.size() - 1);
			// The next page starts after the last row kept, so the extra row is not skipped.
			nextCursor = messages.get(messages.size() - 1).getId();
		} else {
			hasMore = false;
		}
		return new ListResponse(messages, hasMore, nextCursor);
	}
}
