/*
 * Shared date formats and string validation patterns.
 */
package cn.dordator.lbs.bean;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class Format {
	/**
	 * The _SS part appends milliseconds padded to at least two digits, so stamps taken within the
	 * same second stay distinct.
	 */
	public static final SimpleDateFormat FMT_DATE_FILENAME = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SS");
	public static final SimpleDateFormat FMT_DATE_FULL_SECOND = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat FMT_DATE_FULL_MINUTE = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static final SimpleDateFormat FMT_DATE_DAY = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat FMT_DATE_SHORTYEAR = new SimpleDateFormat("yy-MM-dd");
	
	public static final SimpleDateFormat FMT_DATE_DAY_CLEAN = new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat FMT_DATE_DAY_SLASH = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * EEEE prints the full weekday name in the default locale, followed by a line break and the
	 * day.
	 */
	public static final SimpleDateFormat FMT_DATE_DAY_AND_WEEK = new SimpleDateFormat("EEEE\nyyyy-MM-dd");
	/**
	 * Unanchored: find() accepts an address anywhere in the text, while matches() requires the
	 * whole string to be an address.
	 */
	public static final Pattern FMT_STRING_EMAIL=Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
	/**
	 * Anchored pattern: an optional leading 0, then 1, then a digit from the class [345788], then
	 * nine more digits, giving 11 digits after the optional 0.
	 */
	public static final Pattern FMT_STRING_MOBILE=Pattern.compile("^0?1[345788][0-9]{9}$");	
	/**
	 * An optional minus sign, one or more digits, and an optional fraction that needs at least one
	 * digit after the dot. "-12.5" matches, while "12." and ".5" do not.
	 */
	public static final Pattern FMT_STRING_NUMERIC=Pattern.compile("^-?[0-9]{1,}([.][0-9]+)?$");
}
