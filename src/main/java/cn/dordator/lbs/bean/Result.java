/*
 * Holds a server reply decoded by Gson into a status, a type and a message of any JSON shape.
 * Callers read the message through typed getters that only cast, so the caller must know the shape
 * it expects. getPager turns a map message into a page-numbered or id-cursor pager, and a plain
 * list into a single page. Success requires status 0 and type "SUCCESS" together.
 */
package cn.dordator.lbs.bean;

import android.content.Context;

import cn.dordator.lbs.AppException;
import cn.dordator.lbs.common.UIHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Result extends Base {

	private int status;
	private String type;
	/**
	 * Gson fills this Object field with a Map, List, String, Boolean or, through the number policy
	 * below, a Long or Double.
	 */
	private Object message;
	private String rawResponse;

	/**
	 * Whole numbers in a message read as Long, so an id shows as "1" where it is put in a text.
	 */
	private static Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	public Result() {
		super();
	}

	/**
	 * A non-zero status drops the message and sets type "INFO". Such a result is never a success,
	 * and getMessageString returns null for it.
	 */
	public Result(int status, Object message) {
		super();
		if (status == 0) {
			this.status = 0;
			this.message = message;
			this.type = "SUCCESS";
		} else {
			this.status = status;
			this.type = "INFO";
		}
	}

	public boolean isSuccess() {
		return this.status == 0 && "SUCCESS".equalsIgnoreCase(this.type);
	}

	/**
	 * Any failure ends in a null return rather than an exception. That includes an empty response:
	 * Gson yields null for it, and setting rawResponse then throws inside the try.
	 */
	public static Result parse(String response) throws AppException {
		Result res = null;
		try {
			res = gson.fromJson(response, Result.class);
			res.rawResponse = response;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public int getStatus() {
		return status;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public String getMessageString() {
		// Throws ClassCastException when the message is not a String, for example a Long or a Map.
		return (String) message;
	}

	public String getType() {
		return type;
	}

	@SuppressWarnings("unchecked")
	public <T> T getMessage() {
		return (T) message;
	}

	public List<Map<String, String>> getStringMapList() {
		List<Map<String, String>> list = getMessage();
		return list;
	}

	public Map<String, String> getStringMap() {
		Map<String, String> map = getMessage();
		return map;
	}

	public List<Map<String, Object>> getMapList() {
		return getMessage();
	}

	public Map<String, Object> getMap() {
		return getMessage();
	}

	public String getString() {
		return getMessage();
	}

	@SuppressWarnings("unchecked")
	public Pager getPager() {
		Pager p = null;
		if (getMessage() instanceof Map) {
			Map<String, Object> map = getMessage();
			if (map.containsKey("page")) {
				CommonPager cp = new CommonPager();
				p = cp;
				cp.page = ((Number) map.get("page")).intValue();
				cp.total = ((Number) map.get("total")).intValue();
				cp.max_page = ((Number) map.get("max_page")).intValue();
			} else if (map.containsKey("last_id")) {
				SincePager sp = new SincePager();
				p = sp;
				sp.has_more = (Boolean) map.get("has_more");
				sp.last_id = ((Number) map.get("last_id")).intValue();
				sp.since_id = ((Number) map.get("since_id")).intValue();
			}
			if (p != null) {
				p.perpage = ((Number) map.get("perpage")).intValue();
				p.extras = (Map<String, Object>) map.get("extras");
				p.data = (List<Map<String, Object>>) map.get("data");
				// Only map replies get a time stamp; the plain-list branch leaves lastUpdate at 0.
				p.lastUpdate = System.currentTimeMillis();

				if (p.extras == null) {
					p.extras = new HashMap<String, Object>();
				}
			}
		} else if (getMessage() instanceof List) {
			// 纯列表当作只有一页
			p = new CommonPager();
			((CommonPager) p).page = 1;
			// For a list of 5 items this gives page 1, total 5, perpage 5 and max_page 1.
			p.data = getMessage();
			((CommonPager) p).total = p.data.size();
			p.perpage = p.data.size();
			((CommonPager) p).max_page = 1;
			p.extras = new HashMap<String, Object>();
		}
		return p;
	}

	@Override
	public String toString() {
		// Serialises with the same Gson, so rawResponse is included in the text.
		return String.format("RESULT: %s", gson.toJson(this));
	}

	public static class CommonPager extends Pager {
		public int page;
		public int total;
		public int max_page;

	}

	public static abstract class Pager {
		public int perpage;
		public Map<String, Object> extras;
		public List<Map<String, Object>> data;
		public long lastUpdate;

	}

	public static class SincePager extends Pager {
		public boolean has_more;
		public int last_id;
		public int since_id;
	}

	public void showErrorToast(Context ctx) {
		// For a failed result built by the two-argument constructor the message is null, so the
		// toast gets null text.
		if (!isSuccess()) {
			UIHelper.showShortToast(ctx, getMessageString());
		}
	}
}
