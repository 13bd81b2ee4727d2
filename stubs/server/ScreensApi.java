// Replacement for the app's server and the outside hosts it calls (test class path only): the app recommendation page.
package server;

import static server.LbsServer.*;

import java.util.Map;

class ScreensApi {
	static void install() {
		API.put("mobile/appInfo", ScreensApi::appInfo);
	}

	/** The app of the "id" parameter: {name, introduction, last_version, download_url}. */
	static Object appInfo(Req r) {
		Map<String, Object> app = find("apps", "id", r.i("id", 0));
		return app == null ? fail(404, "没有这个应用") : ok(app);
	}
}
