/*
 * Holds one user's entry in a prize draw: the draw and user it links, the user's name and whether
 * they won. The creation time arrives as epoch seconds and becomes a Calendar only when
 * getCreatedAt formats it.
 */
package cn.dordator.lbs.entity;

import cn.dordator.lbs.entity.base.Identifiable;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * 参与抽奖的用户
 */
public class ActionUser implements Identifiable<Long> {

	private static final long serialVersionUID = -5050274696625534506L;
	private long id;
	private boolean is_winner;
	private long action_id;
	private long user_id;
	private String user_name;
	private long created_at;
	private Calendar createdAt;

	public long getActionId() {
		return action_id;
	}

	public long getUserId() {
		return user_id;
	}

	public String getUserName() {
		return user_name;
	}

	public boolean isWinner() {
		return is_winner;
	}

	public String getCreatedAt(DateFormat fmt) {

		return fmt.format(getCreatedAtCal().getTime());
	}

	private Calendar getCreatedAtCal() {
		if (createdAt == null) {
			Calendar cal = Calendar.getInstance();
			// Seconds are scaled to milliseconds, e.g. 1500000000 becomes 1500000000000, and the
			// Calendar is cached so later calls reuse it.
			cal.setTimeInMillis(created_at * 1000l);
			createdAt = cal;
		}
		return createdAt;
	}

	@Override
	public Long getId() {
		return id;
	}

}
