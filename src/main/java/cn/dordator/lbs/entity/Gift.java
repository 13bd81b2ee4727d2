/*
 * Describes a gift that can be exchanged, with its value, stock counts, image, description and
 * validity window. Dates are kept as strings and parsed with Format.FMT_DATE_DAY into a new
 * Calendar on every call. On a parse failure the error is logged and the current time is returned,
 * except for the end date.
 */
package cn.dordator.lbs.entity;

import android.util.Log;

import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.entity.base.Identifiable;

import java.text.ParseException;
import java.util.Calendar;

/**
 * 赠品
 */
public class Gift implements Identifiable<Long> {

	private static final long serialVersionUID = -747224143293715817L;
	private long id;
	private String name;
	private int value;
	private int left;
	private int exchanged;
	private String image;
	private String started_at;
	private String ended_at;
	private String description;
	private String exchanged_at;
	private int is_sendout;

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public int getLeft() {
		return left;
	}

	public int getValue() {
		return value;
	}

	public int getExchanged() {
		return exchanged;
	}

	public String getStartedAt() {

		return started_at;
	}

	public String getEndedAt() {

		return ended_at;

	}

	public Calendar getStartedAtCal() {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(Format.FMT_DATE_DAY.parse(started_at));
		} catch (ParseException e) {
			Log.e("ENTITY ERROR", e.getMessage());
		}
		return cal;
	}

	public String getSendoutStatus() {

		// Any nonzero is_sendout counts as shipped.
		return this.is_sendout == 0 ? "未发货" : "已发货";
	}

	public boolean isUserExchanged() {
		// A present exchange time is what marks the current user as having exchanged this gift.
		return exchanged_at != null;
	}

	public Calendar getExchangedAtCal() {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(Format.FMT_DATE_DAY.parse(exchanged_at));
		} catch (ParseException e) {
			Log.e("ENTITY ERROR", e.getMessage());
		}
		return cal;
	}

	public Calendar getEndedAtCal() {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(Format.FMT_DATE_DAY.parse(ended_at));
		} catch (ParseException e) {
			// An unparsable end date yields one year from now, so the fallback lies in the future
			// rather than at the present moment.
			cal.add(Calendar.YEAR, 1);
			Log.e("ENTITY ERROR", e.getMessage());
		}

		return cal;
	}

	public String getDescription() {
		return description;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public Long getId() {
		return id;
	}

}
