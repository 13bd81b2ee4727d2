// Replacement for the app's server and the outside hosts it calls (test class path only): inner/* (account, ads, notices, device), register, splash ad.
package server;

import static server.LbsServer.*;

import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class InnerApi {
	static void install() {
		API.put("inner/description", InnerApi::description);
		API.put("inner/ad", InnerApi::ad);
		API.put("inner/profile", InnerApi::profile);
		API.put("inner/check_login", InnerApi::checkLogin);
		API.put("inner/logout", InnerApi::logout);
		API.put("inner/support", InnerApi::support);
		API.put("inner/active_device", InnerApi::activeDevice);
		HOSTS.put("*/news/LsAccount/ajax/tap/register", InnerApi::register);
		HOSTS.put("cb.baidu.com/ecom", InnerApi::splashAd);
	}

	/** The user with this name (or email) and password, or null. */
	static Map<String, Object> check(String name, String password) {
		for (Map<String, Object> u : list("users"))
			if ((name.equals(u.get("username")) || name.equals(u.get("email"))) && password.equals(u.get("password")))
				return u;
		return null;
	}

	/** The ordering banner text of the city: how many of its shops take orders. */
	static Object description(Req r) {
		Map<String, Object> city = city(r);
		long n = list("shops").stream().filter(s -> inCity(s, city) && b(s.get("is_dingcan"))).count();
		return ok(map("description", n == 0 ? "" : String.format(s(params().get("dingcan_text")), n)));
	}

	/** The city's slider ads in their order: [{img, title, url}]. */
	static Object ad(Req r) {
		Map<String, Object> city = city(r);
		return ok(list("ads").stream().filter(a -> inCity(a, city)).sorted(Comparator.comparingDouble(a -> d(a.get("sort"))))
				.map(a -> map("img", a.get("img"), "title", a.get("title"), "url", a.get("url"))).collect(Collectors.toList()));
	}

	/** Basic credentials log in (and start a session); without them the session cookie names the user. */
	static Object profile(Req r) {
		String[] up = r.basic();
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, up != null ? "用户名或密码错误" : "请先登录");
		if (up != null)
			r.login(u);
		return ok(profile(u));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> profile(Map<String, Object> u) {
		Object uid = u.get("uid");
		List<Object> favShops = (List<Object>) u.get("fav_shops"), favCoupons = (List<Object>) u.get("fav_coupons");
		long invited = list("users").stream().filter(o -> l(o.get("invite_uid")) == l(uid)).count()
				+ list("devices").stream().filter(o -> l(o.get("invite_uid")) == l(uid)).count();
		long actions = list("actions").stream().filter(a -> ((List<Map<String, Object>>) a.get("participants")).stream()
				.anyMatch(p -> l(p.get("uid")) == l(uid) && !b(p.get("deleted")))).count();
		// each message goes out once, as the app stores what it receives
		List<Object> messages = new ArrayList<>();
		for (Map<String, Object> m : (List<Map<String, Object>>) u.get("messages"))
			if (m.put("delivered", true) == null)
				messages.add(map("id", m.get("id"), "type", m.get("type"), "title", m.get("title"), "description",
						m.get("description"), "uri", m.get("uri"), "created_at", secs(m.get("created_at"))));
		return map("uid", uid, "username", u.get("username"), "email", u.get("email"), "mobile_phone", s(u.get("mobile_phone")),
				"realname", s(u.get("realname")), "address", s(u.get("address")), "avatar", s(u.get("avatar")),
				"fortune", l(u.get("fortune")), "invites", l(u.get("invites")), "total_invites", invited,
				"fav_shops", favShops.size(), "fav_coupons", favCoupons.size(),
				"fav_shops_list", favShops.stream().map(o -> String.valueOf(l(o))).collect(Collectors.joining(",")),
				"fav_coupons_list", favCoupons.stream().map(o -> String.valueOf(l(o))).collect(Collectors.joining(",")),
				"card_count", ((List<Object>) u.get("cards")).size(), "action_count", actions,
				"order_count", l(u.get("order_count")), "messages", messages);
	}

	/** The old client's login: Basic credentials on the request; the answer is the uid. */
	static Object checkLogin(Req r) {
		Map<String, Object> u = r.user();
		if (u == null || r.basic() == null)
			return fail(401, "用户名或密码错误");
		r.login(u);
		return ok(u.get("uid"));
	}

	static Object logout(Req r) {
		SESSIONS.remove(r.cookie(COOKIE));
		r.setCookies.add(COOKIE + "=; Path=/; Max-Age=0");
		return ok("");
	}

	/** Registers nickname/password/email; the answer is the new uid. */
	static Object register(Req r) {
		String name = r.p("nickname").trim(), password = r.p("password"), email = r.p("email").trim();
		if (name.isEmpty() || password.isEmpty() || email.isEmpty())
			return fail(1, "请填写用户名、密码和邮箱");
		if (find("users", "username", name) != null)
			return fail(2, "用户名已被注册");
		if (find("users", "email", email) != null)
			return fail(3, "该邮箱已被注册");
		if (password.length() < 6)
			return fail(4, "密码至少6位");
		long uid = list("users").stream().mapToLong(u -> l(u.get("uid"))).max().orElse(0) + 1;
		list("users").add(map("uid", uid, "username", name, "password", password, "email", email, "avatar",
				"http://img.portal.example/avatar/" + uid + ".jpg", "fortune", 0L,
				"invites", 0L, "fav_shops", listOf(), "fav_coupons", listOf(), "cards", listOf(), "messages", listOf()));
		return ok(uid);
	}

	/**
	 * The city's newest notice, and the splash images the client lacks ("sv" is Base64 JSON of the
	 * hash to version it holds; "w" the screen width).
	 */
	static Object support(Req r) {
		Map<String, Object> city = city(r), out = map();
		list("notices").stream().filter(n -> inCity(n, city)).max(Comparator.comparingLong(n -> secs(n.get("created_at"))))
				.ifPresent(n -> out.put("notification", map("id", n.get("id"), "title", n.get("title"), "content",
						n.get("content"), "url", n.get("url"), "created_at", secs(n.get("created_at")))));
		Map<String, Object> have = map();
		try {
			have = GSON.fromJson(new String(Base64.getMimeDecoder().decode(r.p("sv").replace(' ', '+')), StandardCharsets.UTF_8),
					new TypeToken<Map<String, Object>>() {}.getType());
		} catch (Exception ignored) {
		}
		List<Object> splashs = new ArrayList<>();
		for (Map<String, Object> sp : list("splash_ads"))
			if (have == null || d(have.get(s(sp.get("hash")))) != d(sp.get("version")))
				splashs.add(map("hash", sp.get("hash"), "version", sp.get("version"), "url",
						sp.get("src") + (r.has("w") ? "?w=" + r.p("w") : ""), "start_at", secs(sp.get("start")), "finish_at", secs(sp.get("end"))));
		out.put("splashs", splashs);
		return ok(out);
	}

	/** Records a device once (channel, inviter, phone); the answer tells whether it was new. */
	static Object activeDevice(Req r) {
		Map<String, Object> info = map();
		if (r.has("info"))
			info = GSON.fromJson(r.p("info"), new TypeToken<Map<String, Object>>() {}.getType());
		String device = r.has("device") ? r.p("device") : s(info.get("device"));
		if (device.isEmpty())
			return fail(1, "缺少设备号");
		Map<String, Object> dev = find("devices", "device", device);
		boolean first = dev == null;
		if (first)
			list("devices").add(dev = map("device", device, "channel", r.has("channel") ? r.p("channel") : s(info.get("channel")),
					"invite_uid", r.p("invite_uid"), "phone_number", r.p("phone_number"), "actived_at", now()));
		return ok(map("device", device, "first", first, "actived_at", dev.get("actived_at")));
	}

	/** Stand-in for the splash ad slot: the slot's ad as the script the app scrapes (clickUrl, src, title "start,end"). */
	static Object splashAd(Req r) {
		Map<String, Object> ad = find("splash_ads", "di", r.p("di"));
		String body = ad == null ? "{}" : GSON.toJson(map("id", ad.get("di"), "clickUrl", ad.get("click_url"), "src", ad.get("src"),
				"title", ad.get("start") + "," + ad.get("end")));
		return new Raw(200, "text/javascript; charset=utf-8", (r.p("dtm") + "(" + body + ");").getBytes(StandardCharsets.UTF_8));
	}
}
