/*
 * Builds Shop entities holding only an id and a name from a list of maps.
 */
package cn.dordator.lbs.entity;

import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.base.Identifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 商家
 */
public class Shop implements Identifiable<Long> {

	private static final long serialVersionUID = 7523151360316128093L;
	private long id;
	private String name;

	/**
	 * Returns a new list with one Shop per map, in input order, reading the keys id and name; an
	 * empty input gives an empty list, and a null input throws NullPointerException.
	 */
	public static Collection<Shop> create(List<Map<String, Object>> items) {
		List<Shop> shops = new ArrayList<Shop>();
		for (Map<String, Object> item : items) {
			Shop shop = new Shop();
			shop.id = Utils.toLong(item.get("id"));
			shop.name = Utils.toSafeString(item.get("name"));
			shops.add(shop);
		}
		return shops;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
