// Replacement for the app's server and the outside hosts it calls (test class path only): coupon/* and the coupon sub-category data.
package server;

import static server.LbsServer.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class CouponApi {
	static void install() {
		API.put("coupon/index_recommend", CouponApi::indexRecommend);
		API.put("coupon/recommend", CouponApi::recommend);
		API.put("updated_data/categories_coupon_sub", CouponApi::couponSub);
		API.put("coupon/search", CouponApi::search);
		API.put("coupon/list_by_ids", CouponApi::listByIds);
		API.put("coupon/get_favorites", CouponApi::favorites);
		API.put("coupon/add_favorite", r -> favorite(r, true));
		API.put("coupon/drop_favorite", r -> favorite(r, false));
		API.put("coupon/detail", CouponApi::detail);
		API.put("coupon/download", CouponApi::download);
		API.put("coupon/list_by_special_name", CouponApi::listBySpecialName);
		API.put("coupon/detail_special", CouponApi::detailSpecial);
	}

	/** Valid today: today lies between fromdate and todate. */
	static boolean valid(Map<String, Object> c) {
		return s(c.get("fromdate")).compareTo(today()) <= 0 && today().compareTo(s(c.get("todate"))) <= 0;
	}

	/** The recommended coupon types with how many valid coupons each has in the city: [{title, description, image, uri}]. */
	static Object indexRecommend(Req r) {
		Map<String, Object> city = city(r);
		return ok(list("coupon_types").stream().filter(t -> b(t.get("recommend"))).map(t -> map("title", t.get("title"),
				"description", list("coupons").stream().filter(c -> inCity(c, city) && valid(c) && l(c.get("type")) == l(t.get("id"))).count()
						+ "张优惠券可用", "image", t.get("image"), "uri", "lsapp://cn.dordator.lbs/coupon_search?sort=" + t.get("id")))
				.collect(Collectors.toList()));
	}

	/**
	 * The city's recommended valid coupons, most downloaded first: [{type, id, image}] as strings; type is the
	 * brand title of a brand ("special") coupon, else the coupon type's title.
	 */
	static Object recommend(Req r) {
		Map<String, Object> city = city(r);
		return ok(list("coupons").stream().filter(c -> inCity(c, city) && valid(c) && b(c.get("recommend")))
				.sorted(Comparator.comparingLong(c -> -l(c.get("hot")))).limit(6)
				.map(c -> map("type", typeTitle(c), "id", s(c.get("id")), "image", c.get("picture"))).collect(Collectors.toList()));
	}

	static String typeTitle(Map<String, Object> c) {
		Map<String, Object> sp = find("specials", "name", c.get("special"));
		return sp != null ? s(sp.get("title")) : s(find("coupon_types", "id", c.get("type")).get("title"));
	}

	/** Coupon sub-categories {typeId: {subId: title}} with header Data-Version; 304 when "version" is current. */
	@SuppressWarnings("unchecked")
	static Object couponSub(Req r) {
		long version = l(params().get("coupon_sub_version"));
		if (r.i("version", 0) >= version)
			return new Raw(304, "application/json", new byte[0]);
		Map<String, Object> out = map();
		for (Map<String, Object> t : list("coupon_types"))
			out.put(s(t.get("id")), ((List<Map<String, Object>>) t.get("children")).stream()
					.collect(Collectors.toMap(m -> s(m.get("id")), m -> m.get("title"), (a, b) -> a, java.util.LinkedHashMap::new)));
		return new Raw(200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8))
				.header("Data-Version", String.valueOf(version));
	}

	/** The shops a coupon is valid in. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> shops(Map<String, Object> c) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Object id : (List<Object>) c.get("shops"))
			out.add(find("shops", "id", id));
		return out;
	}

	/** Metres from the request's location to the coupon's nearest shop. */
	static double metres(Map<String, Object> c, Req r) {
		double[] at = r.location();
		return shops(c).stream().mapToDouble(sh -> distance(at[0], at[1], d(sh.get("lat")), d(sh.get("lng")))).min().orElse(0);
	}

	/** A list row: {id, shop, name, climit, is_valid, fromdate, todate, distance, picture, logo}. */
	static Map<String, Object> row(Map<String, Object> c, Req r) {
		Map<String, Object> sp = find("specials", "name", c.get("special"));
		return map("id", c.get("id"), "shop", shops(c).get(0).get("name"), "name", c.get("name"), "climit", c.get("climit"),
				"is_valid", valid(c), "fromdate", c.get("fromdate"), "todate", c.get("todate"), "distance",
				distanceText(metres(c, r)), "picture", c.get("picture"), "logo", sp == null ? "" : sp.get("logo"));
	}

	/** Rows of the coupons in the order the "orderby" parameter asks, a page at a time. */
	static Object rows(Stream<Map<String, Object>> coupons, Req r) {
		String order = r.p("orderby").replace('+', ' ');
		Comparator<Map<String, Object>> by = order.startsWith("distance") ? Comparator.comparingDouble(c -> metres(c, r))
				: order.startsWith("hot") ? Comparator.comparingLong(c -> -l(c.get("hot")))
						: order.startsWith("created_at") ? Comparator.comparingLong(c -> -secs(c.get("fromdate")) * 1000 - l(c.get("id")))
								: Comparator.comparingLong(c -> l(c.get("id")));
		List<Map<String, Object>> list = coupons.sorted(by).map(c -> row(c, r)).collect(Collectors.toList());
		return ok(page(list, r, (int) l(params().get("perpage"))));
	}

	/**
	 * The city's valid coupons matching the filters: keyword (name, shop or SMS text), sort (coupon
	 * type), sub_category, area (district title), circle and landmark (of a shop).
	 */
	@SuppressWarnings("unchecked")
	static Object search(Req r) {
		Map<String, Object> city = city(r);
		String keyword = r.p("keyword").trim();
		Object district = null;
		for (Map<String, Object> dist : (List<Map<String, Object>>) city.get("districts"))
			if (dist.get("title").equals(r.p("area")))
				district = dist.get("id");
		Object area = district;
		return rows(list("coupons").stream().filter(c -> inCity(c, city) && valid(c))
				.filter(c -> keyword.isEmpty() || (c.get("name") + " " + c.get("sms") + " "
						+ shops(c).stream().map(sh -> s(sh.get("name"))).collect(Collectors.joining(" "))).contains(keyword))
				.filter(c -> r.i("sort", 0) == 0 || l(c.get("type")) == r.i("sort", 0))
				.filter(c -> r.i("sub_category", 0) == 0 || l(c.get("sub_category")) == r.i("sub_category", 0))
				.filter(c -> shops(c).stream().anyMatch(sh -> (!r.has("area") || s(sh.get("district")).equals(s(area)))
						&& (r.i("circle", 0) == 0 || l(sh.get("circle")) == r.i("circle", 0))
						&& (r.i("landmark", 0) == 0 || l(sh.get("landmark")) == r.i("landmark", 0)))), r);
	}

	/** The valid coupons named by id (one or several) or those of the shop "shop_id". */
	@SuppressWarnings("unchecked")
	static Object listByIds(Req r) {
		List<String> ids = r.all("id");
		return rows(list("coupons").stream().filter(c -> valid(c) && (ids.contains(s(l(c.get("id"))))
				|| r.has("shop_id") && ((List<Object>) c.get("shops")).stream().anyMatch(id -> l(id) == r.i("shop_id", 0)))), r);
	}

	/** The user's favourite coupons, expired ones too (is_valid false). */
	@SuppressWarnings("unchecked")
	static Object favorites(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, "请先登录");
		List<Object> fav = (List<Object>) u.get("fav_coupons");
		return rows(list("coupons").stream().filter(c -> fav.stream().anyMatch(id -> l(id) == l(c.get("id")))), r);
	}

	/** Adds or drops a favourite; the answer is how many the user has. */
	@SuppressWarnings("unchecked")
	static Object favorite(Req r, boolean add) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(401, "请先登录");
		Map<String, Object> c = find("coupons", "id", r.i("id", 0));
		if (c == null)
			return fail(404, "优惠券不存在");
		List<Object> fav = (List<Object>) u.get("fav_coupons");
		if (add == fav.stream().anyMatch(id -> l(id) == l(c.get("id"))))
			return fail(2, add ? "已经收藏过了" : "没有收藏此优惠券");
		if (add)
			fav.add(l(c.get("id")));
		else
			fav.removeIf(id -> l(id) == l(c.get("id")));
		return ok(fav.size());
	}

	/** A comment as the app's ShopComment reads it. */
	static Map<String, Object> comment(Map<String, Object> m) {
		Map<String, Object> u = find("users", "uid", m.get("uid"));
		return map("id", m.get("id"), "content", m.get("content"), "user_id", m.get("uid"), "user_nickname",
				u == null ? "" : u.get("username"), "entity_id", m.get("entity_id"), "created_at", secs(m.get("created_at")),
				"price", d(m.get("price")), "grade", l(m.get("grade")), "reward", l(m.get("reward")), "is_coupon_comment",
				"coupon".equals(m.get("target")), "pictures", m.getOrDefault("pictures", listOf()));
	}

	/**
	 * A coupon with its shops (nearest first), the other valid coupons of those shops, its three
	 * latest comments with their total, and whether the user keeps it.
	 */
	@SuppressWarnings("unchecked")
	static Object detail(Req r) {
		Map<String, Object> c = find("coupons", "id", r.i("id", 0));
		if (c == null)
			return fail(404, "优惠券不存在");
		Map<String, Object> out = row(c, r);
		for (String k : new String[] { "climit_label", "desc2", "sms", "downloadable_notice" })
			out.put(k, c.get(k));
		// the app writes the coins into its confirmation as they come
		out.put("fortune", s(l(c.get("fortune"))));
		out.put("downloadable", !Boolean.FALSE.equals(c.get("downloadable")) && valid(c));
		double[] at = r.location();
		List<Map<String, Object>> shops = shops(c);
		out.put("shops", shops.stream().sorted(Comparator.comparingDouble(sh -> distance(at[0], at[1], d(sh.get("lat")), d(sh.get("lng")))))
				.map(sh -> map("id", sh.get("id"), "name", sh.get("name"), "address", sh.get("address"), "distance",
						distanceText(distance(at[0], at[1], d(sh.get("lat")), d(sh.get("lng"))))))
				.collect(Collectors.toList()));
		out.put("others", list("coupons").stream().filter(o -> o != c && valid(o) && shops(o).stream().anyMatch(shops::contains))
				.map(o -> map("id", o.get("id"), "name", o.get("name"), "fromdate", o.get("fromdate"), "todate", o.get("todate")))
				.collect(Collectors.toList()));
		List<Map<String, Object>> comments = list("comments").stream()
				.filter(m -> "coupon".equals(m.get("target")) && l(m.get("entity_id")) == l(c.get("id")))
				.sorted(Comparator.comparingLong(m -> -secs(m.get("created_at")))).collect(Collectors.toList());
		out.put("comment_total", comments.size());
		out.put("comments", comments.stream().limit(3).map(CouponApi::comment).collect(Collectors.toList()));
		Map<String, Object> u = r.user();
		if (u != null)
			out.put("favorited", ((List<Object>) u.get("fav_coupons")).stream().anyMatch(id -> l(id) == l(c.get("id"))));
		return ok(out);
	}

	/**
	 * Sends the coupon's SMS to the mobile: the coupon must be valid and downloadable; an exchange
	 * coupon (climit 3) needs a logged-in user with the coins, which it costs.
	 */
	static Object download(Req r) {
		Map<String, Object> c = find("coupons", "id", r.i("id", 0));
		if (c == null)
			return fail(404, "优惠券不存在");
		if (!r.p("mobile").matches("^0?1[3-8][0-9]{9}$"))
			return fail(1, "手机号码格式不正确");
		if (!valid(c) || Boolean.FALSE.equals(c.get("downloadable")))
			return fail(2, valid(c) ? s(c.get("downloadable_notice")) : "优惠券已过期");
		if (l(c.get("climit")) == 3) {
			Map<String, Object> u = r.user();
			if (u == null)
				return fail(401, "请先登录");
			if (l(u.get("fortune")) < l(c.get("fortune")))
				return fail(3, "万家币不足, 需要" + l(c.get("fortune")) + "枚");
			u.put("fortune", l(u.get("fortune")) - l(c.get("fortune")));
		}
		c.put("hot", l(c.get("hot")) + 1);
		list("sms").add(map("mobile", r.p("mobile"), "coupon_id", c.get("id"), "text", c.get("sms"), "sent_at", now()));
		return ok("优惠券短信已发送至" + r.p("mobile"));
	}

	/** The brand's valid coupons in the city, each with its shops: paged, or after "since_id" when no page is asked. */
	static Object listBySpecialName(Req r) {
		Map<String, Object> city = city(r);
		List<Map<String, Object>> rows = list("coupons").stream()
				.filter(c -> inCity(c, city) && valid(c) && r.p("name").equals(c.get("special"))).map(c -> special(c, r))
				.collect(Collectors.toList());
		int perpage = (int) l(params().get("perpage"));
		return ok(r.has("page") ? page(rows, r, perpage) : since(rows, r, perpage));
	}

	/** One brand coupon by id, with its shops. */
	static Object detailSpecial(Req r) {
		Map<String, Object> c = find("coupons", "id", r.i("id", 0));
		if (c == null || !r.p("name").equals(c.get("special")))
			return fail(404, "优惠券不存在");
		return ok(special(c, r));
	}

	static Map<String, Object> special(Map<String, Object> c, Req r) {
		Map<String, Object> out = row(c, r);
		double[] at = r.location();
		out.put("shops", shops(c).stream().map(sh -> map("id", sh.get("id"), "name", sh.get("name"), "address",
				sh.get("address"), "distance", distanceText(distance(at[0], at[1], d(sh.get("lat")), d(sh.get("lng"))))))
				.collect(Collectors.toList()));
		return out;
	}
}
