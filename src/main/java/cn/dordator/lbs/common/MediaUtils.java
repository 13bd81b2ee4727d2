/*
 * Classifies media by file extension. One lookup maps an extension to a broad category word
 * through a fixed table, and another derives a MIME-style type from a path's extension using its
 * own hard-coded list. A third method finds the camera DCIM directory, choosing between the
 * platform call and fixed paths by PlatformCompat.isAtLeast(8).
 */
package cn.dordator.lbs.common;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaUtils {
	/**
	 * Maps a lower-case extension to "audio", "video" or "photo" and is filled once in the static
	 * block; the "null" key holds the answer for a null extension.
	 */
	private static Map<String, String> extensionCategories = new HashMap<String, String>();
	static {
		extensionCategories.put("mp3", "audio");
		extensionCategories.put("mid", "audio");
		extensionCategories.put("midi", "audio");
		extensionCategories.put("asf", "audio");
		extensionCategories.put("wm", "audio");
		extensionCategories.put("wma", "audio");
		extensionCategories.put("wmd", "audio");
		extensionCategories.put("amr", "audio");
		extensionCategories.put("wav", "audio");
		extensionCategories.put("3gpp", "audio");
		extensionCategories.put("mod", "audio");
		extensionCategories.put("mpc", "audio");
		extensionCategories.put("fla", "video");
		extensionCategories.put("flv", "video");
		extensionCategories.put("wav", "audio");
		extensionCategories.put("wmv", "video");
		extensionCategories.put("avi", "video");
		extensionCategories.put("rm", "video");
		extensionCategories.put("rmvb", "video");
		extensionCategories.put("3gp", "video");
		extensionCategories.put("mp4", "video");
		extensionCategories.put("mov", "video");
		extensionCategories.put("swf", "video");
		extensionCategories.put("null", "video");
		extensionCategories.put("jpg", "photo");
		extensionCategories.put("jpeg", "photo");
		extensionCategories.put("png", "photo");
		extensionCategories.put("bmp", "photo");
		extensionCategories.put("gif", "photo");
	}

	/**
	 * A null ext returns the "null" entry, "video". Any other ext is lower-cased first, and one
	 * missing from the table returns null.
	 */
	public static String getMediaCategory(String ext) {
		String value = extensionCategories.get("null");
		if (ext != null) {
			value = extensionCategories.get(ext.toLowerCase());
		}
		return value;
	}

	public static String getMediaMimeType(String path) {
		String dirname;
		if (TextUtils.isEmpty(path)) {
			dirname = "";
		} else {
			dirname = path.substring(path.lastIndexOf(File.separator) + 1);
		}
		String extension = dirname.substring(dirname.lastIndexOf(".") + 1,
				dirname.length()).toLowerCase();
		String type = "*";

		if (extension.equals("m4a") || extension.equals("mp3")
				|| extension.equals("mid") || extension.equals("xmf")
				|| extension.equals("ogg") || extension.equals("wav")) {
			type = "audio";
		} else {
			if (extension.equals("3gp") || extension.equals("mp4")) {
				type = "video";
			} else {
				if (extension.equals("jpg") || extension.equals("gif")
						|| extension.equals("png") || extension.equals("jpeg")
						|| extension.equals("bmp")) {
					type = "image";
				} else {
					if (extension.equals("doc") || extension.equals("docx")) {
						type = "application/msword";
					} else {
						if (extension.equals("xls")) {
							type = "application/vnd.ms-excel";
						} else {
							if (extension.equals("ppt") || extension.equals("pptx") ||extension.equals("pps") || extension.equals("dps")) {
								type = "application/vnd.ms-powerpoint";
							}
						}
					}
				}
			}
		}
		// Appended to every branch without a subtype, including the catch-all "*".
		if (!type.contains("/")) {
			type += "/*";
		}
		return type;
	}

	/**
	 * When PlatformCompat.isAtLeast(8) holds, this asks Environment for the public DCIM directory.
	 * Otherwise it returns /mnt/emmc/DCIM only when /mnt/sdcard/DCIM is absent and /mnt/emmc/DCIM
	 * exists. In every other case it returns /mnt/sdcard/DCIM, even when neither directory exists.
	 */
	public static File getDcimDirectory() {
		if (PlatformCompat.isAtLeast(8)) {
			return Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		} else {
			File file = new File("/mnt/sdcard/DCIM");
			if (!file.exists()) {
				file = new File("/mnt/emmc/DCIM");
				if (file.exists()) {
					return file;
				}
			}
			return file;
		}
	}
}
