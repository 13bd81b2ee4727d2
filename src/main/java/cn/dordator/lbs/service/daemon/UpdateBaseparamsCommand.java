/*
 * Loads base parameters into memory, such as cities, areas, districts, filter lists and the shop
 * type tree. They come from the cached copy when present, otherwise from a bundled raw resource. A
 * server refresh runs when the cache is missing, at least a week old or has no sort tree. The
 * startup load and the server callback both go through applyBaseparams, which copies each key into
 * memory with an empty default and rebuilds the two trees.
 */
package cn.dordator.lbs.service.daemon;

import android.content.Context;
import android.os.Bundle;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.CityAreaTree;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.ShopTypeTree;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.DateUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.ResourceUtils;
import cn.dordator.lbs.service.ServiceCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateBaseparamsCommand extends ServiceCommand {
	/**
	 * 7 × 24 × 3600 × 1000 = 604,800,000 ms, which fits in an int.
	 */
	public static final int WEEK_MILLIS = 7 * 24 * 3600 * 1000;
	/**
	 * Static so every instance shares it; it guards reading the cache file here against the
	 * callback writing it.
	 */
	private static Object lock = new Object();

	public UpdateBaseparamsCommand(Context caller) {
		super(caller);
	}

	@Override
	public boolean runInBackground() {
		return true;
	}

	@Override
	public void onRunCommand(String codeString, Bundle bundle) {
		Map<String, Object> baseparams = null;
		boolean forceRefresh = false;
		File baseparamsFile = AppContext.getCacheFile("base_params");
		synchronized (lock) {
			if (baseparamsFile != null && baseparamsFile.exists()) {
				baseparams = AppContext.getCacheObject("base_params", Map.class);
				Date lastModified = DateUtils.dateFromMillis(baseparamsFile.lastModified());
				// abs makes a timestamp in the future count by its distance as well. For example,
				// a file modified eight days ago gives a diff above WEEK_MILLIS and forces a
				// refresh.
				long diff = Math.abs(DateUtils.now().getTime() - lastModified.getTime());
				if (diff >= WEEK_MILLIS) {
					forceRefresh = true;
				}
			} else {
				forceRefresh = true;
			}
		}
		// A cache with a missing or empty sort_tree is treated as unusable. It is replaced by the
		// bundled defaults and a refresh is forced.
		if (baseparams == null || baseparams.get("sort_tree") == null || ((List) baseparams.get("sort_tree")).size() == 0) {
			baseparams = ResourceUtils.readObjectFromRaw(context, R.raw.base_params, Map.class);
			forceRefresh = true;
		}
		// Applied straight away so memory is filled before the network reply, whether or not one
		// arrives.
		applyBaseparams(baseparams);
		if (forceRefresh) {
			Q.ajax(Q.query(context), URLs.apiUrl("shop/prepare_params"), this, "onHandleBaseparamsCallback");
		}
	}

	// Execution is advised by the TrackUIEvent aspect.
	public void onHandleBaseparamsCallback(String url, Result ret) {
		if (ret.isSuccess()) {
			synchronized (lock) {
				// The lifetime is given in seconds: 604,800,000 / 1000 = 604,800.
				AppContext.putCache("base_params", ret.getMessage(), WEEK_MILLIS / 1000);
			}
			applyBaseparams(ret.getMessage());
		}
	}

	/**
	 * Null params change nothing. Each absent key gets an empty list, except city_areas, which
	 * gets an empty map.
	 */
	private void applyBaseparams(Map<String, Object> params) {
		if (params != null) {
			Object o = params.get("supported_cities");
			AppContext.putInMemory("app.data._base_supported_cities", o == null ? new ArrayList() : o);

			o = params.get("city_areas");
			AppContext.putInMemory("app.data._base_city_areas", o == null ? new HashMap() : o);

			o = params.get("districts");
			AppContext.putInMemory("app.data._base_districts", o == null ? new ArrayList() : o);

			o = params.get("distance");
			AppContext.putInMemory("app.data._base_distance", o == null ? new ArrayList() : o);

			o = params.get("discount");
			AppContext.putInMemory("app.data._base_discount", o == null ? new ArrayList() : o);

			o = params.get("discount_type");
			AppContext.putInMemory("app.data._base_discount_type", o == null ? new ArrayList() : o);

			o = params.get("discount_sort");
			AppContext.putInMemory("app.data._base_discount_sort", o == null ? new ArrayList() : o);

			o = params.get("coupon_type");
			AppContext.putInMemory("app.data._base_coupon_type", o == null ? new ArrayList() : o);

			o = params.get("hot_sort");
			AppContext.putInMemory("app.data._base_hot_sort", o == null ? new ArrayList() : o);

			o = params.get("hot_area");
			AppContext.putInMemory("app.data._base_hot_area", o == null ? new ArrayList() : o);

			o = params.get("sort_tree");
			AppContext.putInMemory("app.data._base_shop_type", o == null ? new ArrayList() : o);

			// Outside the city tested by isHefeiCity, districts2 takes the city_areas entry for
			// the configured city. Otherwise, or when no area map is stored, it is removed.
			if (!AppContext.isHefeiCity()){
				Map cityAreasMap = AppContext.getFromMemory("app.data._base_city_areas");
				if(cityAreasMap != null){
					o = cityAreasMap.get(AppContext.getConfigValue("app.data.city"));
					AppContext.putInMemory("app.data._base_districts2", o == null ? new ArrayList() : o);
				} else {
					AppContext.removeFromMemory("app.data._base_districts2");
				}
			} else {
				AppContext.removeFromMemory("app.data._base_districts2");
			}

			// The trees are rebuilt from the memory entries just written, so empty defaults reach
			// them too.
			CityAreaTree.setData(AppContext.getFromMemory("app.data._base_districts"));
			ShopTypeTree.setTree(AppContext.getFromMemory("app.data._base_shop_type"));
		}
	}
}
