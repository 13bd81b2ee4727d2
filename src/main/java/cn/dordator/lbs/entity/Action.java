package cn.dordator.lbs.entity;

import android.util.Log;

import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.entity.base.Identifiable;

import java.text.ParseException;
import java.util.Calendar;

/**
 * 活动
 */
public class Action implements Identifiable<Long> {

	private static final long serialVersionUID = 4436375580386930245L;
	private long id;
	private String title;
	private String description;
	private String content;
	private String image;
	private String start_at;
	private String end_at;
	private int status;
	private int user_count;
	private int user_status;
	private int comment_count;

	public Long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getContent() {
		return content;
	}

	public String getImage() {
		return image;
	}

	public String getStartAt() {
		return start_at;
	}

	public String getEndAt() {
		return end_at;
	}

	public Calendar getStartAtCal() {
		Calendar cal = Calendar.getInstance();
		try {
			// Expects FMT_DATE_DAY form, like Gift. On a parse error, or before the date is known
			// (an action opened by its id alone), the current time is returned.
			cal.setTime(Format.FMT_DATE_DAY.parse(start_at));
		} catch (ParseException | NullPointerException e) {
			Log.e("ENTITY ERROR", e.getMessage());
		}
		return cal;
	}

	/**
	 * 2 means the activity has ended.
	 */
	public int getStatus() {
		return status;
	}

	public int getUserCount() {
		return user_count;
	}

	/**
	 * 0 means the user has not joined.
	 */
	public int getUserStatus() {
		return user_status;
	}

	public int getCommentCount() {
		return comment_count;
	}

	public void setCommentCount(int commentCount) {
		this.comment_count = commentCount;
	}
}
