/*
 * Moves data between streams, files and strings: two writers copy an InputStream into a file, one
 * as is and one gzip-compressed, and two helpers turn a string into a stream and read a stream
 * back into a string. Both writers create missing parent folders and the file before opening it,
 * copy through a buffered output with IOUtils.copy, and print I/O errors instead of throwing them.
 * The input stream is left open for the caller to close.
 */
package cn.dordator.lbs.common;

import com.androidquery.util.AQUtility;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class StreamUtils {

	public static void writeStreamToFile(InputStream is, File file) {

		File parent = file.getParentFile();

		if (!parent.exists()) {
			parent.mkdirs();
		}

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		BufferedOutputStream baos = null;
		try {
			// 4 * 128 gives a 512-byte output buffer.
			baos = new BufferedOutputStream(new FileOutputStream(file),
					4 * 128);
			IOUtils.copy(is, baos);
			baos.flush();
			baos.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			AQUtility.close(baos);
		}
	}

	public static void writeGzipStreamToFile(InputStream is, File file) {

		File parent = file.getParentFile();

		if (!parent.exists()) {
			parent.mkdirs();
		}

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		OutputStream baos = null;
		try {
			baos = new BufferedOutputStream(new FileOutputStream(file),
					4 * 128);
			// Bytes are compressed first and then buffered to the file; the stream handed to
			// AQUtility.close is the gzip one, since closing a GZIPOutputStream is what writes its
			// trailer, which flush alone does not.
			baos = new GZIPOutputStream(baos);
			IOUtils.copy(is, baos);
			baos.flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			AQUtility.close(baos);
		}
	}

	public static InputStream stringToStream(String str) {
		// getBytes uses the platform default charset.
		return new ByteArrayInputStream(str.getBytes());
	}

	public static String readStreamToString(InputStream is) {
		StringBuilder builder = new StringBuilder();

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		int num_read;
		char[] buffer = new char[256];
		try {
			// Reads up to 256 chars at a time until read returns -1; on a read error the text read
			// so far is returned. The stream is not closed here.
			while ((num_read = reader.read(buffer)) > 0) {
				builder.append(buffer, 0, num_read);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return builder.toString();
	}
}
