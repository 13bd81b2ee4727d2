// Replacement for the app's server and the outside hosts it calls (test class path only): exchange/* (gifts for coins).
package server;

import static server.LbsServer.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class ExchangeApi {
	static void install() {
		API.put("exchange/index", ExchangeApi::index);
		API.put("exchange/gift", ExchangeApi::gift);
		API.put("exchange/exchange", ExchangeApi::exchange);
		API.put("exchange/user_exchange", ExchangeApi::userExchange);
	}

	/** A gift as the app's Gift: how many were exchanged in all. */
	static Map<String, Object> gift(Map<String, Object> g) {
		long exchanged = list("exchanges").stream().filter(e -> l(e.get("gift_id")) == l(g.get("id"))).count();
		return map("id", g.get("id"), "name", g.get("name"), "value", l(g.get("value")), "left", l(g.get("left")),
				"exchanged", exchanged, "image", g.get("image"), "started_at", g.get("started_at"), "ended_at",
				g.get("ended_at"), "description", g.get("description"));
	}

	/** Why the user can't have the gift now, or null: coins, dates (the last day included), stock. */
	static String refusal(Map<String, Object> u, Map<String, Object> g) {
		String today = today();
		if (l(u.get("fortune")) < l(g.get("value")))
			return "对不起，您的万家币余额不足！";
		if (today.compareTo(s(g.get("started_at"))) < 0)
			return "兑换尚未开始！";
		if (today.compareTo(s(g.get("ended_at"))) > 0)
			return "兑换已经结束！";
		if (l(g.get("left")) <= 0)
			return "此物品已无库存！";
		return null;
	}

	static List<Map<String, Object>> mine(Map<String, Object> u) {
		return list("exchanges").stream().filter(e -> u != null && l(e.get("uid")) == l(u.get("uid")))
				.sorted(Comparator.comparing((Map<String, Object> e) -> s(e.get("created_at"))).reversed())
				.collect(Collectors.toList());
	}

	/** Every gift, and for the user how many gifts can be had now and how many were had. */
	static Object index(Req r) {
		Map<String, Object> u = r.user();
		List<Map<String, Object>> gifts = list("gifts").stream().map(ExchangeApi::gift).collect(Collectors.toList());
		Map<String, Object> out = AccountApi.listPage(gifts, r, 10);
		out.put("count_can_exchange", u == null ? 0 : list("gifts").stream().filter(g -> refusal(u, g) == null).count());
		out.put("count_exchanged", mine(u).size());
		return ok(out);
	}

	static Object gift(Req r) {
		Map<String, Object> g = find("gifts", "id", r.p("id"));
		return g == null ? fail(404, "礼品不存在") : ok(gift(g));
	}

	/** Exchanges the gift for the user's coins, to be sent to the name, phone and address given. */
	static Object exchange(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, "请先登录");
		Map<String, Object> g = find("gifts", "id", r.p("gift_id"));
		if (g == null)
			return fail(404, "礼品不存在");
		if (!r.has("realname") || !r.has("mobile") || !r.has("address"))
			return fail(1, "请填写姓名、联系电话和联系地址");
		String refusal = refusal(u, g);
		if (refusal != null)
			return fail(2, refusal);
		u.put("fortune", l(u.get("fortune")) - l(g.get("value")));
		g.put("left", l(g.get("left")) - 1);
		long id = list("exchanges").stream().mapToLong(e -> l(e.get("id"))).max().orElse(0) + 1;
		list("exchanges").add(map("id", id, "uid", u.get("uid"), "gift_id", g.get("id"), "created_at",
				new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()), "realname", r.p("realname"),
				"mobile", r.p("mobile"), "address", r.p("address"), "is_sendout", false));
		return ok(map("id", id, "fortune", u.get("fortune")));
	}

	/** Type 1: the gifts the user can have now; type 2: the user's exchanges, newest first. */
	static Object userExchange(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, "请先登录");
		List<Map<String, Object>> items = new ArrayList<>();
		if (r.i("type", 1) == 1) {
			for (Map<String, Object> g : list("gifts"))
				if (refusal(u, g) == null)
					items.add(gift(g));
		} else {
			for (Map<String, Object> e : mine(u)) {
				Map<String, Object> g = gift(find("gifts", "id", e.get("gift_id")));
				g.put("exchanged_at", e.get("created_at"));
				g.put("is_sendout", b(e.get("is_sendout")) ? 1 : 0);
				items.add(g);
			}
		}
		return ok(AccountApi.listPage(items, r, 10));
	}
}
