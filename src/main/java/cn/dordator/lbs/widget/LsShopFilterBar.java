/*
 * Drop-down filter bar for a shop list that keeps its whole state as a map of query parameters.
 * applyUri parses the incoming Uri's query into params and moves the spinners, matrices and radio
 * group to match. The selection handlers then edit params as the user changes choices, and
 * buildUri writes params back into a copy of that Uri, so applyUri must run before any handler or
 * buildUri. Area is picked either through a three-level cascade (district, circle, landmark) or
 * through spinner1 alone, depending on the city check, and category is a two-level cascade.
 * Programmatic selections switch selectionEnabled off for 100 ms so the callbacks they trigger are
 * ignored.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.CityAreaTree;
import cn.dordator.lbs.bean.ShopTypeTree;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LsShopFilterBar extends LsAbstractFilterBar {
	protected LsSpinner  areaSpinner, circleSpinner, landmarkSpinner;
	protected LsSpinner sort1Spinner, sort2Spinner;

	protected LsSpinner distanceSpinner, orderSpinner;

	protected LsLinkMatrix hotAreaMatrix, hotSortMatrix;
	protected RadioGroup typeRadioGroup;

	/**
	 * Display names for orderSpinner, in the same order as sortValues, because
	 * onHandleOrderSelected uses the selected ID as an index into sortValues.
	 */
	public final static String[] sortNames = { "默认排序", "距离最近", "人气最旺",
			"人均最低", "人均最高", "星级最高", "点评最多" };

	/**
	 * Values sent as the orderby parameter; index 0 pairs with the default-order name and sends an
	 * empty value.
	 */
	public final static String[] sortValues = { "", "distance ASC",
			"visit DESC", "price ASC", "price DESC", "star DESC", "comment DESC" };

	/**
	 * Uri last passed to applyUri; buildUri starts from it.
	 */
	protected Uri uri;
	/**
	 * Current filter parameters, parsed from uri's query in applyUri and edited by the handlers;
	 * null until applyUri has run.
	 */
	protected Map<String, String> params;

	public LsShopFilterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LsShopFilterBar(Context context) {
		super(context);
	}

	@Override
	protected int getDialogLayoutId() {
		return R.layout.filters_shop;
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		setButtonTexts("不限区域", "不限类别", "筛选排序");
		// The mask follows the same city check that applyUri uses to choose between the area
		// cascade and spinner1.
		if (AppContext.isHefeiCity()) {
			setSpinnerMask(0);
		} else {
			setSpinnerMask(1);
		}

		// Each listener set here is the bar's handler, which forwards the event to the spinner's
		// own onHandleItemSelected so the spinner's cached selection stays current.
		areaSpinner = Q.cast(query
				.find(R.id.sp_area).itemSelected(this,
						"onHandleAreaSelected").getView());
		circleSpinner = Q.cast(query
				.find(R.id.sp_circle).itemSelected(this,
						"onHandleCircleSelected").getView());
		landmarkSpinner = Q.cast(query
				.find(R.id.sp_landmark).itemSelected(this,
						"onHandleLandmarkSelected").getView());

		sort1Spinner = Q.cast(query
				.find(R.id.sp_sort1).itemSelected(this,
						"onHandleSort1Selected").getView());
		sort2Spinner = Q.cast(query
				.find(R.id.sp_sort2).itemSelected(this,
						"onHandleSort2Selected").getView());

		distanceSpinner = Q.cast(query
				.find(R.id.sp_distance).itemSelected(this,
						"onHandleDistanceSelected").getView());

		orderSpinner = Q.cast(query
				.find(R.id.sp_order).itemSelected(this,
						"onHandleOrderSelected").getView());

		hotAreaMatrix = Q.cast(query
				.find(R.id.hot_area).getView());
		hotSortMatrix = Q.cast(query
				.find(R.id.hot_sort).getView());

		typeRadioGroup = Q.cast(query
				.find(R.id.rg_type).getView());

		Q.query(hotAreaMatrix).find(R.id.grid).itemClicked(this,
				"onHandleHotareaClicked");
		Q.query(hotSortMatrix).find(R.id.grid).itemClicked(this,
				"onHandleHotsortClicked");

		hotAreaMatrix.setData(AppContext
				.getFromMemory("app.data._base_hot_area"));
		hotSortMatrix.setData(AppContext
				.getFromMemory("app.data._base_hot_sort"));

		// Fills both cascades from their current selections; orderSpinner's IDs must match indexes
		// into sortValues.
		loadAreaData();
		loadSortData();
		orderSpinner.setData(Utils.buildTitleMaps(0, sortNames));

		distanceSpinner.setData(AppContext
				.getFromMemory("app.data._base_distance"));
		// spinner1 keeps whatever data it had when the district list is not in memory.
		if (AppContext.hasInMemory("app.data._base_districts2")) {
			spinner1.setData(AppContext
					.getFromMemory("app.data._base_districts2"));
		}
		typeRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						onHandleTypeChanged(group, checkedId);
					}
				});
	}

	@Override
	public void onHandleSpinner1ItemSelected(AdapterView<?> parent, View v,
			int pos, long id) {
		super.onHandleSpinner1ItemSelected(parent, v, pos, id);
		// Stores the title from spinner1, the single area spinner that applyUri drives when the
		// city check fails.
		params.put("area", spinner1.getSelectedTitle());
		// 这块检查一下需求
		if (spinner1.getFireCount() != 1) {
			// Submits at once on every selection except when the spinner's fire count is exactly
			// 1, its first recorded selection callback.
			onHandleSubmitClicked();
		}
	}

	public void onHandleSort1Selected(AdapterView<?> parent, View v, int pos,
			long id) {
		// 二级级联逻辑
		if (selectionEnabled) {
			sort2Spinner.setSelectedID(0);
			sort1Spinner.onHandleItemSelected(parent, v, pos, id);
			loadSortData();
			params.put("sort", sort1Spinner.getSelectedID() + "");
		}
	}

	public void onHandleSort2Selected(AdapterView<?> parent, View v, int pos,
			long id) {
		if (selectionEnabled) {
			sort2Spinner.onHandleItemSelected(parent, v, pos, id);
			int sortId = sort2Spinner.getSelectedID();
			// Child ID 0 means no child chosen, so the filter falls back to the parent, e.g.
			// parent 7 with child 0 sends sort=7.
			if (sortId == 0) {
				params.put("sort", sort1Spinner.getSelectedID() + "");
			} else {
				params.put("sort", sortId + "");
			}
		}
	}

	public void onHandleAreaSelected(AdapterView<?> parent, View v, int pos,
			long id) {
		// A new district invalidates circle and landmark: both reset to 0 before loadAreaData
		// rebuilds their lists. District ID 0 is sent as an empty area; otherwise the title, not
		// the ID, is sent.
		if (selectionEnabled) {
			circleSpinner.setSelectedID(0);
			landmarkSpinner.setSelectedID(0);
			areaSpinner.onHandleItemSelected(parent, v, pos, id);
			loadAreaData();
			params.put("circle", "0");
			params.put("landmark", "0");
			if (areaSpinner.getSelectedID() == 0) {
				params.put("area", "");
			} else {
				params.put("area", areaSpinner.getSelectedTitle());
			}
		}
	}

	public void onHandleCircleSelected(AdapterView<?> parent, View v, int pos,
			long id) {
		// Same cascade one level down: the landmark resets and its list is rebuilt for the new
		// circle.
		if (selectionEnabled) {
			landmarkSpinner.setSelectedID(0);
			circleSpinner.onHandleItemSelected(parent, v, pos, id);
			loadAreaData();
			params.put("landmark", "0");
			params.put("circle", circleSpinner.getSelectedID() + "");
		}
	}

	public void onHandleLandmarkSelected(AdapterView<?> parent, View v, int pos,
			long id) {
		if (selectionEnabled) {
			landmarkSpinner.onHandleItemSelected(parent, v, pos, id);
			params.put("landmark", landmarkSpinner.getSelectedID() + "");
		}
	}

	public void onHandleDistanceSelected(AdapterView<?> parent, View v, int pos,
			long id) {
		if (selectionEnabled) {
			distanceSpinner.onHandleItemSelected(parent, v, pos, id);
			params.put("distance", distanceSpinner.getSelectedID() + "");
		}

	}

	public void onHandleOrderSelected(AdapterView<?> parent, View v, int pos,
			long id) {
		if (selectionEnabled) {
			orderSpinner.onHandleItemSelected(parent, v, pos, id);
			// The selected ID is the index into sortValues, e.g. ID 3 sends "price ASC".
			params.put("orderby",
					sortValues[orderSpinner.getSelectedID()]);
		}

	}

	public void onHandleHotareaClicked(AdapterView<?> parent, View v, int pos,
			long id) {
		// Hot-area items carry a landmark ID; its node supplies the district (aid) and, only when
		// a district is present, the circle (cid), and applyAreaIds moves the whole cascade at
		// once.
		Map<String, Object> item = Q.cast(parent
				.getItemAtPosition(pos));
		if (item != null) {
			int id_landmark = ((Number) item.get("id")).intValue();
			Map<String, Object> node = CityAreaTree.getLandmark(id_landmark);

			int id_district = 0, id_circle = 0;
			if (node.containsKey("aid")) {
				id_district = ((Number) node.get("aid")).intValue();
				if (node.containsKey("cid")) {
					id_circle = ((Number) node.get("cid")).intValue();
				}
			}
			applyAreaIds(id_district, id_circle, id_landmark);
		}
	}

	public void onHandleHotsortClicked(AdapterView<?> parent, View v, int pos,
			long id) {
		Map<String, Object> item = Q.cast(parent
				.getItemAtPosition(pos));
		if (item != null) {
			// A hot category may belong to either level; applySortId works out which spinner
			// receives it.
			int id_category = ((Number) item.get("id")).intValue();
			applySortId(id_category);
		}
	}

	public void onHandleTypeChanged(RadioGroup group, int checkedId) {
		// Both flags are cleared first so at most one is set; any other button, such as radio0,
		// leaves both empty.
		params.put("is_card", "");
		params.put("has_coupon", "");
		switch (checkedId) {
		case R.id.radio1:
			params.put("is_card", "1");
			break;
		case R.id.radio2:
			params.put("has_coupon", "1");
			break;
		}
	}

	@Override
	public void applyUri(Uri uri) {
		this.uri = uri;
		// params is replaced, so edits made since the previous applyUri are dropped.
		params = StringUtils.parseQuery(uri.getQuery());

		String area_title = "不限区域", sort_title = "不限类别";

		if (AppContext.isHefeiCity()) {
			int idd = 0, idc = 0, idl = 0;

			// The button shows the most specific level present: district, overridden by a nonzero
			// circle, overridden by a nonzero landmark. For area=X&circle=5&landmark=0 it shows
			// circle 5's title and the cascade is set to (X's ID, 5, 0).
			if (params.containsKey("area")) {
				idd = CityAreaTree.getDistrictIdByTitle(params
						.get("area"));
				area_title = CityAreaTree.getDistrictTitle(idd);
				if (params.containsKey("circle")
						&& !TextUtils.isEmpty(params.get("circle"))
						&& !"0".equals(params.get("circle"))) {
					idc = Integer.parseInt("" + params.get("circle"));
					area_title = CityAreaTree.getCircleTitle(idc);
				}
				if (params.containsKey("landmark")
						&& !TextUtils.isEmpty(params.get("landmark"))
						&& !"0".equals(params.get("landmark"))) {
					idl = Integer.parseInt(params.get("landmark"));
					area_title = CityAreaTree.getLandmarkTitle(idl);
				}
				applyAreaIds(idd, idc, idl);
			} else {
				applyAreaIds(0, 0, 0);
			}
		} else {
			// The district is matched by title; if no item has that title the spinner keeps its
			// previous selection and the button shows that item's title.
			if (params.containsKey("area")) {
				spinner1.setSelectedTitle(params.get("area"));
				area_title = spinner1.getSelectedTitle();
			} else {
				spinner1.setSelectedID(0);
			}
		}

		// 类别和排序还是要判断一下
		if (params.containsKey("sort")) {
			// After applySortId the button shows the child's title if a child is selected, else
			// the parent's, else the default text.
			int sortId = Integer.parseInt(params.get("sort"));
			applySortId(sortId);
			if (sort2Spinner.getSelectedID() != 0) {
				sort_title = sort2Spinner.getSelectedTitle();
			} else if (sort1Spinner.getSelectedID() != 0) {
				sort_title = sort1Spinner.getSelectedTitle();
			}
		} else {
			applySortId(0);
			sort_title = "不限类别";
		}

		if (params.containsKey("distance")) {
			distanceSpinner.setSelectedID(Integer.parseInt(params
					.get("distance")));
		} else {
			distanceSpinner.setSelectedID(0);
		}

		if (params.containsKey("orderby")) {
			// '+' is turned back into a space so a value such as "distance+ASC" matches "distance
			// ASC"; an unknown value gives -1, which setSelectedID ignores, leaving the previous
			// order.
			orderSpinner.setSelectedID(Arrays.asList(sortValues).indexOf(
					params.get("orderby").replace('+', ' ')));
		} else {
			orderSpinner.setSelectedID(0);
		}
		// is_card wins over has_coupon when both are set; check() also fires onHandleTypeChanged
		// when the checked button changes, which rewrites both flags.
		if (!TextUtils.isEmpty(params.get("is_card"))) {
			typeRadioGroup.check(R.id.radio1);
		} else if (!TextUtils.isEmpty(params.get("has_coupon"))) {
			typeRadioGroup.check(R.id.radio2);
		} else {
			typeRadioGroup.check(R.id.radio0);
		}
		setButtonTexts(area_title, sort_title, "筛选排序");
	}

	@Override
	public Uri buildUri() {
		// 重新构造一个URI，覆盖了原Uri中的各个参数展开查询
		Uri.Builder b = uri.buildUpon().query("");
		Map<String, String> originalParams = StringUtils
				.parseQuery(uri.getQuery());
		for (String key : originalParams.keySet()) {
			if (!params.keySet().contains(key)) {
				b.appendQueryParameter(key, originalParams.get(key));
			}
		}
		for (String key : params.keySet()) {
			b.appendQueryParameter(key, params.get(key));
		}
		return b.build();
	}

	@Override
	public void onHandleClearClicked() {
		// dialogMode picks the panel to clear: 1 area, 2 category, 4 distance, order and type. The
		// spinner resets reach params through the selection handlers; the type flags are cleared
		// directly because check() notifies only when the checked button changes.
		switch (dialogMode) {
		case 1:
			areaSpinner.setSelectedID(0);
			break;
		case 2:
			sort1Spinner.setSelectedID(0);
			break;
		case 4:
			distanceSpinner.setSelectedID(0);
			orderSpinner.setSelectedID(0);
			typeRadioGroup.check(R.id.radio0);
			params.put("is_card", "");
			params.put("has_coupon", "");
			break;
		}

	}

	/**
	 * Rebuilds all three area lists from the current selections; circles depend on the district
	 * and landmarks on both, so callers set the upper levels first.
	 */
	private void loadAreaData() {
		areaSpinner.setData(CityAreaTree.getDistrictList(true));
		circleSpinner.setData(CityAreaTree.getCirclesByDistrict(
				areaSpinner.getSelectedID(), true));
		landmarkSpinner.setData(CityAreaTree.getLandmarks(
				areaSpinner.getSelectedID(), circleSpinner.getSelectedID(), 20,
				true));
	}

	private void loadSortData() {
		sort1Spinner.setData(ShopTypeTree.getChildCategories(0, true));
		int id_parent = sort1Spinner.getSelectedID();
		// getChildCategories(0) is the top-level list, so an unchosen parent (0) is mapped to -1
		// to keep that list out of the second spinner.
		id_parent = id_parent == 0 ? -1 : id_parent;
		sort2Spinner.setData(ShopTypeTree.getChildCategories(id_parent, true));
	}

	/**
	 * Cleared by applySortId and applyAreaIds and set back 100 ms later; while false, the handlers
	 * skip their work, so callbacks from programmatic setSelection calls don't edit params or
	 * reload lists.
	 */
	boolean selectionEnabled = true;

	private void applySortId(int sortId) {
		Map<String, Object> node = ShopTypeTree.getNodeById(sortId);
		// Unknown IDs reset the parent to 0 and send sort=0.
		if (node == null) {
			sort1Spinner.setSelectedID(0);
			params.put("sort", "0");
		} else {
			int pid = 0;
			if (node.containsKey("pid")) {
				pid = ((Number) node.get("pid")).intValue();
			}

			selectionEnabled = false;
			// A node without pid, or with pid 0, is top-level. For a child, the parent is selected
			// and the lists reloaded first so the child's ID is present in sort2Spinner; e.g. ID
			// 25 with pid 7 gives sort1=7, sort2=25, sort=25.
			if (pid == 0) {
				sort1Spinner.setSelectedID(sortId);
				sort2Spinner.setSelectedID(0);
			} else {
				sort1Spinner.setSelectedID(pid);
				loadSortData();
				sort2Spinner.setSelectedID(sortId);
			}
			loadSortData();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					selectionEnabled = true;
				}
			}, 100L);

			params.put("sort", sortId + "");
		}
	}

	private void applyAreaIds(int did, int cid, int lid) {
		selectionEnabled = false;
		// Each level is set only after its list has been rebuilt for the level above; circle and
		// landmark go to 0 first so stale IDs from another district don't filter the rebuild. An
		// ID missing from its rebuilt list is ignored by setSelectedID, so that spinner stays at 0
		// while params still records the requested ID.
		areaSpinner.setSelectedID(did);
		circleSpinner.setSelectedID(0);
		landmarkSpinner.setSelectedID(0);
		loadAreaData();
		circleSpinner.setSelectedID(cid);
		loadAreaData();
		landmarkSpinner.setSelectedID(lid);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				selectionEnabled = true;

			}
		}, 100L);

		params.put("area", did == 0 ? "" : CityAreaTree.getDistrictTitle(did));
		params.put("circle", cid + "");
		params.put("landmark", lid + "");
	}

}
