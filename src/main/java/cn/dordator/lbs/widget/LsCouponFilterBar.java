/*
 * Filter bar for coupon lists that keeps the current query parameters in params and maps them onto
 * three dropdowns: area, type (stored under the sort key) and order. Outside Hefei the area is a
 * flat spinner1; in Hefei it is a district, circle and landmark chain. applyUri must run before
 * any handler or buildUri, since it sets uri and params; the handlers then write into params, and
 * the type and order spinners submit unless their fire count is 1. buildUri rebuilds the query
 * from the original uri, keeping the raw parameters that params does not override. Programmatic
 * area changes go through setAreaSelection, which makes the area handlers ignore events for 100 ms
 * while it sets the spinners.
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
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LsCouponFilterBar extends LsAbstractFilterBar {

	/**
	 * sortLabels and orderByClauses are parallel arrays: the index chosen in spinner3 picks the
	 * orderby value, e.g. index 1 gives "distance ASC", so a new label needs a matching clause at
	 * the same position.
	 */
	public static final String[] sortLabels = new String[] { "默认排序", "距离最近",
			"最新发布", "热门下载" };

	public static final String[] orderByClauses = new String[] { "",
			"distance ASC", "created_at DESC", "hot DESC" };

	public LsCouponFilterBar(Context context) {
		super(context);
	}

	public LsCouponFilterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getDialogLayoutId() {
		return R.layout.filters_coupon;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		setButtonTexts("不限区域", "不限类别", "默认排序");
		setSpinnerMask(6);
		// The three area spinners are wired to the handlers below; refreshAreaSpinners fills them,
		// so it must follow these assignments.
		areaSpinner = Q.cast(query.find(R.id.sp_area)
				.itemSelected(this, "onHandleAreaSelected").getView());
		circleSpinner = Q
				.cast(query.find(R.id.sp_circle)
						.itemSelected(this, "onHandleCircleSelected").getView());
		landmarkSpinner = Q.cast(query
				.find(R.id.sp_landmark)
				.itemSelected(this, "onHandleLandmarkSelected").getView());
		refreshAreaSpinners();
		// The type list is loaded only if it is already in memory; otherwise spinner2 keeps
		// whatever data it had.
		if (AppContext.hasInMemory("app.data._base_coupon_type")) {
			spinner2.setData(AppContext
					.getFromMemory("app.data._base_coupon_type"));
		}
		// spinner3's selected id is used directly as an index into orderByClauses, so the ids
		// built here must match those array positions.
		spinner3.setData(Utils.buildTitleMaps(0, sortLabels));
	}

	/**
	 * 页面控件事务处理
	 */

	@Override
	public void onHandleSpinner2ItemSelected(AdapterView<?> parent, View v,
			int pos, long id) {
		super.onHandleSpinner2ItemSelected(parent, v, pos, id);
		// The type spinner's id is stored under the sort key, and no submit happens when
		// getFireCount returns 1.
		params.put("sort", spinner2.getSelectedID() + "");
		if (spinner2.getFireCount() != 1) {
			onHandleSubmitClicked();
		}
	}

	@Override
	public void onHandleSpinner3ItemSelected(AdapterView<?> parent, View v,
			int pos, long id) {
		super.onHandleSpinner3ItemSelected(parent, v, pos, id);
		params.put("orderby", orderByClauses[spinner3.getSelectedID()]);
		if (spinner3.getFireCount() != 1) {
			onHandleSubmitClicked();
		}
	}

	public void onHandleAreaSelected(AdapterView<?> parent, View v, int pos,
			long id) {
		if (selectionEnabled) {
			// A new district resets circle and landmark to 0 before the refresh, so the child
			// lists reload for this district and params never keeps a circle or landmark from
			// another one.
			circleSpinner.setSelectedID(0);
			landmarkSpinner.setSelectedID(0);
			areaSpinner.onHandleItemSelected(parent, v, pos, id);
			refreshAreaSpinners();
			params.put("circle", "0");
			params.put("landmark", "0");
			// Id 0 stores an empty area; otherwise the district title, not its id, goes into
			// params.
			if (areaSpinner.getSelectedID() == 0) {
				params.put("area", "");
			} else {
				params.put("area", areaSpinner.getSelectedTitle());
			}
		}
	}

	public void onHandleCircleSelected(AdapterView<?> parent, View v, int pos,
			long id) {
		if (selectionEnabled) {
			// A new circle clears the landmark and reloads the landmark list for that circle.
			landmarkSpinner.setSelectedID(0);
			circleSpinner.onHandleItemSelected(parent, v, pos, id);
			refreshAreaSpinners();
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

	@SuppressWarnings("unchecked")
	public void onHandleHotareaClicked(AdapterView<?> parent, View v, int pos,
			long id) {
		// A hot-area item carries a landmark id, and that landmark's aid and cid give its district
		// and circle, so one tap sets the whole chain; cid is read only when aid exists, otherwise
		// both stay 0.
		Map<String, Object> item = Q
				.cast(parent.getItemAtPosition(pos));
		if (item != null) {
			int landmarkId = ((Number) item.get("id")).intValue();
			Map<String, Object> landmark = CityAreaTree.getLandmark(landmarkId);
			int areaId = 0;
			int circleId = 0;
			if (landmark.containsKey("aid")) {
				areaId = ((Number) landmark.get("aid")).intValue();
				if (landmark.containsKey("cid")) {
					circleId = ((Number) landmark.get("cid")).intValue();
				}
			}
			setAreaSelection(areaId, circleId, landmarkId);
		}
	}
	
	public void onHandleTypeChanged(RadioGroup group, int checkedId) {
		// Both flags are cleared first, so switching radios never leaves both set; any other
		// checked id leaves both empty.
		params.put("is_card", "");
		params.put("has_discount", "");
		switch (checkedId) {
		case R.id.radio1:
			params.put("is_card", "1");
			break;
		case R.id.radio2:
			params.put("has_discount", "1");
			break;
		}
	}

	protected Uri uri;
	protected Map<String, String> params;
	protected LsSpinner areaSpinner;
	protected LsSpinner circleSpinner;
	protected LsSpinner landmarkSpinner;
	/**
	 * Cleared by setAreaSelection and set back by a Runnable posted 100 ms later; while false, the
	 * three area handlers ignore events.
	 */
	boolean selectionEnabled = true;

	@Override
	public void applyUri(Uri uri) {
		this.uri = uri;
		// This map becomes the state that every handler writes to and buildUri reads.
		params = StringUtils.parseQuery(uri.getQuery());
		int areaId;
		int circleId;
		int landmarkId;
		String areaTitle = "不限区域";
		// The area button shows the deepest level given, and a missing, empty or "0" circle or
		// landmark counts as unset; e.g. an area with circle=5 and landmark=0 shows circle 5's
		// title.
		if (AppContext.isHefeiCity()) {
			if (params.containsKey("area")) {
				areaId = CityAreaTree.getDistrictIdByTitle(params.get("area"));
				areaTitle = CityAreaTree.getDistrictTitle(areaId);
				if (!params.containsKey("circle")
						|| TextUtils.isEmpty(params.get("circle"))
						|| "0".equals(params.get("circle"))) {
					circleId = 0;
				} else {
					circleId = Integer.parseInt(params.get("circle"));
					areaTitle = CityAreaTree.getCircleTitle(circleId);
				}
				if (!params.containsKey("landmark")
						|| TextUtils.isEmpty(params.get("landmark"))
						|| "0".equals(params.get("landmark"))) {
					landmarkId = 0;
				} else {
					landmarkId = Integer.parseInt(params.get("landmark"));
					areaTitle = CityAreaTree.getLandmarkTitle(landmarkId);
				}
				setAreaSelection(areaId, circleId, landmarkId);
			} else {
				setAreaSelection(0, 0, 0);
			}
		} else {
			if (params.containsKey("area")) {
				spinner1.setSelectedTitle(params.get("area"));
				areaTitle = spinner1.getSelectedTitle();
			} else {
				spinner1.setSelectedID(0);
			}
		}
		if (params.containsKey("sort")) {
			spinner2.setSelectedID(Integer.parseInt(params.get("sort")));
		} else {
			spinner2.setSelectedID(0);
		}
		String typeTitle = spinner2.getSelectedTitle();
		if (params.containsKey("orderby")) {
			// '+' is turned back into spaces before the lookup, so orderby=distance+ASC selects
			// index 1.
			spinner3.setSelectedID(Arrays.asList(orderByClauses).indexOf(
					params.get("orderby").replace('+', ' ')));
		} else {
			spinner3.setSelectedID(0);
		}
		setButtonTexts(areaTitle, typeTitle, spinner3.getSelectedTitle());
	}

	@Override
	public Uri buildUri() {
		// query("") drops the query but keeps the rest of the uri; raw parameters absent from
		// params are re-added first, then every params entry, so a key in both keeps only its
		// params value.
		Uri.Builder b = uri.buildUpon().query("");
		Map<String, String> rawParams = StringUtils.parseQuery(uri.getQuery());
		for (String k : rawParams.keySet()) {
			if (!params.keySet().contains(k)) {
				b.appendQueryParameter(k, rawParams.get(k));
			}
		}
		for (String k : params.keySet()) {
			b.appendQueryParameter(k, params.get(k));
		}
		return b.build();
	}

	@Override
	public void onHandleClearClicked() {
		switch (this.dialogMode) {
		case 1:
			areaSpinner.setSelectedID(0);
			break;
		}
	}
	
	private void refreshAreaSpinners() {
		// Each list depends on the selection above it, so the district must be selected before
		// circles load, and the circle before landmarks load.
		areaSpinner.setData(CityAreaTree.getDistrictList(true));
		circleSpinner.setData(CityAreaTree.getCirclesByDistrict(
				areaSpinner.getSelectedID(), true));
		landmarkSpinner.setData(CityAreaTree.getLandmarks(
				areaSpinner.getSelectedID(), circleSpinner.getSelectedID(), 20,
				true));
	}

	private void setAreaSelection(int areaId, int circleId, int landmarkId) {
		// Levels are set top-down with a refresh between them, so each child list holds the
		// requested id before it is selected; e.g. (3, 7, 0) selects district 3, loads its
		// circles, selects 7, then loads circle 7's landmarks.
		selectionEnabled = false;
		areaSpinner.setSelectedID(areaId);
		circleSpinner.setSelectedID(0);
		landmarkSpinner.setSelectedID(0);
		refreshAreaSpinners();
		circleSpinner.setSelectedID(circleId);
		refreshAreaSpinners();
		landmarkSpinner.setSelectedID(landmarkId);
		// re-enable selection handlers once the spinners have settled
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				selectionEnabled = true;
			}
		}, 100);
		// params mirrors the new selection: area as the district title (empty for 0), circle and
		// landmark as ids.
		params.put("area", areaId == 0 ? "" : CityAreaTree
				.getDistrictTitle(areaId));
		params.put("circle", circleId + "");
		params.put("landmark", landmarkId + "");
	}

}
