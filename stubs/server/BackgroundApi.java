// Replacement for the app's server and the outside hosts it calls (test class path only): the daemon's hot areas and usage stats.
package server;

import static server.LbsServer.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class BackgroundApi {
	static void install() {
		API.put("inner/hotareas", BackgroundApi::hotareas);
		API.put("mobile/stats", BackgroundApi::stats);
	}

	/**
	 * The hot areas: every landmark of every city with the coupons of the shops within
	 * params.hotarea_radius metres of it: [{id, name, lat, lng (E6), radius, coupons: [{id, expire (s)}]}].
	 */
	@SuppressWarnings("unchecked")
	static Object hotareas(Req r) {
		long radius = l(params().get("hotarea_radius"));
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> city : list("cities"))
			for (Map<String, Object> dist : (List<Map<String, Object>>) city.get("districts"))
				for (Map<String, Object> child : (List<Map<String, Object>>) dist.getOrDefault("children", listOf())) {
					List<Map<String, Object>> landmarks = new ArrayList<>((List<Map<String, Object>>) child.getOrDefault("landmarks", listOf()));
					if ("landmark".equals(child.get("type")))
						landmarks.add(child);
					for (Map<String, Object> lm : landmarks) {
						List<Object> coupons = new ArrayList<>();
						for (Map<String, Object> c : list("coupons"))
							if (((List<Object>) c.get("shops")).stream().map(id -> find("shops", "id", id)).anyMatch(s -> s != null
									&& distance(d(s.get("lat")), d(s.get("lng")), d(lm.get("lat")), d(lm.get("lng"))) < radius))
								coupons.add(map("id", c.get("id"), "expire", secs(c.get("todate")) + 24 * 3600));
						if (!coupons.isEmpty())
							out.add(map("id", lm.get("id"), "name", lm.get("title"), "lat", Math.round(d(lm.get("lat")) * 1e6),
									"lng", Math.round(d(lm.get("lng")) * 1e6), "radius", radius, "coupons", coupons));
					}
				}
		return ok(out);
	}

	/** Records a usage mark (spm) of a device in "stats". */
	static Object stats(Req r) {
		if (!r.has("spm"))
			return fail(1, "缺少spm");
		list("stats").add(map("device", r.p("device"), "spm", r.p("spm"), "at", now()));
		return ok("");
	}
}
