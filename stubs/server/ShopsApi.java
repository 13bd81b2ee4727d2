// Replacement for the app's server and the outside hosts it calls (test class path only): shop/* lists, detail, favourites, images, comments, bug reports, new shops; coupon/get_comments.
package server;

import static server.LbsServer.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class ShopsApi {
	/** Shops per page of a shop list. */
	static final int PERPAGE = 5;
	static final List<String> ORDERS = List.of("distance ASC", "visit DESC", "price ASC", "price DESC", "star DESC",
			"comment DESC");

	static void install() {
		API.put("shop/search", ShopsApi::search);
		API.put("shop/list_by_ids", ShopsApi::listByIds);
		API.put("shop/get_favorites", ShopsApi::favorites);
		API.put("shop/get_shop", ShopsApi::shop);
		API.put("shop/add_favorite", r -> favorite(r, true));
		API.put("shop/drop_favorite", r -> favorite(r, false));
		API.put("shop/get_images", ShopsApi::images);
		API.put("shop/get_comments", r -> comments(r, "shop"));
		API.put("coupon/get_comments", r -> comments(r, "coupon"));
		API.put("shop/post_comment", ShopsApi::postComment);
		API.put("shop/bug_report", ShopsApi::bugReport);
		API.put("shop/create", ShopsApi::create);
	}

	/**
	 * The city's shops matching keyword (name or address), sort (a category or its children),
	 * area (district title or id; 全部区域 means any), circle, landmark, distance (metres from the location),
	 * is_card, has_coupon and is_dingcan, in the order of orderby (nearest first by default); a page
	 * of list rows.
	 */
	static Object search(Req r) {
		Map<String, Object> city = city(r);
		double[] at = r.location();
		String keyword = r.p("keyword").trim();
		long sort = r.i("sort", 0), circle = r.i("circle", 0), landmark = r.i("landmark", 0), range = r.i("distance", 0);
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> s : list("shops")) {
			Map<String, Object> district = district(city, s.get("district"));
			if (!inCity(s, city) || !keyword.isEmpty() && !(s(s.get("name")) + s(s.get("address"))).contains(keyword)
					|| sort != 0 && l(s.get("category")) != sort && l(s.get("category")) / 100 != sort
					|| r.has("area") && !r.p("area").equals("全部区域") && !r.p("area").equals(s(district.get("title")))
					&& l(s.get("district")) != r.i("area", -1)
					|| circle != 0 && l(s.get("circle")) != circle || landmark != 0 && l(s.get("landmark")) != landmark
					|| range != 0 && metres(s, at) > range || flag(r, "is_card") && s.get("card") == null
					|| flag(r, "has_coupon") && coupons(s).isEmpty() || flag(r, "is_dingcan") && !b(s.get("is_dingcan")))
				continue;
			found.add(s);
		}
		// nearest first unless another order is asked for
		String order = r.has("orderby") ? r.p("orderby").replace('+', ' ') : ORDERS.get(0);
		Comparator<Map<String, Object>> by = order.startsWith("distance") ? Comparator.comparingDouble(s -> metres(s, at))
				: order.startsWith("comment") ? Comparator.comparingLong(s -> shopComments(s).size())
				: Comparator.comparingDouble(s -> d(s.get(order.split(" ")[0])));
		if (ORDERS.contains(order))
			found.sort(order.endsWith("DESC") ? by.reversed() : by);
		return ok(page(rows(found, at), r, PERPAGE));
	}

	/** The shops of the ids ("id" or repeated "id[]"), in that order. */
	static Object listByIds(Req r) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (String id : r.all("id"))
			if (find("shops", "id", id) != null)
				found.add(find("shops", "id", id));
		return ok(page(rows(found, r.location()), r, PERPAGE));
	}

	/** The logged-in user's favourite shops. */
	@SuppressWarnings("unchecked")
	static Object favorites(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, "请先登录");
		List<Map<String, Object>> found = new ArrayList<>();
		for (Object id : (List<Object>) u.get("fav_shops"))
			found.add(find("shops", "id", id));
		return ok(page(rows(found, r.location()), r, PERPAGE));
	}

	/** One shop with its price, card, coupons, discounts, latest comments, actions and ordering state. */
	@SuppressWarnings("unchecked")
	static Object shop(Req r) {
		Map<String, Object> s = find("shops", "id", r.p("id"));
		if (s == null)
			return fail(404, "商家不存在");
		Map<String, Object> m = row(s, r.location());
		List<Map<String, Object>> coupons = coupons(s), comments = shopComments(s);
		List<Map<String, Object>> discounts = list("discounts").stream().filter(x -> l(x.get("shop_id")) == l(s.get("id")))
				.collect(Collectors.toList());
		Map<String, Object> actions = map();
		for (Map<String, Object> a : (List<Map<String, Object>>) s.getOrDefault("actions", listOf()))
			actions.put(s(l(a.get("action_id"))), map("link", a.get("link"), "title", a.get("title"), "action_id", s(l(a.get("action_id")))));
		Map<String, Object> card = (Map<String, Object>) s.get("card");
		m.putAll(map("star", s.get("star"), "phone", s.get("phone"), "food_actions", actions, "comments", comments.size(),
				"top5_comments", comments.stream().limit(5).map(c -> map("id", c.get("id"), "content", c.get("content"),
						"user_nickname", nickname(c), "user_id", c.get("uid"), "entity_id", c.get("entity_id"),
						"created_at", secs(c.get("created_at")), "price", c.getOrDefault("price", 0), "grade", c.getOrDefault("grade", 0),
						"reward", c.getOrDefault("reward", 0), "is_coupon_comment", false, "pictures", c.getOrDefault("pictures", listOf())))
						.collect(Collectors.toList()),
				"card_number", card == null ? "" : s(card.get("desc")),
				"has_discount", !discounts.isEmpty(), "discount_count", discounts.size(),
				"discount_last_title", discounts.isEmpty() ? "" : discounts.get(discounts.size() - 1).get("title"),
				"discount_id", discounts.isEmpty() ? 0 : discounts.get(discounts.size() - 1).get("id"),
				"has_coupon", !coupons.isEmpty(), "coupon_count", coupons.size(),
				"coupon_last_title", coupons.isEmpty() ? "" : coupons.get(coupons.size() - 1).get("name"),
				"coupon_id", coupons.isEmpty() ? 0 : coupons.get(coupons.size() - 1).get("id"),
				"images", ((List<Object>) s.getOrDefault("images", listOf())).size(),
				"dingcan_discount", s(s.get("dingcan_discount")), "is_dingcan", b(s.get("is_dingcan")), "is_seat", b(s.get("is_seat")),
				"point", map("lat", s.get("lat"), "lng", s.get("lng")), "is_adv", b(s.get("is_adv")), "has_price", b(s.get("has_price"))));
		Map<String, Object> u = r.user();
		if (u != null)
			m.put("favorited", ((List<Object>) u.get("fav_shops")).stream().anyMatch(id -> l(id) == l(s.get("id"))));
		return ok(m);
	}

	/** Adds the shop to (or drops it from) the logged-in user's favourites. */
	@SuppressWarnings("unchecked")
	static Object favorite(Req r, boolean add) {
		Map<String, Object> u = r.user(), s = find("shops", "id", r.p("id"));
		if (u == null)
			return fail(401, "请先登录");
		if (s == null)
			return fail(404, "商家不存在");
		List<Object> fav = (List<Object>) u.get("fav_shops");
		fav.removeIf(id -> l(id) == l(s.get("id")));
		if (add)
			fav.add(s.get("id"));
		return ok(add ? "收藏成功" : "已取消收藏");
	}

	static Object images(Req r) {
		Map<String, Object> s = find("shops", "id", r.p("id"));
		return s == null ? fail(404, "商家不存在") : ok(s.getOrDefault("images", listOf()));
	}

	/** A page of the comments on a shop or a coupon, newest first. */
	@SuppressWarnings("unchecked")
	static Object comments(Req r, String target) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> c : comments(target, r.p("id"))) {
			List<Object> pics = (List<Object>) c.getOrDefault("pictures", listOf());
			rows.add(map("id", c.get("id"), "nickname", nickname(c), "created_at", c.get("created_at"), "content", c.get("content"),
					"grade", c.getOrDefault("grade", 0), "price", c.getOrDefault("price", 0),
					"pic", pics.isEmpty() ? "" : s(pics.get(0)) + "?w=120", "pic_m", pics.isEmpty() ? "" : pics.get(0)));
		}
		return ok(page(rows, r, 10));
	}

	/**
	 * The logged-in user comments on a shop, or on the coupon "coupon_id" when one is given: message,
	 * rating 1..5, price, an optional Base64 picture.
	 */
	static Object postComment(Req r) {
		Map<String, Object> coupon = find("coupons", "id", r.i("coupon_id", 0));
		Map<String, Object> u = r.user(), s = coupon != null ? coupon : find("shops", "id", r.p("id"));
		if (u == null)
			return fail(401, "请先登录");
		if (s == null)
			return fail(404, "商家不存在");
		if (r.p("message").trim().isEmpty())
			return fail(1, "请输入内容");
		long grade = Math.round(d(r.p("rating")));
		if (grade < 1 || grade > 5)
			return fail(2, "请打分");
		long id = list("comments").stream().mapToLong(c -> l(c.get("id"))).max().orElse(0) + 1;
		Map<String, Object> c = map("id", id, "target", coupon != null ? "coupon" : "shop", "entity_id", s.get("id"), "uid", u.get("uid"),
				"content", r.p("message").trim(), "grade", grade, "price", r.i("price", 0),
				"created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		if (r.has("picture"))
			c.put("pictures", listOf("http://img.portal.example/comment/" + id + ".jpg"));
		list("comments").add(c);
		return ok("发布成功");
	}

	/** Keeps a report on a shop's information: id, title (the kind) and content, none empty. */
	static Object bugReport(Req r) {
		if (find("shops", "id", r.p("id")) == null)
			return fail(404, "商家不存在");
		if (r.p("title").trim().isEmpty() || r.p("content").trim().isEmpty())
			return fail(1, "请填写纠错类别和内容");
		list("bug_reports").add(map("shop_id", l(r.p("id")), "title", r.p("title"), "content", r.p("content"),
				"uid", r.user() == null ? 0 : r.user().get("uid"), "created_at", now()));
		return ok("提交成功");
	}

	/** The logged-in user adds a shop to the request's city, at its location: name, address and phone, none empty. */
	static Object create(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, "请先登录");
		if (r.p("name").trim().isEmpty() || r.p("address").trim().isEmpty() || r.p("phone").trim().isEmpty())
			return fail(1, "请填写商家名称、地址和电话");
		long id = list("shops").stream().mapToLong(s -> l(s.get("id"))).max().orElse(0) + 1;
		double[] at = r.location();
		list("shops").add(map("id", id, "city", city(r).get("title"), "name", r.p("name").trim(), "address", r.p("address").trim(),
				"phone", r.p("phone").trim(), "lat", at[0], "lng", at[1], "uid", u.get("uid"), "created_at", now()));
		return ok("提交成功");
	}

	// ---- helpers ----

	/** The list rows of the shops, as the shop list shows them. */
	static List<Map<String, Object>> rows(List<Map<String, Object>> shops, double[] at) {
		return shops.stream().map(s -> row(s, at)).collect(Collectors.toList());
	}

	static Map<String, Object> row(Map<String, Object> s, double[] at) {
		Map<String, Object> cat = category(s.get("category"));
		return map("id", s.get("id"), "name", s.get("name"), "address", s.get("address"), "catalog", cat == null ? "" : cat.get("title"),
				"image", s.get("image"), "star", s.get("star"), "price", s.getOrDefault("price", 0), "noprice_cata", b(s.get("noprice_cata")),
				"distance", distanceText(metres(s, at)), "is_card", s.get("card") != null, "has_coupon", !coupons(s).isEmpty(),
				"has_dingcan", b(s.get("is_dingcan")) || b(s.get("is_seat")));
	}

	/** A flag filter is on when its value is neither empty nor "0". */
	static boolean flag(Req r, String k) {
		return r.has(k) && !"0".equals(r.p(k));
	}

	static double metres(Map<String, Object> s, double[] at) {
		return distance(at[0], at[1], d(s.get("lat")), d(s.get("lng")));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> district(Map<String, Object> city, Object id) {
		for (Map<String, Object> dist : (List<Map<String, Object>>) city.get("districts"))
			if (l(dist.get("id")) == l(id))
				return dist;
		return map();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> category(Object id) {
		for (Map<String, Object> cat : list("categories"))
			for (Map<String, Object> sub : (List<Map<String, Object>>) cat.get("children"))
				if (l(sub.get("id")) == l(id))
					return sub;
		return null;
	}

	/** The coupons valid today that the shop takes. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> coupons(Map<String, Object> s) {
		return list("coupons").stream().filter(c -> ((List<Object>) c.get("shops")).stream().anyMatch(id -> l(id) == l(s.get("id")))
				&& s(c.get("todate")).compareTo(today()) >= 0).collect(Collectors.toList());
	}

	static List<Map<String, Object>> shopComments(Map<String, Object> s) {
		return comments("shop", s(l(s.get("id"))));
	}

	/** The comments on the target's entity, newest first. */
	static List<Map<String, Object>> comments(String target, String id) {
		return list("comments").stream().filter(c -> target.equals(c.get("target")) && s(l(c.get("entity_id"))).equals(s(l(id))))
				.sorted(Comparator.comparing((Map<String, Object> c) -> s(c.get("created_at"))).reversed()).collect(Collectors.toList());
	}

	static String nickname(Map<String, Object> c) {
		Map<String, Object> u = find("users", "uid", c.get("uid"));
		return u == null ? "匿名" : s(u.get("username"));
	}
}
