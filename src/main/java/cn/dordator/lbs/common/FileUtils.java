/*
 * Formats byte counts for display in binary units.
 */
package cn.dordator.lbs.common;

import java.text.DecimalFormat;

public class FileUtils {

	/**
	 * e.g. 512 gives "512B", 1536 gives "1.50KB", 3145728 gives "3.00MB".
	 */
	public static String formatFileSize(long size) {
		// KB and larger always show two decimals, and sizes of 1024 GB or more stay in GB.
		DecimalFormat df = new DecimalFormat("#0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1048576) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1073741824) {
			return df.format(size / 1048576.0) + "MB";
		}
		return df.format(size / 1073741824.0) + "GB";
	}
}
