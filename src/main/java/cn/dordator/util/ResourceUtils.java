/*
 * Reads an app-private file and parses its JSON with Gson into an object of the given class.
 */
package cn.dordator.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceUtils {

	private static Gson gson = new Gson();

	/**
	 * A missing file, malformed JSON or read error returns null instead of throwing.
	 */
	public static <T> T readFromFile(Context context, String fileName, Class<T> c){
		T t = null;
		try {
			FileInputStream fis = context.openFileInput(fileName);
			try {
				t = parseStream(fis, c);
			} finally {
				fis.close();
			}
		} catch (JsonParseException e) {

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
		return t;
	}
	private static <T> T parseStream(InputStream is, Class<T> c) {
		// The reader uses the platform default charset, which is UTF-8 on Android.
		InputStreamReader reader = new InputStreamReader(is);
		T result = gson.fromJson(reader, c);

		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	
}
