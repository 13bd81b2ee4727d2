// Replacement for the app's server and the outside hosts it calls (test class path only): the app recommendation page, Umeng's update check and feedback.
package server;

import static server.LbsServer.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class ScreensApi {
	static void install() {
		API.put("mobile/appInfo", ScreensApi::appInfo);
		HOSTS.put("update.umeng.example/check_app_update", ScreensApi::appUpdate);
		HOSTS.put("feedback.umeng.example/feedback", ScreensApi::feedback);
	}

	/** The app of the "id" parameter: {name, introduction, last_version, download_url}. */
	static Object appInfo(Req r) {
		Map<String, Object> app = find("apps", "id", r.i("id", 0));
		return app == null ? fail(404, "没有这个应用") : ok(app);
	}

	/** Whether the newest of the app's versions (the last) is above the client's version_code: {update: Yes, version, update_log, path} or {update: No}. */
	static Object appUpdate(Req r) {
		List<Map<String, Object>> versions = list("app_versions");
		Map<String, Object> newest = versions.get(versions.size() - 1);
		if (l(newest.get("version_code")) <= r.i("version_code", 0))
			return map("update", "No");
		return map("update", "Yes", "version", newest.get("version"), "update_log", newest.get("update_log"), "path", newest.get("path"));
	}

	/** Keeps a posted "content" in "feedback" and answers every text kept, oldest first. */
	static Object feedback(Req r) {
		if (r.has("content"))
			list("feedback").add(map("content", r.p("content"), "at", now()));
		return list("feedback").stream().map(f -> f.get("content")).collect(Collectors.toList());
	}
}
