/*
 * Copies in to out in 1024-byte chunks until end of stream; any error ends the copy silently, and
 * neither stream is flushed or closed.
 */
package cn.dordator.util;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	public static void copyStream(InputStream in, OutputStream out) {

		try {
			int byteRead;
			byte[] buffer = new byte[1024];
			while ((byteRead = in.read(buffer, 0, 1024)) != -1) {
				out.write(buffer, 0, byteRead);
			}
		} catch (Exception e) {
		}

	}
}
