/*
 * Holds one notification message, built either from a row of the local message table or from a map
 * in the server's answer. The two factories treat time differently: the map path sends created_at
 * in seconds through the constructor, while the cursor path passes zero and then sets the stored
 * milliseconds directly. A new message starts with id 0 and status 1.
 */
package cn.dordator.lbs.entity;

import android.database.Cursor;

import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.base.Identifiable;

import java.util.Calendar;
import java.util.Map;

/**
 * 消息。status 1 为未读，2 为已读；createdAt 以秒给出，保存为毫秒。
 */
public class Message implements Identifiable<Long> {

	private static final long serialVersionUID = 3380434318327151837L;
	private long id;
	private long messageId;
	private int type;
	private String title;
	private String description;
	private String uri;
	private int status = 1;
	private Calendar createdAt = Calendar.getInstance();
	private int userId;

	public Message(long messageId, int type, String title, String description, String uri, long createdAt) {
		this.messageId = messageId;
		this.type = type;
		this.title = title;
		this.description = description;
		this.uri = uri;
		// Converts seconds to milliseconds, e.g. 1500 becomes 1500000; the product is computed as
		// a long.
		this.createdAt.setTimeInMillis(createdAt * 1000);
	}

	/**
	 * A row of the message table.
	 */
	public static Message create(Cursor c) {
		// The 0 created time is overwritten below, because the column already holds milliseconds
		// and must not go through the constructor's multiply by 1000.
		Message message = new Message(c.getLong(c.getColumnIndex("message_id")), c.getInt(c.getColumnIndex("type")),
				c.getString(c.getColumnIndex("title")), c.getString(c.getColumnIndex("description")),
				c.getString(c.getColumnIndex("uri")), 0);
		message.id = c.getLong(c.getColumnIndex("id"));
		message.status = c.getInt(c.getColumnIndex("status"));
		message.createdAt.setTimeInMillis(c.getLong(c.getColumnIndex("created_at")));
		// getColumnIndex gives -1 when the cursor has no user_id column, as with the table built
		// in DB, and userId then stays 0.
		int userIdColumn = c.getColumnIndex("user_id");
		if (userIdColumn >= 0) {
			message.userId = c.getInt(userIdColumn);
		}
		return message;
	}

	/**
	 * A message of the server's answer: id, type, title, description, uri, created_at (seconds).
	 */
	public static Message create(Map<?, ?> data) {
		// created_at arrives in seconds and is scaled by the constructor; the local id stays 0 and
		// status stays 1.
		return new Message(Utils.toLong(data.get("id")), Utils.toInt(data.get("type")),
				Utils.toSafeString(data.get("title")), Utils.toSafeString(data.get("description")),
				Utils.toSafeString(data.get("uri")), Utils.toLong(data.get("created_at")));
	}

	public Long getId() {
		return id;
	}

	public long getMessageId() {
		return messageId;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getUri() {
		return uri;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Calendar getCreatedAt() {
		return createdAt;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}
