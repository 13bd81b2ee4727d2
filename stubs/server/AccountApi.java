// Replacement for the app's server and the outside hosts it calls (test class path only): inner/* of the account (profile, avatar, phone binding).
package server;

import static server.LbsServer.*;

import java.util.List;
import java.util.Map;
import java.util.Random;

class AccountApi {
	static final String MOBILE = "^1\\d{10}$";
	static final long BIND_REWARD = 20;

	static void install() {
		API.put("inner/userProfile", AccountApi::userProfile);
		API.put("inner/getUserMobileBindCode", AccountApi::bindCode);
		API.put("inner/bindUserMobile", AccountApi::bindMobile);
	}

	/** A page ("page" from 1) of a list as the app's list screens read it: {page, total, has_more, last_id, data}. */
	static Map<String, Object> listPage(List<Map<String, Object>> items, Req r, int perpage) {
		int page = Math.max(1, r.i("page", 1)), total = items.size(), from = Math.min(total, (page - 1) * perpage);
		List<Map<String, Object>> d = items.subList(from, Math.min(total, from + perpage));
		return map("page", page, "total", total, "has_more", from + d.size() < total, "last_id",
				d.isEmpty() ? 0 : l(d.get(d.size() - 1).get("id")), "data", d);
	}

	/** Saves the fields sent (realname, mobile_phone, address) or, with avatar_only, the uploaded avatar. */
	static Object userProfile(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, "请先登录");
		if (l(u.get("uid")) != r.i("id", 0))
			return fail(403, "只能修改自己的资料");
		if ("true".equals(r.p("avatar_only"))) {
			if (!r.files.containsKey("avatar") && !r.has("avatar"))
				return fail(1, "请选择头像");
			// the picture is kept with the user; each upload gets its own address (a version in the query), so no cache holds it
			long version = l(u.get("avatar_version")) + 1;
			u.put("avatar_version", version);
			u.put("avatar", s(u.get("avatar")).replaceFirst("\\?.*", "") + "?v=" + version);
			u.put("avatar_data", r.files.get("avatar"));
			return ok(InnerApi.profile(u));
		}
		if (r.has("mobile_phone") && !r.p("mobile_phone").matches(MOBILE))
			return fail(2, "手机号码格式不正确");
		for (String k : new String[] { "realname", "mobile_phone", "address" })
			if (r.has(k))
				u.put(k, r.p(k));
		return ok(InnerApi.profile(u));
	}

	/** Sends a six-digit code to the phone: here it is only kept, under "mobile_codes", for bindUserMobile. */
	static Object bindCode(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, "请先登录");
		String phone = r.p("mobile_phone");
		if (!phone.matches(MOBILE))
			return fail(2, "手机号码格式不正确");
		Map<String, Object> other = find("users", "mobile_phone", phone);
		if (other != null && other != u)
			return fail(3, "该手机号已被其他账号绑定");
		String code = String.format("%06d", new Random().nextInt(1000000));
		list("mobile_codes").removeIf(c -> l(c.get("uid")) == l(u.get("uid")));
		list("mobile_codes").add(map("uid", u.get("uid"), "mobile_phone", phone, "code", code, "sent_at", now()));
		return ok("验证码已发送至" + phone + ", 10分钟内有效");
	}

	/** Binds the phone the code was sent to; the first binding earns the reward. */
	static Object bindMobile(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, "请先登录");
		Map<String, Object> sent = null;
		for (Map<String, Object> c : list("mobile_codes"))
			if (l(c.get("uid")) == l(u.get("uid")) && r.p("mobile_phone").equals(c.get("mobile_phone")))
				sent = c;
		if (sent == null || now() - l(sent.get("sent_at")) > 600)
			return fail(4, "请先获取验证码");
		if (!r.p("checkcode").equals(sent.get("code")))
			return fail(5, "验证码错误");
		list("mobile_codes").remove(sent);
		boolean first = s(u.get("mobile_phone")).isEmpty();
		u.put("mobile_phone", sent.get("mobile_phone"));
		if (first)
			u.put("fortune", l(u.get("fortune")) + BIND_REWARD);
		return ok(first ? "绑定成功, 获得" + BIND_REWARD + "个万家币奖励" : "绑定成功");
	}
}
