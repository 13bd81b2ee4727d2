// Replacement for the app's server and the outside hosts it calls (test class path only): discount/*.
package server;

import static server.LbsServer.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class DiscountApi {
	static void install() {
		API.put("discount/search", DiscountApi::search);
		API.put("discount/list_by_ids", DiscountApi::listByIds);
		API.put("discount/detail", DiscountApi::detail);
		API.put("discount/vote", DiscountApi::vote);
	}

	/** Where the discount is published: its shop (type 1), else its market. */
	static Map<String, Object> place(Map<String, Object> dc) {
		return l(dc.get("type")) == 1 ? find("shops", "id", dc.get("shop_id")) : find("markets", "id", dc.get("market_id"));
	}

	static double metres(Map<String, Object> dc, Req r) {
		Map<String, Object> p = place(dc);
		double[] at = r.location();
		return p == null ? 0 : distance(at[0], at[1], d(p.get("lat")), d(p.get("lng")));
	}

	/** A list row: {id, title, expire, type (the source's title), name (of the shop, market or brand), recommend, distance, strenth}. */
	static Map<String, Object> row(Map<String, Object> dc, Req r) {
		Map<String, Object> source = l(dc.get("type")) == 3 ? find("brands", "id", dc.get("brand_id")) : place(dc);
		Map<String, Object> type = null;
		for (Object t : (List<?>) params().get("discount_type"))
			if (l(((Map<?, ?>) t).get("id")) == l(dc.get("type")))
				type = cast(t);
		return map("id", dc.get("id"), "title", dc.get("title"), "expire", dc.get("expire"), "type", type.get("title"),
				"name", source.get("name"), "recommend", l(dc.get("recommend")), "distance", distanceText(metres(dc, r)),
				"strenth", dc.get("strenth"));
	}

	@SuppressWarnings("unchecked")
	static <T> T cast(Object o) {
		return (T) o;
	}

	/**
	 * The discounts in the order asked (distance, recommend, or strongest discount first), a page
	 * at a time, with the markets and brands they come from and how many of them each has.
	 */
	static Object rows(Stream<Map<String, Object>> discounts, Req r) {
		String order = r.p("orderby").replace('+', ' ');
		Comparator<Map<String, Object>> by = order.startsWith("distance") ? Comparator.comparingDouble(dc -> metres(dc, r))
				: order.startsWith("recommend") ? Comparator.comparingLong(dc -> -l(dc.get("recommend")))
						: order.startsWith("discount") ? Comparator.comparingDouble(dc -> dc.containsKey("discount") ? d(dc.get("discount")) : 10)
								: Comparator.comparingLong(dc -> l(dc.get("id")));
		List<Map<String, Object>> found = discounts.sorted(by).collect(Collectors.toList());
		Map<String, Object> out = page(found.stream().map(dc -> row(dc, r)).collect(Collectors.toList()), r,
				(int) l(params().get("perpage")));
		List<Object> markets = new ArrayList<>(), brands = new ArrayList<>();
		double[] at = r.location();
		for (Map<String, Object> m : list("markets")) {
			long n = found.stream().filter(dc -> l(dc.get("market_id")) == l(m.get("id"))).count();
			if (n > 0)
				markets.add(map("id", m.get("id"), "name", m.get("name"), "address", m.get("address"), "logo", m.get("logo"), "count",
						n, "distance", distanceText(distance(at[0], at[1], d(m.get("lat")), d(m.get("lng"))))));
		}
		for (Map<String, Object> b : list("brands")) {
			long n = found.stream().filter(dc -> l(dc.get("brand_id")) == l(b.get("id"))).count();
			if (n > 0)
				brands.add(map("id", b.get("id"), "name", b.get("name"), "type", b.get("type"), "logo", b.get("logo"), "count", n));
		}
		out.put("markets", markets);
		out.put("brands", brands);
		return ok(out);
	}

	/**
	 * The city's current discounts matching the filters: keyword, type (source), sort (category),
	 * discount_num (at most that many 折), market_id and brand_id.
	 */
	static Object search(Req r) {
		Map<String, Object> city = city(r);
		String keyword = r.p("keyword").trim();
		return rows(list("discounts").stream().filter(dc -> inCity(dc, city) && today().compareTo(s(dc.get("expire"))) <= 0)
				.filter(dc -> keyword.isEmpty() || s(dc.get("title")).contains(keyword) || s(row(dc, r).get("name")).contains(keyword))
				.filter(dc -> r.i("type", 0) == 0 || l(dc.get("type")) == r.i("type", 0))
				.filter(dc -> r.i("sort", 0) == 0 || l(dc.get("sort")) == r.i("sort", 0))
				.filter(dc -> r.i("discount_num", 0) == 0 || dc.containsKey("discount") && d(dc.get("discount")) <= r.i("discount_num", 0))
				.filter(dc -> r.i("market_id", 0) == 0 || l(dc.get("market_id")) == r.i("market_id", 0))
				.filter(dc -> r.i("brand_id", 0) == 0 || l(dc.get("brand_id")) == r.i("brand_id", 0)), r);
	}

	/** The discounts named by id (one or several) or those of the shop "shop_id". */
	static Object listByIds(Req r) {
		List<String> ids = r.all("id");
		return rows(list("discounts").stream().filter(dc -> ids.contains(s(l(dc.get("id"))))
				|| r.has("shop_id") && l(dc.get("shop_id")) == r.i("shop_id", 0)), r);
	}

	/** A discount with its categories, publisher, point, shop and votes {vote1, vote2, vote3}. */
	@SuppressWarnings("unchecked")
	static Object detail(Req r) {
		Map<String, Object> dc = find("discounts", "id", r.i("id", 0));
		if (dc == null)
			return fail(404, "折扣信息不存在");
		Map<String, Object> out = row(dc, r), p = place(dc);
		List<Object> votes = (List<Object>) dc.get("votes");
		for (String k : new String[] { "discount_type", "news_type", "recommend_desc", "publisher_contact" })
			out.put(k, dc.get(k));
		out.put("publisher_address", dc.containsKey("publisher_address") ? dc.get("publisher_address") : p.get("address"));
		out.put("shop_id", l(dc.get("shop_id")));
		out.put("point", map("lat", d(p.get("lat")), "lng", d(p.get("lng"))));
		out.put("votes", map("vote1", l(votes.get(0)), "vote2", l(votes.get(1)), "vote3", l(votes.get(2))));
		return ok(out);
	}

	/** One vote ("star" 1 to 3) per voter (the user, else the address) and discount; the answer is the star's new count. */
	@SuppressWarnings("unchecked")
	static Object vote(Req r) {
		Map<String, Object> dc = find("discounts", "id", r.i("id", 0));
		int star = r.i("star", 0);
		if (dc == null)
			return fail(404, "折扣信息不存在");
		if (star < 1 || star > 3)
			return fail(1, "投票无效");
		Map<String, Object> u = r.user();
		String voter = u != null ? "uid:" + u.get("uid") : r.ex.getRemoteAddress().getAddress().getHostAddress();
		List<Object> voters = (List<Object>) dc.computeIfAbsent("voters", k -> listOf());
		if (voters.contains(voter))
			return fail(2, "您已经投过票了");
		voters.add(voter);
		List<Object> votes = (List<Object>) dc.get("votes");
		votes.set(star - 1, l(votes.get(star - 1)) + 1);
		return ok(votes.get(star - 1));
	}
}
