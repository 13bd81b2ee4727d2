/*
 * A search bar for shop listings that holds area, category, distance, ordering and merchant-type
 * choices in dropdown filters and a radio group, and converts them to and from a URI. applyUri
 * checks an incoming URI, fills option lists from Configuration and SortManager the first time
 * they are empty, and restores selections from its query parameters. buildUri and buildSummary
 * turn the current selections back into query parameters and a short title. onClick opens and
 * closes the three selector pages inside filterPages and handles the generated hot-link buttons.
 * onItemSelected cascades changes from area to circle to landmark, and from the first category
 * level to the second.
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
import cn.dordator.lbs.data.SortManager;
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

/**
 * Acts as its own Comparator so that landmark lists can be ordered by shop_count in the two
 * rebuild methods.
 */
public class ShopSearchBar extends AbstractSearchBar implements Comparator {

	/**
	 * The index of each title becomes that spOrder item's id in onFinishInflate, and buildUri uses
	 * the same id to pick from sortOrderClauses, so the two arrays must keep the same length and
	 * order.
	 */
	private static String[] sortTitles = { "默认排序", "距离最近", "人气最旺", "人均最低",
			"人均最高", "星级最高", "点评最多" };

	private static String[] sortOrderClauses = { "", "distance ASC",
			"visit DESC", "price ASC", "price DESC", "star DESC",
			"comment DESC" };

	/**
	 * Raw sort value from the last applied URI, which may be a comma list such as "15,16".
	 * buildUri copies it back unchanged while it is non-empty; any user change of category sets it
	 * to null so the ids come from the spinners instead.
	 */
	private String sortParam;

	@InjectView(R.id.filter_pages)
	private View filterPages;

	@InjectView(R.id.pg_area_selector)
	private View areaSelector;

	@InjectView(R.id.pg_sort_selector)
	private View sortSelector;

	@InjectView(R.id.pg_filter_selector)
	private View filterSelector;

	@InjectView(R.id.btn_area)
	private Button btnArea;

	@InjectView(R.id.btn_sort)
	private Button btnSort;

	@InjectView(R.id.btn_filter)
	private Button btnFilter;

	@InjectView(R.id.btn_submit)
	private Button btnSubmit;

	@InjectView(R.id.btn_clear)
	private Button btnClear;

	@InjectView(R.id.rg_type)
	private RadioGroup typeRadioGroup;

	@InjectView(R.id.hot_area)
	private TableLayout hotAreaTable;

	@InjectView(R.id.hot_sort)
	private TableLayout hotSortTable;

	/**
	 * Points at spArea1 or spArea2, chosen once in onFinishInflate; all area reads and writes go
	 * through this reference.
	 */
	private SimpleFilter activeAreaFilter;

	// 声明数据筛选选择器
	@InjectSection(R.id.sp_area1)
	protected SimpleDropdownFilter spArea1;

	@InjectSection(R.id.sp_area)
	protected SimpleDropdownFilter2 spArea2;

	@InjectSection(R.id.sp_circle)
	protected SimpleDropdownFilter2 spCircle;

	@InjectSection(R.id.sp_distance)
	protected SimpleDropdownFilter2 spDistance;

	@InjectSection(R.id.sp_landmark)
	protected SimpleDropdownFilter2 spLandmark;

	@InjectSection(R.id.sp_order)
	protected SimpleDropdownFilter2 spOrder;

	@InjectSection(R.id.sp_sort1)
	protected SimpleDropdownFilter2 spSort1;

	@InjectSection(R.id.sp_sort2)
	protected SimpleDropdownFilter2 spSort2;

	/**
	 * Set to true by the three selector buttons in onClick and set to false only in hidePanel.
	 */
	private boolean panelOpen = false;

	public ShopSearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShopSearchBar(Context context) {
		super(context);
	}

