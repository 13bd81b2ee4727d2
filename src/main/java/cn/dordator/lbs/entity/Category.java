/*
 * Builds category entries for shop and coupon filters, each with an id, a title, an optional
 * parent id and the URI query key it is sent under. Sub-categories load once from an offline JSON
 * file into a static cache. create(Uri) turns a request's sort and sub_category parameters back
 * into a top-level entry and a sub-level entry, and it reads that cache, so getSubCategories must
 * have run first. The list and map factories build entries from server data.
 */
package cn.dordator.lbs.entity;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import cn.dordator.lbs.bean.ShopTypeTree;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UpdatedOfflineData;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.base.QueriableEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 分类对象
 */
public class Category extends QueriableEntity {

	private static final long serialVersionUID = 6536270893488456714L;
	private final int parentId;
	/**
	 * Lazily filled by getSubCategories and keyed by sub-category id; every caller shares it.
	 */
	private static SparseArray<Category> subCategories;
	public static final String DEFAULT_QUERY_KEY = "sort";
	public static final String DEFAULT_QUERY_KEY_SUB = "sub_category";
	public final static Category CATEGORY_ALL = new Category(0, "全部类别", "");

	/**
	 * 生成子分类(优惠券)
	 */
	@SuppressWarnings("unchecked")
	public static SparseArray<Category> getSubCategories(Context context) {
		if (subCategories == null) {
			subCategories = new SparseArray<Category>();

			try {
				// The file is read as a map from each parent id to a map of sub-category id to
				// title.
				Map data = Q
						.cast(new UpdatedOfflineData(context,
								"categories/coupon_sub.json")
								.readAs(Map.class));

				for (Map.Entry parent : (Set<Map.Entry>) data
						.entrySet()) {
					Map subitems = (Map) parent.getValue();

					for (Map.Entry item : (Set<Map.Entry>) subitems.entrySet()) {
						// Keys are sub ids alone, so a sub id repeated under two parents keeps the
						// later entry.
						subCategories.put(
								Utils.toInt(item.getKey()),
								new Category(Utils.toInt(item.getKey()), Utils
										.toInt(parent.getKey()), (String) item
										.getValue(), DEFAULT_QUERY_KEY_SUB));

					}

				}
			} catch (IOException e) {
				// After a read failure the cache stays non-null but may be empty or partly filled,
				// so later calls return it without retrying.
				e.printStackTrace();
			}
		}

		return subCategories;
	}

	public static SparseArray<Category> create(Uri uri) {
		SparseArray<Category> categories = new SparseArray<Category>();
		int itemId = uri.getQueryParameter(DEFAULT_QUERY_KEY) == null ? 0
				: Utils.toInt(uri.getQueryParameter(DEFAULT_QUERY_KEY));

		String itemTitle = itemId == 0 ? "不限类别" : ShopTypeTree
				.getTitleById(itemId);

		// Ids above 100 are sub-level codes whose parent is the id divided by 100, e.g. 1203 gives
		// parent 12; the first slot then uses the parent's title.
		if (100 < itemId) {
			categories.append(0, new Category(itemId / 100, ShopTypeTree
					.getTitleById(itemId / 100)));
		} else {
			categories.append(0, new Category(itemId, itemTitle));
		}

		itemId = uri.getQueryParameter(DEFAULT_QUERY_KEY_SUB) == null ? 0 : Utils
				.toInt(uri.getQueryParameter(DEFAULT_QUERY_KEY_SUB));

		// Without a positive sub_category, the second slot reuses the top-level title with id 0,
		// or the no-filter title when sort is absent.
		if (itemId > 0) {
			categories.append(1, subCategories.get(itemId));
		} else {
			categories.append(1, new Category(0, itemTitle));
		}
		return categories;
	}

	/**
	 * 产生顶级类的“全部”子类
	 */
	public static String getAllCategoryTitle(String parentTitle) {
		return "全" + parentTitle;
	}

	public static List<Category> create(List<Map<String, Object>> raws) {
		List<Category> categories = new ArrayList<Category>();
		if (raws != null) {
			for (Map<String, Object> rawObj : raws) {
				categories.add(create(rawObj));
			}
			return categories;
		}
		return categories;
	}

	public static Category create(Map<String, Object> rawobj) {
		// A null map, or one missing id or title, is rejected with an exception instead of
		// producing a blank entry.
		if (rawobj == null || !rawobj.containsKey("id")
				|| !rawobj.containsKey("title")) {
			throw new IllegalArgumentException();
		}
		return new Category(Utils.toInt(rawobj.get("id")), rawobj.get("title")
				.toString());
	}

	public Category(int id, String title) {
		this(id, title, DEFAULT_QUERY_KEY);
	}

	public Category(int id, int parentId, String title) {
		this(id, parentId, title, DEFAULT_QUERY_KEY);
	}

	public Category(int id, String name, String categoryType) {
		this(id, 0, name, categoryType);
	}

	public Category(int id, int parentId, String name, String categoryType) {
		super(id, name, categoryType);
		this.parentId = parentId;
	}

	/**
	 * @return the parentId
	 */
	public int getParentId() {
		return parentId;
	}

}
