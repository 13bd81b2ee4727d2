/*
 * Collects string helpers used across the app: date parsing and a relative "time ago" label built
 * on the Format patterns, lenient number and boolean parsing, URL query parsing, building and
 * encoding, Gson-based JSON conversion, joining and concatenation, camelCase and underscore
 * conversion, and setters that attach Android text spans. Parsing helpers swallow parse errors and
 * return null, zero, false or a given default. concat is the one helper with shared mutable state,
 * a buffer guarded by synchronization.
 */
package cn.dordator.lbs.common;

import android.graphics.Bitmap;
import android.graphics.MaskFilter;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.MaskFilterSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.Format;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	private final static Gson gson = new Gson();

	/**
	 * Returns null when dateStr does not match FMT_DATE_FULL_SECOND.
	 */
	public static Date parseDate(String dateStr) {
		Date result = null;
		try {
			result = Format.FMT_DATE_FULL_SECOND.parse(dateStr);
		} catch (ParseException e) {
		}
		return result;
	}

	public static String formatRelativeDate(Date date) {
		String result = "";
		Calendar now = Calendar.getInstance();
		// Same day by FMT_DATE_DAY: the label comes from elapsed time, e.g. 90 minutes ago gives
		// hours 1 and "1小时前", 45 seconds ago gives "刚刚".
		if (Format.FMT_DATE_DAY.format(now.getTime()).equals(
				Format.FMT_DATE_DAY.format(date))) {

			int hours = (int) ((now.getTimeInMillis() - date.getTime()) / 3600000);
			int mins = (int) ((now.getTimeInMillis() - date.getTime()) / 60000);
			result = hours == 0 ? (mins == 0 ? "刚刚" : mins + "分钟前")
					: (hours + "小时前");
		} else {
			// Counts local calendar days: 1 gives "昨天", 2 gives "前天", 3 to 10 give "N天前", over
			// 10 give the formatted day. A negative count leaves "".
			TimeZone zone = TimeZone.getDefault();
			// Each instant is shifted by the default zone's offset before dividing by a day in ms,
			// so both are floored to local midnight; 23:50 yesterday and 00:10 today give 1 though
			// only 20 minutes apart.
			int days = (int) (((now.getTimeInMillis() + zone.getOffset(now.getTimeInMillis())) / 86400000) - ((date
					.getTime() + zone.getOffset(date.getTime())) / 86400000));
			// Reached only if the day strings differ yet the local day count is 0; then the same
			// elapsed-time label is used.
			if (days == 0) {
				int hours = (int) ((now.getTimeInMillis() - date.getTime()) / 3600000);
				int mins = (int) ((now.getTimeInMillis() - date.getTime()) / 60000);
				result = hours == 0 ? (mins == 0 ? "刚刚" : mins + "分钟前")
						: (hours + "小时前");
			} else if (days == 1) {
				result = "昨天";
			} else if (days == 2) {
				result = "前天";
			} else if (days > 2 && days <= 10) {
				result = days + "天前";
			} else if (days > 10) {
				result = Format.FMT_DATE_DAY.format(date);
			}
		}
		return result;
	}

	/**
	 * False for an unparsable string; otherwise compares the day strings of the parsed date and
	 * DateUtils.today().
	 */
	public static boolean isToday(String dateStr) {
		Date date = parseDate(dateStr);
		Date now = DateUtils.today();

		return (date != null && Format.FMT_DATE_DAY.format(now).equals(
				Format.FMT_DATE_DAY.format(date)));
	}

	/**
	 * Only space, tab, CR and LF count as blank; a form feed or non-breaking space makes the
	 * string non-blank.
	 */
	public static boolean isBlank(String str) {
		int strLen;
		if (str == null || (strLen = str.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			char c = str.charAt(i);
			if ((c != ' ') && (c != '\t') && (c != '\r') && (c != '\n')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null or whitespace-only input is rejected before the FMT_STRING_EMAIL match, which must
	 * cover the whole string.
	 */
	public static boolean isEmail(String email) {
		if (email == null || email.trim().length() == 0)
			return false;
		return Format.FMT_STRING_EMAIL.matcher(email).matches();
	}

	/**
	 * Any failure, null or "12.5" included, returns defaultValue.
	 */
	public static int parseIntOrDefault(String value, int defaultValue) {
		int result = defaultValue;
		try {
			result = Integer.parseInt(value);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Goes through toString, so Integer 7 and "7" both give 7 while Double 7.0 gives "7.0" and
	 * thus 0.
	 */
	public static int toInt(Object value) {
		return (value != null) ? parseIntOrDefault(value.toString(), 0) : 0;
	}

	/**
	 * Returns 0 for null or unparsable input, so a real 0 cannot be told apart from a failure.
	 */
	public static long parseLong(String value) {
		long result = 0;
		try {
			result = Long.parseLong(value);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * True only for "true" in any case; anything else, null included, gives false.
	 */
	public static boolean parseBoolean(String value) {
		boolean result = false;
		try {
			result = Boolean.parseBoolean(value);
		} catch (Exception e) {
		}
		return result;
	}

	public static Map<String, String> parseQuery(String query) {
		return parseQueryDecoded(query, false);
	}

	/**
	 * Splits on '&' and then on the first '='; pairs with no '=' or an empty key are dropped, and
	 * a later duplicate key overwrites an earlier one. Example: "a=1&b=x%20y&c" gives {a=1,
	 * b=x%20y}, or b="x y" when decode is true.
	 */
	public static Map<String, String> parseQueryDecoded(String query,
			boolean decode) {
		if (query == null)
			query = "";
		Map<String, String> params = new HashMap<String, String>();
		String[] kvArray = query.split("&");
		for (String kv : kvArray) {
			if (TextUtils.isEmpty(kv)) {
				continue;
			}
			int p = kv.indexOf('=');
			if (p <= 0) {
				continue;
			}
			// The value is everything after the first '=', so "a=b=c" gives key "a" and value
			// "b=c", and "a=" gives an empty value.
			String key = kv.substring(0, p);
			String value = (p + 1) >= kv.length() ? "" : kv.substring(p + 1,
					kv.length());
			if (decode) {
				try {
					key = URLDecoder.decode(key, "utf-8");
					value = URLDecoder.decode(value, "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
			params.put(key, value);
		}
		return params;
	}

	/**
	 * Pairs follow the map's iteration order, each prefixed with '&' and the leading one cut at
	 * the end; for a map yielding a=1 then b="x y", encode gives "a=1&b=x+y".
	 */
	public static String buildQuery(Map<String, ?> params, boolean encode) {
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			Object valObj = params.get(key);
			String value = valObj.toString();
			if (encode) {
				try {
					key = URLEncoder.encode(key, "utf-8");
					value = URLEncoder.encode(value, "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
			sb.append('&').append(key).append('=').append(value);
		}
		return sb.length() > 0 ? sb.substring(1) : "";
	}

	/**
	 * Re-encodes a raw query pair by pair with the same splitting rules as parseQueryDecoded,
	 * dropping malformed pairs; "q=a b&x" gives "q=a+b".
	 */
	public static String encodeQuery(String query) {
		if (query == null)
			query = "";
		StringBuilder sb = new StringBuilder();
		String[] kvArray = query.split("&");
		for (String kv : kvArray) {
			if (TextUtils.isEmpty(kv)) {
				continue;
			}
			int p = kv.indexOf('=');
			if (p <= 0) {
				continue;
			}
			String key = kv.substring(0, p);
			String value = (p + 1) >= kv.length() ? "" : kv.substring(p + 1,
					kv.length());
			sb.append('&');
			try {
				sb.append(URLEncoder.encode(key, "utf-8")).append('=')
						.append(URLEncoder.encode(value, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				sb.append(key).append('=').append(value);
			}
		}
		return sb.length() > 0 ? sb.substring(1) : "";
	}

	/**
	 * Null or empty input and any Gson failure give null.
	 */
	public static <T> T fromJson(String val, Class<T> valType) {
		T result = null;
		if (!TextUtils.isEmpty(val)) {
			try {
				result = gson.fromJson(val, valType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Null maps to the JSON literal null.
	 */
	public static String toJson(Object value) {
		return (value == null) ? "null" : gson.toJson(value);
	}

	@SuppressWarnings("unchecked")
	public static String join(Iterable iterable, String sp) {
		StringBuilder result = new StringBuilder();
		if (sp == null)
			sp = ",";
		for (Object item : iterable) {
			result.append(sp).append(item);
		}
		return result.length() > 0 ? result.substring(sp.length()) : "";
	}

	/**
	 * Reused by concat under its own lock to avoid a new buffer per call.
	 */
	static StringBuffer sharedBuffer = new StringBuffer(256);

	public static String concat(Object... args) {
		String result;
		synchronized (sharedBuffer) {
			sharedBuffer.setLength(0);
			for (Object arg : args) {
				sharedBuffer.append(arg);
			}
			result = sharedBuffer.toString();
			// If a long result grew the buffer past 256, setLength(256) lets trimToSize cut
			// capacity back, and setLength(0) empties it for the next call.
			if (sharedBuffer.capacity() > 256) {
				sharedBuffer.setLength(256);
				sharedBuffer.trimToSize();
				sharedBuffer.setLength(0);
			}
		}
		return result;
	}

	private static final Pattern underscorePattern = Pattern
			.compile("(_|^)([a-z])");

	/**
	 * Capitalises each lowercase letter after an underscore or at the start, skipping the first
	 * match when first is false, then removes every underscore; "user_name" gives "userName", or
	 * "UserName" with first true. Each replace swaps one char for one, so later match indices stay
	 * valid.
	 */
	public static String toCamelCase(String str, boolean first) {
		StringBuilder result = new StringBuilder(str);
		int pos = 0;
		Matcher m = underscorePattern.matcher(str);
		while (m.find()) {
			MatchResult r = m.toMatchResult();
			int idx = m.toMatchResult().start(2);
			pos++;
			if (pos == 1 && !first)
				continue;
			result.replace(idx, idx + 1, r.group(2).toUpperCase());
		}
		return result.toString().replaceAll("_", "");
	}

	/**
	 * Puts '_' before each capital and lowercases all, dropping a leading '_'; "userName" gives
	 * "user_name" and "URL" gives "u_r_l".
	 */
	public static String toUnderscore(String str) {
		String result = str.replaceAll("([A-Z])", "_$1").toLowerCase();
		return result.startsWith("_") ? result.substring(1) : result;
	}

	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static String urlDecode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Returns {path, query}, both "" if uri has no ':'; the path runs from after the first ':' to
	 * the first '?', so "app:detail?id=3" gives {"detail", "id=3"}. A '?' before the ':' makes the
	 * whole rest the path.
	 */
	public static String[] splitUriPathAndQuery(String uri) {
		String[] parts = new String[] { "", "" };
		if (uri.indexOf(':') >= 0) {
			if (uri.indexOf('?') >= 0 && uri.indexOf('?') > uri.indexOf(':')) {
				parts[0] = uri.substring(uri.indexOf(':') + 1, uri.indexOf('?'));
				parts[1] = uri.substring(uri.indexOf('?') + 1);
			} else {
				parts[0] = uri.substring(uri.indexOf(':') + 1);
				parts[1] = "";
			}
		}
		return parts;
	}

	/**
	 * Makes length/2 swaps from both ends inward, so "abcde" makes 2 swaps and keeps "c" in place;
	 * length 0 or 1 returns the input.
	 */
	public static String reverse(String str) {
		String result = str;
		char[] chars = str.toCharArray();
		int len = chars.length - 1;
		if (len > 0) {
			char tmp;
			int count = chars.length / 2;
			for (int i = 0; i < count; i++) {
				tmp = chars[len - i];
				chars[len - i] = chars[i];
				chars[i] = tmp;
			}
			result = new String(chars);
		}
		return result;
	}

	/**
	 * Each set*Span helper builds its span, attaches it over [start, end) with
	 * SPAN_EXCLUSIVE_EXCLUSIVE so text inserted at either edge is not styled, and returns it; with
	 * a null builder the span is only created.
	 */
	public static CharacterStyle setForegroundColorSpan(
			SpannableStringBuilder ssb, int start, int end, int color) {
		ForegroundColorSpan span = new ForegroundColorSpan(color);
		if (ssb != null)
			ssb.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	public static CharacterStyle setBackgroundColorSpan(
			SpannableStringBuilder ssb, int start, int end, int color) {
		BackgroundColorSpan span = new BackgroundColorSpan(color);
		if (ssb != null)
			ssb.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	public static CharacterStyle setUrlSpan(SpannableStringBuilder ssb,
			int start, int end, String url) {
		URLSpan span = new URLSpan(url);
		if (ssb != null)
			ssb.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	public static CharacterStyle setMaskFilterSpan(SpannableStringBuilder ssb,
			int start, int end, MaskFilter filter) {
		MaskFilterSpan span = new MaskFilterSpan(filter);
		if (ssb != null)
			ssb.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	public static CharacterStyle setAbsoluteSizeSpan(
			SpannableStringBuilder ssb, int start, int end, int size, boolean dip) {
		AbsoluteSizeSpan span = new AbsoluteSizeSpan(size, dip);
		if (ssb != null)
			ssb.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	public static CharacterStyle setRelativeSizeSpan(
			SpannableStringBuilder ssb, int start, int end, float proportion) {
		RelativeSizeSpan span = new RelativeSizeSpan(proportion);
		if (ssb != null)
			ssb.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	public static CharacterStyle setStyleSpan(SpannableStringBuilder ssb,
			int start, int end, int style) {
		StyleSpan span = new StyleSpan(style);
		if (ssb != null)
			ssb.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	public static CharacterStyle setTextAppearanceSpan(
			SpannableStringBuilder ssb, int start, int end, int appearance) {
		// Resolves the appearance style through AppContext.instance rather than a passed Context.
		TextAppearanceSpan span = new TextAppearanceSpan(AppContext.instance,
				appearance);
		if (ssb != null)
			ssb.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	public static CharacterStyle setTypefaceSpan(SpannableStringBuilder ssb,
			int start, int end, String family) {
		TypefaceSpan span = new TypefaceSpan(family);
		if (ssb != null)
			ssb.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	public static CharacterStyle setImageResourceSpan(
			SpannableStringBuilder ssb, int start, int end, int resourceId, int verticalAlignment) {
		// Loads the image from resourceId through AppContext.instance.
		ImageSpan span = new ImageSpan(AppContext.instance, resourceId, verticalAlignment);
		if (ssb != null)
			ssb.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	public static CharacterStyle setImageDrawableSpan(
			SpannableStringBuilder ssb, int start, int end, Drawable drawable, int verticalAlignment) {
		ImageSpan span = new ImageSpan(drawable, verticalAlignment);
		if (ssb != null)
			ssb.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	public static CharacterStyle setImageBitmapSpan(
			SpannableStringBuilder ssb, int start, int end, Bitmap bitmap, int verticalAlignment) {
		ImageSpan span = new ImageSpan(AppContext.instance, bitmap, verticalAlignment);
		if (ssb != null)
			ssb.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	public static CharacterStyle setSubscriptSpan(SpannableStringBuilder ssb,
			int start, int end) {
		SubscriptSpan span = new SubscriptSpan();
		if (ssb != null)
			ssb.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	public static CharacterStyle setSuperscriptSpan(SpannableStringBuilder ssb,
			int start, int end) {
		SuperscriptSpan span = new SuperscriptSpan();
		if (ssb != null)
			ssb.setSpan(span, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}
}
