/*
 * Loads app resources into usable objects: drawables from the assets folder, from the internal
 * files directory or from a given file, and JSON-mapped objects from internal files or raw
 * resources. The two JSON readers only open a stream and hand it to parseStream, which parses it
 * with one shared Gson instance and closes the reader. copyDatabaseFromAssets copies a database
 * stored under assets/raw into the app's database path through StreamUtils.writeStreamToFile. Most
 * read and copy failures are printed or swallowed, and show up as a null result or a skipped copy.
 */
package cn.dordator.lbs.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import cn.dordator.lbs.AppContext;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceUtils {

	/**
	 * Shared by every parseStream call, and so by both JSON readers; a Gson instance can be shared
	 * across threads.
	 */
	static Gson jsonParser = new Gson();

	/**
	 * @param assetName
	 *            相对于assets的路径
	 */
	public static Drawable loadAssetDrawable(Context context, String assetName) {
		// Stays null if the asset cannot be opened or decoded.
		InputStream in = null;
		Drawable drawable = null;
		try {
			in = context.getAssets().open(assetName);
			// load image as Drawable
			drawable = Drawable.createFromStream(in, assetName);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not decoding succeeded, so the asset stream is closed on every path
			// where it was opened.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return drawable;
	}

	/**
	 * @param assetName
	 *            相对于应用内部存储区域文件夹的路径
	 */
	public static Drawable loadInternalDrawable(Context context,
			String assetName) {
		// Resolves assetName against getFilesDir(), so "img/a.png" maps to <filesDir>/img/a.png; a
		// missing file gives null, as in loadDrawableFromFile.
		File file = context.getFilesDir();
		file = new File(file, assetName);
		return Drawable.createFromPath(file.getAbsolutePath());
	}

	/**
	 * 某个文件名或路径不存在时，createFromPath会返回null
	 */
	public static Drawable loadDrawableFromFile(Context context, File pictureFile) {
		return Drawable.createFromPath(pictureFile.getAbsolutePath());
	}

	public static <T> T readObjectFromFile(Context context, String fileName,
			Class<T> cls) {
		T result = null;
		// A missing file or read error leaves result null with nothing logged, so null stands for
		// both an absent file and unparsable content.
		try {
			FileInputStream in = context.openFileInput(fileName);
			result = parseStream(in, cls);
			in.close();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
		return result;
	}

	public static <T> T readObjectFromRaw(Context context, int resId,
			Class<T> cls) {
		T result = null;
		try {
			// Unlike readObjectFromFile, failures here are printed.
			InputStream in = context.getResources().openRawResource(resId);
			result = parseStream(in, cls);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static <T> T parseStream(InputStream in, Class<T> cls) {
		// No charset is given, so the reader uses the platform default encoding.
		InputStreamReader reader = new InputStreamReader(in);
		T object = null;
		try {
			// Any parse error, malformed JSON included, is printed and yields null; closing the
			// reader afterwards also closes the wrapped stream.
			object = jsonParser.fromJson(reader, cls);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	public static void copyDatabaseFromAssets(String datebaseFileBaseName) {
		// For base name "city" the source is assets/raw/city.db and the target is the city.db
		// database path of AppContext.instance; parent folders are made first so the file can be
		// opened.
		File databaseFile = AppContext.instance.getDatabasePath(datebaseFileBaseName + ".db");
		databaseFile.getParentFile().mkdirs();
		InputStream in = null;
		try {
			in = AppContext.instance.getResources().getAssets().open("raw/" + datebaseFileBaseName + ".db");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The copy runs only if the asset opened; an existing database file is overwritten, since
		// writeStreamToFile opens it with a plain FileOutputStream.
		if (in != null) {
			Log.d("DEBUG", datebaseFileBaseName);
			try {
				StreamUtils.writeStreamToFile(in, databaseFile);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
