/*
 * Singleton, injected with the Android Context, that supplies device helpers: an images directory,
 * display metrics, the connectivity manager and a nested Network helper that reads connectivity
 * through that same manager. The metrics and manager getters create their value on the first call
 * and return the same instance on every later call.
 */
package cn.dordator.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;

@Singleton
public class AndroidService {

	@Inject
	private Context context;

	private DisplayMetrics displayMetrics;
	private ConnectivityManager connectivityManager;

	public Network network = new Network();

	/**
	 * Uses a folder on external storage when it is mounted, otherwise the app's internal files
	 * directory; either way it appends "images" and creates that path, with parents, when it is
	 * not already a directory.
	 */
	public final File getImageDir() {
		File cacheDir;
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			cacheDir = new File(
					android.os.Environment.getExternalStorageDirectory(),
					"365jia");
		else
			cacheDir = context.getFilesDir();
		cacheDir = new File(cacheDir, "images");
		if (!cacheDir.isDirectory()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	public final Context getContext() {
		return context;
	}

	public final DisplayMetrics getDisplayMetrics() {
		if (displayMetrics == null) {
			// Filled from the default display only once, so later calls return the values read at
			// that moment.
			displayMetrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(displayMetrics);
		}
		return displayMetrics;
	}

	public final ConnectivityManager getConnectivityManager() {
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return connectivityManager;
	}

	/************************************ Network *******************************************/
	public class Network {
		private AndroidService androidService = AndroidService.this;

		// 判断网络是否连接
		public final boolean isNetworkConnected() {
			// The null check runs first, so getState is reached only when an active network
			// exists; the result is true only when that network's state is CONNECTED.
			return androidService.getConnectivityManager().getActiveNetworkInfo() != null
					&& NetworkInfo.State.CONNECTED == androidService
							.getConnectivityManager().getActiveNetworkInfo()
							.getState();
		}
	}

}
