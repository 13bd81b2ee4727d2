// Replacement for the app's server and the outside hosts it calls (test class path only): coupon/* and the coupon sub-category data.
package server;

import static server.LbsServer.*;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class CouponApi {
	static void install() {
		API.put("coupon/index_recommend", CouponApi::indexRecommend);
		API.put("coupon/recommend", CouponApi::recommend);
		API.put("updated_data/categories_coupon_sub", CouponApi::couponSub);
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
}
