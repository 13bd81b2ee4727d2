package cn.dordator.lbs;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStorageManager;

/**
 * Stand-in for the device's OBB mounting (the storage service, which Robolectric lacks): a web-app
 * package (a zip, its plainest form here) is "mounted" by unpacking it into a folder of the cache
 * directory, and the listener hears MOUNTED or UNMOUNTED on the main thread as Android reports it.
 * Set for every run in robolectric.properties.
 */
@Implements(StorageManager.class)
public class ShadowObbStorage extends ShadowStorageManager {
	private static final Map<String, File> mounted = new HashMap<String, File>();

	@Implementation
	protected boolean mountObb(final String rawPath, String key, final OnObbStateChangeListener listener) {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "obb/" + new File(rawPath).getName());
		int state = OnObbStateChangeListener.MOUNTED;
		try (ZipFile zip = new ZipFile(rawPath)) {
			FileUtils.deleteDirectory(dir);
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				try (InputStream in = zip.getInputStream(entry)) {
					FileUtils.copyInputStreamToFile(in, new File(dir, entry.getName()));
				}
			}
			mounted.put(rawPath, dir);
		} catch (Exception e) {
			state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
		}
		report(listener, rawPath, state);
		return true;
	}

	@Implementation
	protected boolean unmountObb(String rawPath, boolean force, OnObbStateChangeListener listener) {
		boolean was = mounted.remove(rawPath) != null;
		report(listener, rawPath, was ? OnObbStateChangeListener.UNMOUNTED : OnObbStateChangeListener.ERROR_NOT_MOUNTED);
		return true;
	}

	@Implementation
	protected boolean isObbMounted(String rawPath) {
		return mounted.containsKey(rawPath);
	}

	@Implementation
	protected String getMountedObbPath(String rawPath) {
		return mounted.containsKey(rawPath) ? mounted.get(rawPath).getPath() : null;
	}

	private static void report(final OnObbStateChangeListener listener, final String path, final int state) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onObbStateChange(path, state);
				}
			});
		}
	}

	@Resetter
	public static void reset() {
		mounted.clear();
		ShadowStorageManager.reset();
	}
}
