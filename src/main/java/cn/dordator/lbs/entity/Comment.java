/*
 * Read-only view of a review as the server delivers it: the text, the author, the reviewed
 * entity's id and a creation time kept as epoch seconds.
 */
package cn.dordator.lbs.entity;

import cn.dordator.lbs.entity.base.Identifiable;

import java.util.Calendar;

/**
 * 点评
 */
public class Comment implements Identifiable<Long> {
	private static final long serialVersionUID = 6922779460510773088L;
	private long id;
	private String content;
	private String user_nickname;
	private long user_id;
	private long entity_id;
	private long created_at;
	private Calendar createdAt;

	public String getContent() {

		// Surrounding whitespace is stripped on every read; the stored text is left unchanged.
		return content.trim();
	}

	public Calendar getCreatedAtCal() {
		if (createdAt == null) {
			Calendar cal = Calendar.getInstance();
			// Seconds are scaled to milliseconds, and the Calendar is built once and then reused.
			cal.setTimeInMillis(created_at * 1000l);
			createdAt = cal;
		}
		return createdAt;
	}

	public String getUserNickname() {
		return user_nickname;
	}

	public long getUserId() {
		return user_id;
	}

	/**
	 * 获得点评实体ID
	 */
	public long getEntityId() {
		return entity_id;
	}

	@Override
	public Long getId() {
		return id;
	}

}