	protected void onFinishInflate() {
		// Assigned before super.onFinishInflate() so the value is already in place when the
		// superclass call runs.
		this.layoutId = R.layout.shop_search_bar;
		super.onFinishInflate();

		// If the configured city is non-empty and differs from the literal name, the area button
		// is hidden and spArea1 is shown inline as the active filter. An empty city or that exact
		// name keeps spArea2, reached through the area button.
		if (!TextUtils.isEmpty((String) Configuration.get("location.city"))
				&& !"合肥市".equals(Configuration.get("location.city"))) {
			btnArea.setVisibility(GONE);
			spArea1.getView().setVisibility(VISIBLE);
			activeAreaFilter = spArea1;
		} else {
			activeAreaFilter = spArea2;
		}

		btnArea.setOnClickListener(this);
		btnSort.setOnClickListener(this);
		btnFilter.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		btnClear.setOnClickListener(this);

		// Only the active area filter gets this listener, so the unused one raises no events.
		activeAreaFilter.setOnItemSelectedListener(this);
		spCircle.setOnItemSelectedListener(this);
		spLandmark.setOnItemSelectedListener(this);
		spDistance.setOnItemSelectedListener(this);
		spOrder.setOnItemSelectedListener(this);
		spSort1.setOnItemSelectedListener(this);
		spSort2.setOnItemSelectedListener(this);

		// 依据常量填写排序项
		int i = 0;
		// Ids run from 0 to 6 in sortTitles order, matching the indexes that buildUri looks up in
		// sortOrderClauses.
		List<Map<String, Object>> data = new LinkedList<Map<String, Object>>();
		for (String sortTitle : sortTitles) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("id", i++);
			item.put("title", sortTitle);
			data.add(item);
		}
		spOrder.addItems(data);
	}

	public void onClick(View view) {
		// Every click first hides whichever selector pages are visible. button1 keeps the last one
		// hidden (filter before sort before area in priority) so the clear case can reopen it.
		View button1;
		if (areaSelector.getVisibility() == VISIBLE) {
			button1 = areaSelector;
			button1.setVisibility(GONE);
		} else {
			button1 = null;
		}

		if (sortSelector.getVisibility() == VISIBLE) {
			button1 = sortSelector;
			button1.setVisibility(GONE);
		}

		if (filterSelector.getVisibility() == VISIBLE) {
			button1 = filterSelector;
			button1.setVisibility(GONE);
		}

		filterPages.setVisibility(GONE);

		String str;
		switch (view.getId()) {
		// Hot-link buttons built in applyUri carry a tag of the form "area:<id>" or "sort:<id>";
		// an empty tag or one without a colon is ignored.
		case android.R.id.button1:
		case android.R.id.button2:
			str = (String) view.getTag();
			if (TextUtils.isEmpty(str))
				break;
			String[] list = str.split(":");
			if (list.length < 2) {
				break;
			}
			int id = Integer.parseInt(list[1]);
			// Resets area, circle and landmark, rebuilds the options for the whole city, then
			// selects the landmark. If the id is not among the at most 20 listed landmarks, a
			// one-off entry is added using the button text and shop_count 0, and that entry is
			// selected.
			if ("area".equals(list[0])) {
				activeAreaFilter.setSelection2(0);
				spCircle.setSelection2(0);
				spLandmark.setSelection2(0);

				rebuildAreaOptions();

				spLandmark.selectById(id);

				if (spLandmark.getSelectedId() <= 0) {
					List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("title", ((Button) view).getText());
					item.put("id", id);
					item.put("shop_count", 0);
					data.add(item);

					spLandmark.addItems(data);
					spLandmark.selectById(id);
				}

				updateAreaLabel();
				doSearch();

				hidePanel();
				break;
			}
			if ("sort".equals(list[0])) {
				Map<String, Object> sort = SortManager.getItem(id);
				int pid = 0;
				if (sort != null) {
					pid = Utils.convertTo(sort.get("pid"), 0);
				}

				// A positive pid marks id as a second-level category. For example, id 15 with pid
				// 3 sets spSort1 to 3, refills spSort2, then selects 15. Otherwise id is a top
				// level, and spSort2 goes back to its "any" entry, id 0.
				if (pid > 0) {
					spSort1.selectById(pid);
					refreshSortLevel2();
					spSort2.selectById(id);
				} else {
					spSort1.selectById(id);
					refreshSortLevel2();
					spSort2.selectById(0);
				}

				updateSortLabel();

				// Cleared so that buildUri sends the spinner ids rather than a sort string from an
				// earlier URI.
				sortParam = null;
				doSearch();
				hidePanel();
			}

			break;
		// Each of the three open cases fades the container in, shows one page and marks the panel
		// open. Because every page was hidden above, pressing another button switches pages.
		case R.id.btn_area:// 点击区域选择器
			filterPages.setAnimation(AnimationUtils.loadAnimation(getContext(),
					android.R.anim.fade_in));
			filterPages.setVisibility(VISIBLE);
			areaSelector.setVisibility(VISIBLE);
			panelOpen = true;
			break;
		case R.id.btn_sort:// 点击排序选择器
			filterPages.setAnimation(AnimationUtils.loadAnimation(getContext(),
					android.R.anim.fade_in));
			filterPages.setVisibility(VISIBLE);
			sortSelector.setVisibility(VISIBLE);
			panelOpen = true;
			break;
		case R.id.btn_filter: // 点击筛选选择器
			filterPages.setAnimation(AnimationUtils.loadAnimation(getContext(),
					android.R.anim.fade_in));
			filterPages.setVisibility(VISIBLE);
			filterSelector.setVisibility(VISIBLE);
			panelOpen = true;
			break;
		case R.id.btn_submit: // 点击"提交"按钮
			filterPages.setAnimation(AnimationUtils.loadAnimation(getContext(),
					android.R.anim.fade_out));
			filterPages.setVisibility(GONE);
			doSearch();
			hidePanel();
			break;
		case R.id.btn_clear: // 点击"清空"按钮（清空当前筛选选项）
			// Shows the container again along with the page that was open. After the earlier
			// hiding, only that page can pass the checks below, so only its selections are reset.
			// If no page was open, nothing is reset.
			filterPages.setVisibility(VISIBLE);
			if (button1 != null)
				button1.setVisibility(VISIBLE);

			if (areaSelector.getVisibility() == VISIBLE) {
				activeAreaFilter.setSelection2(0);
				spCircle.setSelection2(0);
				spLandmark.setSelection2(0);
				rebuildAreaOptions();
				updateAreaLabel();
			} else if (sortSelector.getVisibility() == VISIBLE) {
				spSort1.setSelection2(0);
				spSort2.setSelection2(0);
				sortParam = null;
				refreshSortLevel2();
				updateSortLabel();
			} else if (filterSelector.getVisibility() == VISIBLE) {
				typeRadioGroup.check(R.id.radio0);
				spDistance.setSelection2(0);
				spOrder.setSelection2(0);
			}
			break;
		default:
			// Any other view id is handled by AbstractSearchBar.
			super.onClick(view);
			break;
		}

	}

	public final boolean isPanelOpen() {
		return panelOpen;
	}

	public final void hidePanel() {
		panelOpen = false;
		filterPages.setAnimation(AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_out));
		filterPages.setVisibility(GONE);
	}

	/**
	 * Does nothing unless the scheme, authority and first path segment all match.
	 */
	public final void applyUri(Uri uri) {
		if (!"lsapp".equals(uri.getScheme())
				|| !"cn.dordator.lbs".equals(uri.getAuthority())
				|| !"shop_search".equals(uri.getPathSegments().get(0)))
			return;

		super.applyUri(uri);

		// 当组件加载完毕则加载相应option
		if (spDistance.getItems().size() == 0) {
			spDistance.addItems((List) Configuration.get("app.data.distance"));
		}

		if (activeAreaFilter.getItems().size() == 0) {
			if (Configuration.containsKey("app.data.districts2"))
				activeAreaFilter.addItems((List) Configuration
						.get("app.data.districts2"));
			else
				activeAreaFilter.addItems((List) Configuration
						.get("app.data.districts"));

			rebuildAreaOptions();
		}

		if (spSort1.getItems().size() == 0) {
			spSort1.addItems(SortManager.getChildrenWithDefault(0, "不限类别"));
		}

		Button button;
		View container;
		// Each inflated line_hotlink row holds two buttons: even indexes create a new row and use
		// button1, odd indexes use button2 of that row. For example, five hot areas produce three
		// rows, and the last row's button2 is left unset.
		if (hotAreaTable.getChildCount() <= 0) {
			int i = 0;
			container = null;
			for (Object hotArea : ((List) Configuration.get("app.data.hot_area"))) {
				if (i++ % 2 == 0) {
					container = View.inflate(getContext(),
							R.layout.line_hotlink, null);
					hotAreaTable.addView(container);
					button = (Button) container
							.findViewById(android.R.id.button1);
				} else
					button = (Button) container
							.findViewById(android.R.id.button2);
				button.setText((String) ((Map) hotArea).get("title"));
				button.setTag("area:" + ((Map) hotArea).get("id"));
				button.setOnClickListener(this);
			}
		}

		// Built in the same way as the hot areas, with "sort:" tags handled by onClick.
		if (hotSortTable.getChildCount() <= 0) {
			int i = 0;
			container = null;
			for (Object hotSort : ((List) Configuration.get("app.data.hot_sort"))) {
				if (i++ % 2 == 0) {
					container = View.inflate(getContext(),
							R.layout.line_hotlink, null);
					hotSortTable.addView(container);
					button = (Button) container
							.findViewById(android.R.id.button1);
				} else
					button = (Button) container
							.findViewById(android.R.id.button2);
				button.setText((String) ((Map) hotSort).get("title"));
				button.setTag("sort:" + ((Map) hotSort).get("id"));
				button.setOnClickListener(this);
			}
		}

		// 设置城区选项
		String str = uri.getQueryParameter("area");
		// The area parameter is matched by title, not id. The options are rebuilt before any
		// circle or landmark lookup, because those lists depend on the area. A landmark id takes
		// precedence over a circle id, and a circle narrows the landmark list to that circle.
		if (!TextUtils.isEmpty(str)) {
			activeAreaFilter.selectByTitle(str);
			rebuildAreaOptions();

			if (activeAreaFilter.getSelectedId() > 0) {
				str = uri.getQueryParameter("landmark");
				if (!TextUtils.isEmpty(str)) {
					spLandmark.selectById(Long.parseLong(str));
				} else {
					str = uri.getQueryParameter("circle");
					if (!TextUtils.isEmpty(str)) {
						spCircle.selectById(Long.parseLong(str));
						rebuildLandmarkOptions();
					}
				}
			}

			updateAreaLabel();
		}

		// 设置并显示分类选项
		str = uri.getQueryParameter("sort");
		// The whole string is kept in sortParam, but only its first id drives the spinners. An id
		// that SortManager does not know leaves both spinners as they were.
		if (!TextUtils.isEmpty(str)) {
			sortParam = str;
			long sortId = Long.parseLong(str.split(",")[0]);
			Map<String, Object> sort = SortManager.getItem(sortId);
			long pid = 0;
			if (sort != null) {
				pid = ((Number) sort.get("pid")).longValue();
				spSort1.selectById(pid > 0 ? pid : sortId);
				refreshSortLevel2();

				if (spSort1.getSelectedId() > 0 && pid > 0)
					spSort2.selectById(sortId);
			}

			updateSortLabel();
		}

		str = uri.getQueryParameter("distance");
		if (!TextUtils.isEmpty(str)) {
			long distanceId = Long.parseLong(str);
			spDistance.selectById(distanceId);
		}
	}

	/**
	 * 刷新第二级联动分类选项
	 */
	private void refreshSortLevel2() {
		// Hides spSort2 first. When a first-level category is chosen, spSort2 is refilled with its
		// children plus an "any" entry and shown again if the list is not empty. Otherwise spSort2
		// stays hidden on id 0. Call this after every spSort1 change and before selecting anything
		// in spSort2.
		int pid = spSort1.getSelectedId();
		spSort2.hide();

		if (pid > 0) {
			spSort2.clear();
			spSort2.addItems(SortManager.getChildrenWithDefault(pid, "不限二级类别"));
			if (spSort2.getItems().size() > 0) {
				spSort2.selectById(0);
				spSort2.show();
			}
		} else {
			spSort2.selectById(0);
		}
	}

	/**
	 * Builds circle and landmark lists from the selected area's children, or from the children of
	 * every area when none is selected. District children are skipped and other unknown types are
	 * dropped. Each list starts with an id-0 "any" entry.
	 */
	private void rebuildAreaOptions() {
		List<Map<String, Object>> children;
		if (activeAreaFilter.getSelectedId() > 0)
			children = (List) activeAreaFilter.getSelectedItem2().get(
					"children");
		else {
			children = new LinkedList<Map<String, Object>>();
			for (Map<String, Object> area : activeAreaFilter.getItems()) {
				List<Map<String, Object>> tmp = (List<Map<String, Object>>) area
						.get("children");
				if (tmp != null)
					children.addAll(tmp);
			}
		}

		// Covers a selected area that has no "children" entry.
		if (children == null)
			children = new ArrayList<Map<String, Object>>();

		List<Map<String, Object>> circles = new LinkedList<Map<String, Object>>();
		List<Map<String, Object>> landmarks = new LinkedList<Map<String, Object>>();
		Map<String, Object> circle_any = new HashMap<String, Object>();
		circle_any.put("id", 0);
		circle_any.put("title", "不限商圈");
		circles.add(circle_any);

		Map<String, Object> landmark_any = new HashMap<String, Object>();
		landmark_any.put("id", 0);
		landmark_any.put("title", "不限地标");
		landmark_any.put("shop_count", Integer.MAX_VALUE);
		landmarks.add(landmark_any);

		for (Map<String, Object> child : children) {
			if ("district".equals(child.get("type"))) {
				continue;
			} else if ("circle".equals(child.get("type"))) {
				circles.add(child);
			} else if ("landmark".equals(child.get("type"))) {
				landmarks.add(child);
			}
		}

		int selectedId = spCircle.getSelectedId();
		spCircle.clear();
		spCircle.addItems(circles);
		spCircle.setSelection2(0);
		// Resetting to position 0 before selectById keeps the earlier choice only if its id is
		// still in the new list; otherwise the "any" entry stays selected.
		spCircle.selectById(selectedId);

		selectedId = spLandmark.getSelectedId();
		spLandmark.clear();
		// The "any" entry has shop_count Integer.MAX_VALUE so it sorts first. Truncating to 20
		// entries therefore keeps it plus the 19 busiest landmarks.
		Collections.sort(landmarks, this);
		int len = landmarks.size() >= 20 ? 20 : landmarks.size();
		landmarks = landmarks.subList(0, len);

		spLandmark.addItems(landmarks);
		spLandmark.setSelection2(0);
		spLandmark.selectById(selectedId);
	}

	private void rebuildLandmarkOptions() {
		// Without a selected circle, falls back to the full area rebuild. With one, the landmarks
		// come from that circle's "landmarks" list and are sorted, capped and reselected the same
		// way.
		if (spCircle.getSelectedId() <= 0) {
			rebuildAreaOptions();
		} else {
			List<Map<String, Object>> landmarks = new LinkedList<Map<String, Object>>();
			Map<String, Object> landmark_any = new HashMap<String, Object>();
			landmark_any.put("id", 0);
			landmark_any.put("title", "不限地标");
			landmark_any.put("shop_count", Integer.MAX_VALUE);
			landmarks.add(landmark_any);
			landmarks.addAll((List) spCircle.getSelectedItem2().get("landmarks"));

			int selectedId = spLandmark.getSelectedId();
			spLandmark.clear();
			Collections.sort(landmarks, this);
			int len = landmarks.size() >= 20 ? 20 : landmarks.size();
			landmarks = landmarks.subList(0, len);

			spLandmark.addItems(landmarks);
			spLandmark.setSelection2(0);
			spLandmark.selectById(selectedId);
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only sp_area1 passes the event on to the superclass. Sort changes drop sortParam so that
		// buildUri reflects the spinner choice.
		switch (parent.getId()) {
		case R.id.sp_area1:
		case R.id.sp_area:
			rebuildAreaOptions();
			if (parent.getId() == R.id.sp_area1) {
				super.onItemSelected(parent, view, position, id);
			}
			break;
		case R.id.sp_circle:
			rebuildLandmarkOptions();
			break;
		case R.id.sp_sort1:
			sortParam = null;
			refreshSortLevel2();
			break;
		case R.id.sp_sort2:
			sortParam = null;
			break;
		}

		if (parent.getId() == R.id.sp_area
				|| parent.getId() == R.id.sp_area1
				|| parent.getId() == R.id.sp_circle
				|| parent.getId() == R.id.sp_landmark) {
			updateAreaLabel();
		}

		if (parent.getId() == R.id.sp_sort1
				|| parent.getId() == R.id.sp_sort2) {
			updateSortLabel();
		}
	}

	private void updateAreaLabel() {
		// The most specific choice wins: landmark, then circle, then area, then the "any" text.
		if (spLandmark.getSelectedId() > 0) {
			btnArea.setText(spLandmark.getSelectedTitle());
		} else if (spCircle.getSelectedId() > 0) {
			btnArea.setText(spCircle.getSelectedTitle());
		} else if (activeAreaFilter.getSelectedId() > 0) {
			btnArea.setText(activeAreaFilter.getSelectedTitle());
		} else {
			btnArea.setText("不限区域");
		}
	}

	private void updateSortLabel() {
		if (spSort2.getSelectedId() > 0) {
			btnSort.setText(spSort2.getSelectedTitle());
		} else if (spSort1.getSelectedId() > 0) {
			btnSort.setText(spSort1.getSelectedTitle());
		} else {
			btnSort.setText("不限类别");
		}
	}

	public final void buildUri(Uri.Builder builder) {
		super.buildUri(builder);
		builder.appendPath("shop_search");

		// A sort parameter is always added, and it is "0" when neither level is chosen. For
		// example, spSort1 = 3 and spSort2 = 0 gives sort=3.
		if (TextUtils.isEmpty(sortParam)) {
			int sortId = spSort2.getSelectedId();
			if (sortId <= 0)
				sortId = spSort1.getSelectedId();
			builder.appendQueryParameter("sort", "" + sortId);
		} else {
			builder.appendQueryParameter("sort", sortParam);
		}

		if (activeAreaFilter.getSelectedId() > 0) {
			// The area is sent as its title, which is how applyUri matches it.
			builder.appendQueryParameter("area",
					activeAreaFilter.getSelectedTitle());
		}
		if (spCircle.getSelectedId() > 0) {
			builder.appendQueryParameter("circle", "" + spCircle.getSelectedId());
		}
		if (spLandmark.getSelectedId() > 0) {
			builder.appendQueryParameter("landmark",
					"" + spLandmark.getSelectedId());
		}
		if (spDistance.getSelectedId() > 0) {
			builder.appendQueryParameter("distance",
					"" + spDistance.getSelectedId());
		}
		if (spOrder.getSelectedId() > 0) {
			// The spOrder id is used directly as the index into sortOrderClauses; id 0 is never
			// sent.
			builder.appendQueryParameter("orderby[]",
					sortOrderClauses[spOrder.getSelectedId()]);
		}

		// radio0 or any other checked id adds no type parameter.
		switch (typeRadioGroup.getCheckedRadioButtonId()) {
		case R.id.radio1:
			builder.appendQueryParameter("is_card", "1");
			break;

		case R.id.radio2:
			builder.appendQueryParameter("has_discount", "1");
			break;
		}
	}

	public final String buildSummary() {
		// Every part is added with a leading "/", and substring(1) removes the first one. For
		// example, "/Area/Food" becomes "Area/Food", and an empty summary gives the default text.
		String summary = "";

		if (spLandmark.getSelectedId() > 0) {
			summary = "/" + spLandmark.getSelectedTitle();
		} else if (spCircle.getSelectedId() > 0) {
			summary = "/" + spCircle.getSelectedTitle();
		} else if (activeAreaFilter.getSelectedId() > 0) {
			summary = "/" + activeAreaFilter.getSelectedTitle();
		}

		if (spSort2.getSelectedId() > 0) {
			summary = summary + "/" + spSort2.getSelectedTitle();
		} else if (spSort1.getSelectedId() > 0) {
			summary = summary + "/" + spSort1.getSelectedTitle();
		}

		if (typeRadioGroup.getCheckedRadioButtonId() == R.id.radio1) {
			summary = summary + "/卡盟商家";

		} else if (typeRadioGroup.getCheckedRadioButtonId() == R.id.radio2) {
			summary = summary + "/优惠商家";
		}

		if (spDistance.getSelectedId() > 0)
			summary = summary + "/" + spDistance.getSelectedTitle();

		return summary.length() > 0 ? summary.substring(1) : "找店铺";
	}

	protected final Intent createIntent() {
		// Opens the app's search URI with type=shop and passes the shop hint text as an extra.
		Intent intent = new Intent(Intent.ACTION_VIEW, Utils
				.appUriBuilder("search").appendQueryParameter("type", "shop")
				.build());

		intent.putExtra("hintText", this.getContext().getText(
				R.string.txt_hint_text_shop).toString());

		return intent;
	}

	/**
	 * Sorts in descending order of shop_count, and a missing count is treated as 0. For example,
	 * counts 30 and 12 give 12 - 30 = -18, so the shop with 30 comes first.
	 */
	public int compare(Object shop, Object shop2) {
		Number n1 = (Number) ((Map) shop).get("shop_count");
		int shopCount1 = n1 == null ? 0 : n1.intValue();

		Number n2 = (Number) ((Map) shop2).get("shop_count");
		int shopCount2 = n2 == null ? 0 : n2.intValue();
		return shopCount2 - shopCount1;
	}

}
