// Replacement for the app's server and the outside hosts it calls (test class path only): shop/* (base parameters).
package server;

import static server.LbsServer.*;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class ShopApi {
	static void install() {
		API.put("shop/prepare_params", ShopApi::prepareParams);
	}

	/**
	 * Base parameters: cities, the city's area tree and every city's areas (each with its shop
	 * counts, after an id-0 head), the filter lists, the category tree, and the hot areas and hot
	 * categories (those with the most shops).
	 */
	@SuppressWarnings("unchecked")
	static Object prepareParams(Req r) {
		Map<String, Object> city = city(r), p = params(), cityAreas = map();
		List<Object> supported = new ArrayList<>();
		for (Map<String, Object> c : list("cities")) {
			supported.add(map("id", supported.size() + 1, "title", c.get("title")));
			cityAreas.put(s(c.get("title")), districts(c));
		}
		List<Map<String, Object>> districts = districts(city), landmarks = new ArrayList<>();
		for (Map<String, Object> dist : districts)
			for (Map<String, Object> child : (List<Map<String, Object>>) dist.getOrDefault("children", listOf())) {
				if ("landmark".equals(child.get("type")))
					landmarks.add(child);
				landmarks.addAll((List<Map<String, Object>>) child.getOrDefault("landmarks", listOf()));
			}
		List<Object> tree = new ArrayList<>(), subs = new ArrayList<>();
		for (Map<String, Object> cat : list("categories")) {
			List<Object> children = new ArrayList<>();
			for (Map<String, Object> sub : (List<Map<String, Object>>) cat.get("children")) {
				Map<String, Object> m = map("id", sub.get("id"), "title", sub.get("title"), "leaf", true,
						"shop_count", shopCount(city, "category", sub.get("id")));
				children.add(m);
				subs.add(m);
			}
			tree.add(map("id", cat.get("id"), "title", cat.get("title"), "leaf", children.isEmpty(), "children", children));
		}
		List<Object> couponTypes = listOf(map("id", 0, "title", "全部类型"));
		for (Map<String, Object> t : list("coupon_types"))
			couponTypes.add(map("id", t.get("id"), "title", t.get("title")));
		return ok(map("supported_cities", supported, "city_areas", cityAreas, "districts", districts,
				"distance", p.get("distance"), "discount", p.get("discount"), "discount_type", p.get("discount_type"),
				"discount_sort", p.get("discount_sort"), "coupon_type", couponTypes,
				"hot_sort", top(subs), "hot_area", top(landmarks), "sort_tree", tree));
	}

	/** The six items with the most shops, as {id, title}. */
	@SuppressWarnings("unchecked")
	static List<Object> top(List<?> items) {
		return ((List<Map<String, Object>>) items).stream().filter(m -> l(m.get("shop_count")) > 0)
				.sorted(Comparator.comparingLong(m -> -l(m.get("shop_count")))).limit(6)
				.map(m -> map("id", m.get("id"), "title", m.get("title"))).collect(Collectors.toList());
	}

	/** A copy of the city's districts, each level with its shop_count, after the head item {id 0, 全部区域}. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> districts(Map<String, Object> city) {
		List<Map<String, Object>> list = GSON.fromJson(GSON.toJson(city.get("districts")),
				new TypeToken<List<Map<String, Object>>>() {}.getType());
		for (Map<String, Object> dist : list) {
			dist.put("shop_count", shopCount(city, "district", dist.get("id")));
			for (Map<String, Object> child : (List<Map<String, Object>>) dist.getOrDefault("children", listOf())) {
				child.put("shop_count", shopCount(city, s(child.get("type")), child.get("id")));
				for (Map<String, Object> lm : (List<Map<String, Object>>) child.getOrDefault("landmarks", listOf()))
					lm.put("shop_count", shopCount(city, "landmark", lm.get("id")));
			}
		}
		list.add(0, map("id", 0, "title", "全部区域", "type", "district", "shop_count", shopCount(city, "city", city.get("title"))));
		return list;
	}

	/** How many of the city's shops have this value in this field. */
	static long shopCount(Map<String, Object> city, String field, Object value) {
		return list("shops").stream().filter(s -> inCity(s, city) && s(s.get(field)).equals(s(value))).count();
	}
}
