/*
 * Keeps app settings as a Java properties file in the app's private storage, through one shared
 * instance. Each read loads the whole file again, and each write loads, changes and stores the
 * whole file. The methods are synchronized on the instance, so one write's load and store do not
 * interleave with another's. I/O errors are printed, not thrown.
 */
package cn.dordator.lbs;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 应用配置：保存在私有目录 app_config/config 中的属性文件。
 */
public class AppConfig {
	private static final String APP_CONFIG = "config";

	private static AppConfig appConfig;
	private Context context;

	/**
	 * Only the first call's context is kept; later calls get the same instance whatever context
	 * they pass.
	 */
	public static synchronized AppConfig getInstance(Context context) {
		if (appConfig == null) {
			appConfig = new AppConfig();
			// The application context is held when there is one, so the shared instance outlives
			// the first caller without holding on to it.
			appConfig.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
		}
		return appConfig;
	}

	public String getProperty(String key) {
		return loadProperties().getProperty(key);
	}

	public synchronized Properties loadProperties() {
		Properties props = new Properties();
		InputStream fis = null;
		try {
			File file = getFile();
			if (file.exists()) {
				fis = new FileInputStream(file);
				props.load(fis);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fis);
		}
		return props;
	}

	public synchronized void setValue(String key, String value) {
		Properties props = loadProperties();
		props.setProperty(key, value);
		save(props);
	}

	public synchronized void updateProperties(Properties ps) {
		Properties props = loadProperties();
		props.putAll(ps);
		save(props);
	}

	public synchronized void removeProperties(String... keys) {
		Properties props = loadProperties();
		for (String key : keys) {
			props.remove(key);
		}
		save(props);
	}

	private File getFile() {
		return new File(context.getDir(APP_CONFIG, Context.MODE_PRIVATE), APP_CONFIG);
	}

	private void save(Properties props) {
		OutputStream fos = null;
		try {
			fos = new FileOutputStream(getFile());
			props.store(fos, null);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(fos);
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}
}
