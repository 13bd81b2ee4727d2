/*
 * Reads a raw resource as UTF-8 JSON and returns it cast, unchecked, to whatever type the caller
 * expects.
 */
package cn.dordator.util;

import app.json.Json;

import cn.dordator.lbs.AppContext;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;

public class JSONUtils {
	@SuppressWarnings("unchecked")
	public static <T> T readRawJson(int id) {
		InputStream inputStream = AppContext.instance.getResources()
				.openRawResource(id);
		T json = null;
		try {
			json = (T) Json.parse(new BufferedReader(new InputStreamReader(
					inputStream, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
		} finally {
			// The stream is closed whether parsing succeeds or not; the result stays null if the
			// UTF-8 reader cannot be built.
			IOUtils.closeQuietly(inputStream);
		}
		return json;
	}
}
