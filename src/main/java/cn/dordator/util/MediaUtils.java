/*
 * Static table that maps file extensions to the media categories "audio", "video" or "photo". Keys
 * are exact lowercase strings, so "MP3" has no entry.
 */
package cn.dordator.util;

import java.util.HashMap;
import java.util.Map;

public class MediaUtils {

	private static Map<String, String> extensionTypes = new HashMap<String, String>();
	static {
		// 语音类型
		extensionTypes.put("mp3", "audio");
		extensionTypes.put("mid", "audio");
		extensionTypes.put("midi", "audio");
		extensionTypes.put("asf", "audio");
		extensionTypes.put("wm", "audio");
		extensionTypes.put("wma", "audio");
		extensionTypes.put("wmd", "audio");
		extensionTypes.put("amr", "audio");
		extensionTypes.put("wav", "audio");
		extensionTypes.put("3gpp", "audio");
		extensionTypes.put("mod", "audio");
		extensionTypes.put("mpc", "audio");

		// 视频类型
		extensionTypes.put("fla", "video");
		extensionTypes.put("flv", "video");
		// This second put for "wav" replaces the earlier audio entry, so "wav" maps to "video".
		extensionTypes.put("wav", "video");
		extensionTypes.put("wmv", "video");
		extensionTypes.put("avi", "video");
		extensionTypes.put("rm", "video");
		extensionTypes.put("rmvb", "video");
		extensionTypes.put("3gp", "video");
		extensionTypes.put("mp4", "video");
		extensionTypes.put("mov", "video");
		extensionTypes.put("swf", "video");
		// The key is the four-letter string "null", not a null key.
		extensionTypes.put("null", "video");

		// 图片类型
		extensionTypes.put("jpg", "photo");
		extensionTypes.put("jpeg", "photo");
		extensionTypes.put("png", "photo");
		extensionTypes.put("bmp", "photo");
		extensionTypes.put("gif", "photo");

	}

}
