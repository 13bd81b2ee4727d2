/*
 * Drives the coupon search bar. It fills the area, business-circle, landmark, type and order
 * dropdowns from Configuration data, reads an incoming lsapp coupon_search URI into those
 * selections, and writes the selections back out as a URI in buildUri. Area choice cascades: the
 * current area filter decides which circles and landmarks refreshSubFilters offers, and a chosen
 * circle narrows the landmarks further through refreshLandmarksForCircle. currentFilter is shared
 * by most methods and stays null until applyCity runs. Clicks open the area and filter pages,
 * clear the open page, submit a search or jump straight to a hot landmark.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TableLayout;

import cn.dordator.Configuration;
import cn.dordator.inject.InjectSection;
import cn.dordator.lbs.R;
import cn.dordator.lbs.section.SimpleDropdownFilter;
import cn.dordator.lbs.section.SimpleDropdownFilter2;
import cn.dordator.section.SimpleFilter;
import cn.dordator.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class CouponSearchBar extends AbstractSearchBar implements
		Comparator<Object> {
	/**
	 * Orders landmark maps by shop_count, largest first, and treats a missing count as 0. For
	 * counts 5 (left) and 12 (right) it returns 12 - 5 = 7, so the 12 entry sorts ahead. The
	 * no-limit entry built with Integer.MAX_VALUE therefore sorts to the top.
	 */
	@Override
	public int compare(Object lhs, Object rhs) {
		@SuppressWarnings("unchecked")
		Map<String, Object> left = (Map<String, Object>) lhs;
		@SuppressWarnings("unchecked")
		Map<String, Object> right = (Map<String, Object>) rhs;
		Number count1 = (Number) left.get("shop_count");
		if (count1 == null)
			count1 = 0;
		Number count2 = (Number) right.get("shop_count");
		if (count2 == null)
			count2 = 0;

		return count2.intValue() - count1.intValue();

	}

	/**
	 * Order clauses sent as orderby[] and indexed by the spOrder id. Index 0 sends nothing,
	 * because buildUri only appends a clause for ids above 0.
	 */
	private static String[] sortOrders = { "", "distance ASC",
			"created_at DESC", "hot DESC" };

	/**
	 * Labels shown in spOrder. onFinishInflate gives label n the id n, and that is what keeps each
	 * label aligned with its clause in sortOrders.
	 */
	private static String[] sortLabels = { "默认排序", "距离最近", "最新发布", "热门下载" };

	public CouponSearchBar(Context context) {
		super(context);
	}

	public CouponSearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@InjectView(R.id.btn_area)
	private Button btnArea;
	@InjectView(R.id.btn_submit)
	private Button btnSubmit;
	@InjectView(R.id.btn_clear)
	private Button btnClear;
	@InjectView(R.id.filter_pages)
	private View filterPages;
	@InjectView(R.id.pg_area_selector)
	private View pgAreaSelector;
	@InjectView(R.id.pg_filter_selector)
	private View pgFilterSelector;
	@InjectView(R.id.hot_area)
	private TableLayout hotArea;
	@InjectView(R.id.rg_climit)
	private RadioGroup climitGroup;
	/**
	 * Either spArea1 or spArea2, as picked by applyCity. Every area read and write goes through
	 * this reference, so the other methods work the same whichever dropdown is in use.
	 */
	private SimpleFilter currentFilter;

	@InjectSection(R.id.sp_area1)
	protected SimpleDropdownFilter spArea1;
	@InjectSection(R.id.sp_area)
	protected SimpleDropdownFilter2 spArea2;
	@InjectSection(R.id.sp_circle)
	protected SimpleDropdownFilter2 spCircle;
	@InjectSection(R.id.sp_landmark)
	protected SimpleDropdownFilter2 spLandmark;

	@InjectSection(R.id.sp_order)
	protected SimpleDropdownFilter spOrder;
	@InjectSection(R.id.sp_type)
	protected SimpleDropdownFilter spType;

	/**
	 * Resets both area dropdowns and picks which one is live for the given city. An empty name or
	 * the one hard-coded city uses spArea2 behind btnArea; any other city shows spArea1 inline and
	 * hides the button. The chosen filter is loaded from app.data.districts2 when that key exists,
	 * else from app.data.districts.
	 */
	public final void applyCity(String cityName) {
		spArea1.clear();
		spArea2.clear();

		hideFilterPages();

		if (TextUtils.isEmpty(cityName) || "合肥市".equals(cityName)) {
			btnArea.setVisibility(View.VISIBLE);
			spArea1.getView().setVisibility(View.GONE);
			currentFilter = spArea2;
		} else {
			btnArea.setVisibility(View.GONE);
			spArea1.getView().setVisibility(View.VISIBLE);
			currentFilter = spArea1;
		}

		if (Configuration.containsKey("app.data.districts2")) {
			currentFilter.addItems((List<Map<String, Object>>) Configuration
					.get("app.data.districts2"));
		} else {
			currentFilter.addItems((List<Map<String, Object>>) Configuration
					.get("app.data.districts"));
		}

		btnArea.setText("不限区域");
		// Id 0 means no area restriction, matching the button text set above and buildUri skipping
		// ids of 0. refreshSubFilters must follow so that the circles and landmarks reflect it.
		currentFilter.selectById(0);
		refreshSubFilters();
	}

	@Override
	protected void onFinishInflate() {
		layoutId = R.layout.coupon_search_bar;
		super.onFinishInflate();

		// Must run before the listeners below and before any method that reads currentFilter,
		// which is null until this call.
		applyCity((String) Configuration.get("location.city"));

		spArea1.setOnItemSelectedListener(this);
		spArea2.setOnItemSelectedListener(this);
		spCircle.setOnItemSelectedListener(this);
		spLandmark.setOnItemSelectedListener(this);
		spType.setOnItemSelectedListener(this);
		spOrder.setOnItemSelectedListener(this);

		btnArea.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		btnClear.setOnClickListener(this);

		// Builds the spOrder entries from sortLabels with ids 0 to 3 in array order, so a selected
		// id doubles as an index into sortOrders.
		List<Map<String, Object>> sList = new LinkedList<Map<String, Object>>();
		int i = 0;
		for (String k : CouponSearchBar.sortLabels) {
			Map<String, Object> k_v = new HashMap<String, Object>();
			k_v.put("id", i++);
			k_v.put("title", k);
			sList.add(k_v);
		}
		spOrder.addItems(sList);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void applyUri(Uri uri) {
		if (!"lsapp".equals(uri.getScheme())
				|| !"cn.dordator.lbs".equals(uri.getAuthority())
				|| !"coupon_search".equals(uri.getPathSegments().get(0))) {
			return;
		}
		super.applyUri(uri);

		// Dropdown data is loaded lazily on the first matching URI. Later calls skip it because
		// the lists are already non-empty.
		if (spType.getItems().size() == 0) {
			spType.addItems((List<Map<String, Object>>) Configuration
					.get("app.data.coupon_type"));
		}

		if (currentFilter.getItems().size() == 0) {
			if (Configuration.containsKey("app.data.districts2")) {
				currentFilter
						.addItems((List<Map<String, Object>>) Configuration
								.get("app.data.districts2"));
			} else {
				currentFilter
						.addItems((List<Map<String, Object>>) Configuration
								.get("app.data.districts"));
			}
			refreshSubFilters();// 解析时调用
		}

		// Hot-area buttons are laid out two per row. Even entries inflate a new line_hotlink row
		// and use its button1; odd entries use button2 of that same row. With three entries, the
		// rows hold [first, second] and [third, unused button2]. Each tag is "area:<id>", which
		// onClick splits to find the landmark.
		if (hotArea.getChildCount() <= 0) {
			ViewGroup line = null;
			int i = 0;
			for (Map<String, Object> section : (List<Map<String, Object>>) Configuration
					.get("app.data.hot_area")) {
				Button hot = null;
				if (i++ % 2 == 0) {
					line = (ViewGroup) View.inflate(getContext(),
							R.layout.line_hotlink, null);
					hotArea.addView(line);
					hot = (Button) line.findViewById(android.R.id.button1);
				} else {
					hot = (Button) line.findViewById(android.R.id.button2);
				}
				hot.setText((String) section.get("title"));
				hot.setTag("area:" + section.get("id"));
				hot.setOnClickListener(this);
			}
		}

		// The area parameter holds a title, not an id, matching what buildUri writes.
		String cityName = uri.getQueryParameter("area");
		// 默认选择(获得地区、商圈、地标参数)
		if (!TextUtils.isEmpty(cityName)) {
			currentFilter.selectByTitle(cityName);
			refreshSubFilters();// 应用cityName时调用
			// Circle and landmark are only applied under a chosen area. A landmark takes
			// precedence over a circle, and a circle also narrows the landmark list to that
			// circle's own landmarks.
			if (currentFilter.getSelectedId() > 0) {
				String landmarkValue = uri.getQueryParameter("landmark");
				if (!TextUtils.isEmpty(landmarkValue)) {
					spLandmark.selectById(Long.parseLong(landmarkValue));
				} else {
					String circleValue = uri.getQueryParameter("circle");
					if (!TextUtils.isEmpty(circleValue)) {
						spCircle.selectById(Long.parseLong(circleValue));
						refreshLandmarksForCircle(); // 在商圈变化时调用
					}
				}
			}
			updateAreaButtonText();
		}

		// 分类参数
		String sort = uri.getQueryParameter("sort");
		if (!TextUtils.isEmpty(sort)) {
			// The sort parameter carries the spType id, because buildUri writes spType under sort.
			// It is not an spOrder index.
			int index = Integer.parseInt(sort);
			spType.selectById(index);
		}

		String climit = uri.getQueryParameter("climit");
		if (!TextUtils.isEmpty(climit)) {
			// climit n checks the radio button whose id is n past radio0, so climit 2 checks
			// R.id.radio0 + 2. Zero or a negative value checks radio0.
			int id = Integer.parseInt(climit);
			if (id > 0) {
				// 限制类型对应的单选按钮 id
				climitGroup.check(id + R.id.radio0);
			} else {
				climitGroup.check(R.id.radio0);
			}
		}
	}

	/**
	 * True while filterPages is open through btn_filter or btn_area; hideFilterPages clears it.
	 */
	private boolean filterShown = false;

	public final boolean isFilterShown() {
		return filterShown;
	}

	public final void hideFilterPages() {
		filterShown = false;
		filterPages.setAnimation(AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_out));
		filterPages.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Any open selector page is closed first and remembered so that btn_clear can reopen the
		// same page. If both pages are open, the filter page is the one remembered. Every click
		// also hides filterPages before deciding what to show.
		View selectorToClose = null;
		if (pgAreaSelector.getVisibility() == View.VISIBLE) {
			selectorToClose = pgAreaSelector;
			selectorToClose.setVisibility(View.GONE);
		}
		if (pgFilterSelector.getVisibility() == View.VISIBLE) {
			selectorToClose = pgFilterSelector;
			selectorToClose.setVisibility(View.GONE);
		}
		filterPages.setVisibility(View.GONE);

		switch (v.getId()) {
		case R.id.btn_filter:
			filterPages.setAnimation(AnimationUtils.loadAnimation(
					getContext(), android.R.anim.fade_in));
			filterPages.setVisibility(View.VISIBLE);
			pgFilterSelector.setVisibility(View.VISIBLE);
			filterShown = true;

			break;

		case R.id.btn_area:
			filterPages.setAnimation(AnimationUtils.loadAnimation(
					getContext(), android.R.anim.fade_in));
			filterPages.setVisibility(View.VISIBLE);
			pgAreaSelector.setVisibility(View.VISIBLE);
			filterShown = true;
			break;

		case R.id.btn_submit:
			filterPages.setAnimation(AnimationUtils.loadAnimation(
					getContext(), android.R.anim.fade_out));
			filterPages.setVisibility(View.GONE);
			search();
			hideFilterPages();
			break;

		// Clear keeps the panel open and resets only the page that was showing. On the area page,
		// area, circle and landmark go back to position 0; on the filter page, the limit and order
		// go back to their defaults.
		case R.id.btn_clear:
			filterPages.setVisibility(View.VISIBLE);
			if (selectorToClose != null) {
				selectorToClose.setVisibility(View.VISIBLE);
			}

			if (pgAreaSelector.getVisibility() == View.VISIBLE) {
				currentFilter.setSelection2(0);
				spCircle.setSelection2(0);
				spLandmark.setSelection2(0);
				refreshSubFilters();
				updateAreaButtonText();
			} else if (pgFilterSelector.getVisibility() == View.VISIBLE) {
				climitGroup.check(R.id.radio0);
				spOrder.setSelection2(0);
			}
			break;
		// Hot-area buttons jump straight to a landmark: the area filters are reset, the landmark
		// list is rebuilt, and the tagged id is selected. refreshSubFilters keeps at most 20
		// landmarks. If the id is not among them, an entry titled with the button text and a
		// shop_count of 0 is added and selected. Tags whose prefix is not area are ignored.
		case android.R.id.button1:
		case android.R.id.button2:
			String tag = (String) v.getTag();
			if (!TextUtils.isEmpty(tag)) {
				String[] tagPair = tag.split(":");
				if (tagPair.length >= 2) {
					int id = Integer.parseInt(tagPair[1]);
					if ("area".equals(tagPair[0])) {
						currentFilter.setSelection2(0);
						spCircle.setSelection2(0);
						spLandmark.setSelection2(0);
						refreshSubFilters();
						spLandmark.selectById(id);
						if (spLandmark.getSelectedId() <= 0) {
							List<Map<String, Object>> tmp = new ArrayList<Map<String, Object>>();
							Map<String, Object> k_v = new HashMap<String, Object>();
							k_v.put("title", ((Button) v).getText());
							k_v.put("id", id);
							k_v.put("shop_count", 0);
							tmp.add(k_v);
							spLandmark.addItems(tmp);
							spLandmark.selectById(id);
						}
						updateAreaButtonText();
						search();
						hideFilterPages();
					}
				}
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Serialises the selections for a later applyUri. The type goes out as sort, the area as its
	 * title, circle and landmark as ids, the order as its sortOrders clause, and radio1 to radio3
	 * as climit 1 to 3. A zero id or radio0 adds nothing.
	 */
	@Override
	public final void buildUri(Uri.Builder builder) {
		super.buildUri(builder);
		builder.appendPath("coupon_search");

		if (spType.getSelectedId() > 0) {
			builder.appendQueryParameter("sort", "" + spType.getSelectedId());
		}
		if (currentFilter.getSelectedId() > 0) {
			builder.appendQueryParameter("area",
					currentFilter.getSelectedTitle());
		}
		if (spCircle.getSelectedId() > 0) {
			builder.appendQueryParameter("circle",
					"" + spCircle.getSelectedId());
		}
		if (spLandmark.getSelectedId() > 0) {
			builder.appendQueryParameter("landmark",
					"" + spLandmark.getSelectedId());
		}
		if (spOrder.getSelectedId() > 0) {
			builder.appendQueryParameter("orderby[]",
					sortOrders[spOrder.getSelectedId()]);
		}
		switch (climitGroup.getCheckedRadioButtonId()) {
			case R.id.radio1:
				builder.appendQueryParameter("climit", "1");
				break;
			case R.id.radio2:
				builder.appendQueryParameter("climit", "2");
				break;
			case R.id.radio3:
				builder.appendQueryParameter("climit", "3");
				break;
		}
	}

	/**
	 * Builds a slash-separated label from the most specific place chosen (landmark, else circle,
	 * else area), then the type and the limit. The leading slash is stripped, so circle X with
	 * type Y gives "X/Y". With nothing chosen it returns the default coupon label.
	 */
	public final String buildPathLabel() {
		String pl = "";
		if (spLandmark.getSelectedId() > 0) {
			pl += "/" + spLandmark.getSelectedTitle();
		} else if (spCircle.getSelectedId() > 0) {
			pl += "/" + spCircle.getSelectedTitle();
		} else if (currentFilter.getSelectedId() > 0) {
			pl += "/" + currentFilter.getSelectedTitle();
		}
		if (spType.getSelectedId() > 0) {
			pl += "/" + spType.getSelectedTitle();
		}
		if (climitGroup.getCheckedRadioButtonId() == R.id.radio1) {
			pl += "/限时";
		} else if (climitGroup.getCheckedRadioButtonId() == R.id.radio2) {
			pl += "/限量";
		} else if (climitGroup.getCheckedRadioButtonId() == R.id.radio3) {
			pl += "/兑换";
		}

		return pl.length() > 0 ? pl.substring(1) : "优惠券";
	}

	/**
	 * Rebuilds spCircle and spLandmark from the children of the selected area, or of every area
	 * when id 0 is selected. Children typed district are skipped, and circles and landmarks each
	 * get a leading no-limit entry with id 0. The previous selections are saved before clearing;
	 * the lists are set to position 0 and then the saved ids are selected again.
	 */
	@SuppressWarnings("unchecked")
	private void refreshSubFilters() {
		List<Map<String, Object>> filteredChildren = null;
		if (currentFilter.getSelectedId() > 0) {
			filteredChildren = (List<Map<String, Object>>) currentFilter
					.getSelectedItem2().get("children");
		} else {
			List<Map<String, Object>> children = new LinkedList<Map<String, Object>>();
			for (Map<String, Object> section : currentFilter.getItems()) {
				List<Map<String, Object>> subChildren = (List<Map<String, Object>>) section
						.get("children");
				if (subChildren != null) {
					children.addAll(subChildren);
				}
			}
			filteredChildren = children;
		}
		// A selected area with no children key yields null here. The empty list makes the loop
		// below run zero times.
		if (filteredChildren == null) {
			filteredChildren = new ArrayList<Map<String, Object>>();
		}
		List<Map<String, Object>> circles = new LinkedList<Map<String, Object>>();
		List<Map<String, Object>> landmarks = new LinkedList<Map<String, Object>>();

		Map<String, Object> circle = new HashMap<String, Object>();
		circle.put("id", 0);
		circle.put("title", "不限商圈");
		circles.add(circle);

		Map<String, Object> landmark = new HashMap<String, Object>();
		landmark.put("id", 0);
		landmark.put("title", "不限地标");
		// The MAX_VALUE count keeps the no-limit entry first after sorting with compare.
		landmark.put("shop_count", Integer.MAX_VALUE);
		landmarks.add(landmark);

		for (Map<String, Object> f : filteredChildren) {
			if ("district".equals(f.get("type"))) {
				// 跳过区县
			} else if ("circle".equals(f.get("type"))) {
				circles.add(f);
			} else if ("landmark".equals(f.get("type"))) {
				landmarks.add(f);
			}
		}

		int circleId = spCircle.getSelectedId();
		spCircle.clear();
		spCircle.addItems(circles);
		spCircle.setSelection2(0);
		spCircle.selectById(circleId);

		int landmarkId = spLandmark.getSelectedId();
		spLandmark.clear();
		Collections.sort(landmarks, this);
		// At most 20 entries survive. For example, 35 landmarks plus the no-limit entry leave the
		// no-limit entry and the 19 with the highest shop_count.
		landmarks = landmarks.subList(0,
				landmarks.size() >= 20 ? 20 : landmarks.size());
		spLandmark.addItems(landmarks);
		spLandmark.setSelection2(0);
		spLandmark.selectById(landmarkId);
	}

	@SuppressWarnings("unchecked")
	private void refreshLandmarksForCircle() {

		if (spCircle.getSelectedId() <= 0) {
			refreshSubFilters(); // 商圈没有选中前
		} else {
			List<Map<String, Object>> landmarks = new LinkedList<Map<String, Object>>();
			Map<String, Object> landmark = new HashMap<String, Object>();
			landmark.put("id", 0);
			landmark.put("title", "不限地标");
			landmark.put("shop_count", Integer.MAX_VALUE);
			landmarks.add(landmark);
			landmarks.addAll((List<Map<String, Object>>) spCircle
					.getSelectedItem2().get("landmarks"));

			int landmarkId = spLandmark.getSelectedId();
			spLandmark.clear();
			Collections.sort(landmarks, this);
			landmarks = landmarks.subList(0,
					landmarks.size() >= 20 ? 20 : landmarks.size());
			spLandmark.addItems(landmarks);
			spLandmark.setSelection2(0);
			spLandmark.selectById(landmarkId);
		}

	}

	/**
	 * Area changes rebuild the dependent circle and landmark lists, type and order go straight to
	 * the base handler, and a circle change narrows the landmarks. Every area-related dropdown,
	 * landmark included, then refreshes the btnArea text.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.sp_area1:
		case R.id.sp_area:
			refreshSubFilters();
			if (parent.getId() == R.id.sp_area1) // 仅 sp_area1 选择后立即刷新
				super.onItemSelected(parent, view, position, id);
			break;
		case R.id.sp_type:
		case R.id.sp_order:
			super.onItemSelected(parent, view, position, id);
			break;
		case R.id.sp_circle:
			this.refreshLandmarksForCircle();
			break;
		}
		if (parent.getId() == R.id.sp_area
				|| parent.getId() == R.id.sp_area1
				|| parent.getId() == R.id.sp_circle
				|| parent.getId() == R.id.sp_landmark) {
			updateAreaButtonText();
		}
	}

	/**
	 * Shows the most specific place selected, in the same precedence as buildPathLabel, and falls
	 * back to the no-limit label.
	 */
	private void updateAreaButtonText() {
		if (spLandmark.getSelectedId() > 0) {
			btnArea.setText(spLandmark.getSelectedTitle());
		} else if (spCircle.getSelectedId() > 0) {
			btnArea.setText(spCircle.getSelectedTitle());
		} else if (currentFilter.getSelectedId() > 0) {
			btnArea.setText(currentFilter.getSelectedTitle());
		} else {
			btnArea.setText("不限区域");
		}
	}

	/**
	 * Opens the app's search screen for coupons and passes the coupon hint text as the hintText
	 * extra.
	 */
	@Override
	protected final Intent createIntent() {
		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Utils.appUriBuilder("search")
						.appendQueryParameter("type", "coupon").build());
		intent.putExtra("hintText", getContext()
				.getText(R.string.txt_hint_text_coupon).toString());
		return intent;
	}
}
