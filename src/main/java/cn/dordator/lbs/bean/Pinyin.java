/*
 * Converts a string one character at a time through pinyin4j with one shared output format, so a
 * word's result is its characters' first readings joined together.
 */
package cn.dordator.lbs.bean;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转拼音（大写，无声调），如 toPinyin("安徽") 为 "ANHUI"，toJianpin("安徽") 为 "AH"。多音字取第一个读音，
 * 非汉字原样保留（字母转大写）。
 */
public class Pinyin {
	private static final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
	static {
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as V, so 女 gives NV.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static String toPinyin(String s) {
		return convert(s, false);
	}

	public static String toJianpin(String s) {
		return convert(s, true);
	}

	private static String convert(String s, boolean initials) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
			}
			// A character pinyin4j has no reading for, or that makes it throw, is kept as it is,
			// upper-cased.
			if (readings == null || readings.length == 0) {
				sb.append(Character.toUpperCase(c));
			} else {
				// Jianpin keeps only the first letter of the reading, e.g. ZHANG gives Z.
				sb.append(initials ? readings[0].substring(0, 1) : readings[0]);
			}
		}
		return sb.toString();
	}
}
