// Replacement for the app's server and the outside hosts it calls (test class path only): card/* (shop member cards).
package server;

import static server.LbsServer.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class CardApi {
	static void install() {
		API.put("card/get", r -> card(r, null));
		API.put("card/join", CardApi::join);
		API.put("card/quit", CardApi::quit);
		API.put("card/feedback", CardApi::feedback);
		API.put("card/userList", CardApi::userList);
		// the member-card shop list asks the shop lists with is_card: each row then carries its card
		for (String shopList : new String[] { "shop/search", "shop/list_by_ids", "shop/get_favorites" }) {
			Handler rows = API.get(shopList);
			API.put(shopList, r -> ShopsApi.flag(r, "is_card") ? withCards(rows.handle(r), r) : rows.handle(r));
		}
	}

	/** Adds to each shop row of a list answer its card's discount and text, and whether the user holds it. */
	@SuppressWarnings("unchecked")
	static Object withCards(Object answer, Req r) {
		Map<String, Object> u = r.user(), message = (Map<String, Object>) ((Map<String, Object>) answer).get("message");
		if (message instanceof Map)
			for (Map<String, Object> row : (List<Map<String, Object>>) message.get("data")) {
				Map<String, Object> card = (Map<String, Object>) find("shops", "id", row.get("id")).get("card");
				row.put("discount", card == null ? 0 : card.get("discount"));
				row.put("discount_desc", card == null ? "" : card.get("desc"));
				row.put("_is_card_number", cardOf(u, row.get("id")) != null);
			}
		return answer;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> cards(Map<String, Object> u) {
		return (List<Map<String, Object>>) u.get("cards");
	}

	static Map<String, Object> cardOf(Map<String, Object> u, Object shopId) {
		if (u != null)
			for (Map<String, Object> c : cards(u))
				if (l(c.get("shop_id")) == l(shopId))
					return c;
		return null;
	}

	static long members(Object shopId) {
		return list("users").stream().filter(u -> cardOf(u, shopId) != null).count();
	}

	/** The card of the shop "id": discount, its text, the member count and, for a member, the card number. */
	@SuppressWarnings("unchecked")
	static Object card(Req r, Boolean isNew) {
		Map<String, Object> shop = find("shops", "id", r.p("id"));
		if (shop == null || shop.get("card") == null)
			return fail(404, "该商家没有会员卡");
		Map<String, Object> card = (Map<String, Object>) shop.get("card"), mine = cardOf(r.user(), shop.get("id"));
		Map<String, Object> out = map("shop_id", shop.get("id"), "name", shop.get("name"), "discount", card.get("discount"),
				"discount_desc", card.get("desc"), "card_no_total", members(shop.get("id")));
		if (mine != null)
			out.put("card_no", mine.get("card_no"));
		if (isNew != null)
			out.put("is_new", isNew);
		return ok(out);
	}

	static Object join(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, "请先登录");
		if (s(u.get("mobile_phone")).isEmpty())
			return fail(2, "请先绑定手机");
		Map<String, Object> shop = find("shops", "id", r.p("id"));
		if (shop == null || shop.get("card") == null)
			return fail(404, "该商家没有会员卡");
		boolean isNew = cardOf(u, shop.get("id")) == null;
		if (isNew) {
			long no = 880000 + list("users").stream().mapToLong(o -> cards(o).size()).sum() + 1;
			while (taken(String.valueOf(no)))
				no++;
			cards(u).add(map("shop_id", shop.get("id"), "card_no", String.valueOf(no)));
		}
		return card(r, isNew);
	}

	static boolean taken(String no) {
		return list("users").stream().anyMatch(u -> cards(u).stream().anyMatch(c -> no.equals(c.get("card_no"))));
	}

	static Object quit(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, "请先登录");
		Map<String, Object> mine = cardOf(u, r.p("id"));
		if (mine == null)
			return fail(3, "您不是该商家的会员");
		cards(u).remove(mine);
		return ok(map("total_number", members(r.p("id"))));
	}

	/** A complaint about a shop's card: type and phone are required. */
	static Object feedback(Req r) {
		if (find("shops", "id", r.p("shop_id")) == null)
			return fail(404, "商家不存在");
		if (!r.has("type") || !r.has("phone"))
			return fail(1, "请填写投诉类别和联系电话");
		Map<String, Object> u = r.user();
		list("card_feedbacks").add(map("shop_id", l(r.p("shop_id")), "uid", u == null ? 0 : u.get("uid"), "type", r.p("type"),
				"phone", r.p("phone"), "content", r.p("content"), "created_at", now()));
		return ok("");
	}

	/** The user's cards, as the app's ShopCard. */
	@SuppressWarnings("unchecked")
	static Object userList(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, "请先登录");
		List<Map<String, Object>> items = new ArrayList<>();
		for (Map<String, Object> c : cards(u)) {
			Map<String, Object> shop = find("shops", "id", c.get("shop_id")), card = (Map<String, Object>) shop.get("card");
			items.add(map("id", shop.get("id"), "shop_id", shop.get("id"), "name", shop.get("name"), "discount", card.get("discount"),
					"is_card_number", true, "card_no", c.get("card_no"), "member_total", members(shop.get("id")),
					"discount_desc", card.get("desc")));
		}
		return ok(AccountApi.listPage(items, r, 10));
	}
}
