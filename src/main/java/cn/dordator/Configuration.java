package cn.dordator;

import cn.dordator.db.Setting;
import cn.dordator.lbs.ApiClient;
import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.URLs;

/**
 * The older version's settings, kept in AppContext's memory store. saveSetting also writes the
 * value to the settings table (db.Setting), which is read back on first use.
 */
public class Configuration {
	/**
	 * Once per application: the defaults, then the saved settings.
	 */
	private static synchronized void load() {
		if (!AppContext.hasInMemory("app.id")) {
			AppContext.putInMemory("app.id", AppContext.packageName);
			AppContext.putInMemory("domain", URLs.API_HOST);
			AppContext.putInMemory("app.user_agent", ApiClient.getUserAgent());
			AppContext.putInMemory("db.name", "settings.db");
			AppContext.putInMemory("db.version", 2);
			for (Setting setting : Setting.loadAll()) {
				AppContext.putInMemory(setting.key, setting.value);
			}
		}
	}

	public static <T> T get(String key) {
		load();
		return AppContext.getFromMemory(key);
	}

	public static <T> T get(String key, T def) {
		T value = get(key);
		return value == null ? def : value;
	}

	public static boolean containsKey(String key) {
		load();
		return AppContext.hasInMemory(key);
	}

	public static void put(String key, Object value) {
		load();
		AppContext.putInMemory(key, value);
	}

	public static void remove(String key) {
		load();
		AppContext.removeFromMemory(key);
	}

	public static void saveSetting(String key, Object value) {
		load();
		Setting.put(key, value);
	}
}
