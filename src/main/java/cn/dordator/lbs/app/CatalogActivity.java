/*
 * Lists either shop categories or districts, chosen by the type URI parameter. Tapping an entry
 * opens a shop search or a deeper level of the same list. If category data has not loaded yet, a
 * loading screen is shown and retryRunnable checks every three seconds, starting the
 * base-parameter update service each time, until showCatalog can run. categoryId, optional and 0
 * when absent, picks the parent category or district. Each entry is a map, and its leaf flag
 * decides between a search URI and another catalog URI.
 */
package cn.dordator.lbs.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import cn.dordator.Configuration;
import cn.dordator.inject.InjectSection;
import cn.dordator.inject.InjectUri;
import cn.dordator.lbs.R;
import cn.dordator.lbs.data.SortManager;
import cn.dordator.lbs.section.AreaList;
import cn.dordator.lbs.section.ItemList;
import cn.dordator.section.InfoScreen;
import cn.dordator.section.LoadingScreen;
import cn.dordator.section.SimpleAdapterList;
import cn.dordator.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;

@ContentView(R.layout.simple_list)
public class CatalogActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private SimpleAdapterList adapter;
	@InjectSection(R.id.info)
	private InfoScreen info;
	@InjectSection(R.id.loading)
	private LoadingScreen loading;
	@InjectUri(value = "id", optional = true)
	private long categoryId;
	@InjectUri(type = 3)
	private String type;

	@Override
	protected void initHandler() {
		// A plain Handler is needed because retryRunnable is posted to it.
		handler = new Handler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("cata_sort".equals(type)) {
			adapter = new ItemList(this, android.R.id.list);
		} else if ("cata_area".equals(type)) {
			adapter = new AreaList(this, android.R.id.list);
		}
		adapter.setOnItemClickListener(this);
		if (!SortManager.isLoaded()) {
			loading.showLoading("正在加载店铺分类数据");
			// Removing before posting keeps at most one retry pending.
			handler.removeCallbacks(retryRunnable);
			handler.postDelayed(retryRunnable, 3000);
		} else {
			showCatalog();
		}
	}

	private void showCatalog() {
		List<Map<String, Object>> items = null;
		if ("cata_sort".equals(type)) {
			List<Map<String, Object>> cataTmp = new ArrayList<Map<String, Object>>();
			// The children of categoryId are listed. For the top level (categoryId 0 or below), a
			// leaf entry with id 0 is appended so that all shops can be searched.
			cataTmp.addAll(SortManager.getChildren(categoryId));
			if (categoryId > 0) {
				Map<String, Object> currentCategory = SortManager
						.getItem(categoryId);
				if (currentCategory != null) {
					setTitle((String) (currentCategory.get("title")));
				}
				items = cataTmp;

			} else {
				setTitle("全部类别");
				Map<String, Object> allCata = new HashMap<String, Object>();
				allCata.put("id", 0);
				allCata.put("leaf", true);
				allCata.put("title", "全部商家");
				cataTmp.add(allCata);
				items = cataTmp;

			}
		} else if ("cata_area".equals(type)) {
			// The districts2 list is used when it is present and the districts list otherwise.
			List<Map<String, Object>> areaList = (Configuration
					.containsKey("app.data.districts2")) ? (List<Map<String, Object>>) Configuration
					.get("app.data.districts2") : (List<Map<String, Object>>) Configuration
					.get("app.data.districts");
			List<Map<String, Object>> areaTmp = new LinkedList<Map<String, Object>>();
			areaTmp.addAll(areaList);
			// The first entry is removed only from this copy, so the configured list keeps all its
			// entries.
			areaTmp.remove(0);
			if (categoryId == 0) {
				setTitle("所有区域");
				items = areaTmp;
			} else {
				// 未找到对应区域时显示全部区域
				items = areaTmp;
				// For a chosen district, the rows become a leaf copy of the district followed by
				// its children. If no id matches, all districts stay listed. For example,
				// categoryId 5 matching district 5, which has three children, gives four rows,
				// with row 0 standing for the whole district.
				for (Map<String, Object> area : areaTmp) {
					if (((Long) area.get("id")) == categoryId) {
						setTitle((String) area.get("title"));
						Map<String, Object> myAll = new HashMap<String, Object>();
						myAll.putAll(area);
						myAll.put("leaf", true);
						List<Map<String, Object>> circles = new LinkedList<Map<String, Object>>();
						circles.add(myAll);
						circles.addAll((List<Map<String, Object>>) area
								.get("children"));
						items = circles;
						break;
					}
				}
			}
		}
		// Shows a no-results message when no list was built, and hides the loading screen either
		// way.
		if (items != null) {
			adapter.addItems(items);
		} else {
			info.showText("很抱歉，无法找到符合条件的商家");
		}
		loading.hide();
	}

	private Runnable retryRunnable = new Runnable() {

		@Override
		public void run() {
			// Starts the update service and posts itself again until the category data reports
			// loaded.
			if (SortManager.isLoaded()) {
				showCatalog();
			} else {
				Intent daemon = new Intent(
						"cn.dordator.lbs.service.DAEMON_UPDATE_BASEPARAMS");
				startService(daemon);
				handler.removeCallbacks(retryRunnable);
				handler.postDelayed(retryRunnable, 3000);
			}
		}

	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (adapter == null) {
			return;
		}
		Map<String, Object> item = adapter.getItem(position);
		if (item == null)
			return;
		// Entries without a leaf flag are ignored. Leaf entries open a shop_search URI; the others
		// open this kind of screen again, one level deeper.
		if (item.get("leaf") != null) {
			Intent intent;
			if ((Boolean) item.get("leaf")) {
				intent = new Intent(Intent.ACTION_VIEW);
				android.net.Uri.Builder builder = Utils
						.appUriBuilder("shop_search");
				if ("cata_sort".equals(type)) {
					builder.appendQueryParameter("sort", item.get("id")
							.toString());
				} else if ("cata_area".equals(type)) {
					if ("district".equals(item.get("type"))) {
						if (!"0".equals(item.get("id"))) {
							builder.appendQueryParameter("area",
									(String) item.get("title"));
						}
					} else if ("circle".equals(item.get("type"))) {
						// For circles and landmarks, row 0 is the district entry built by
						// showCatalog, so its title supplies the area parameter.
						if (!"0".equals(adapter.getItem(0).get("id"))) {
							builder.appendQueryParameter("area",
									(String) adapter.getItem(0).get("title"));
						}
						builder.appendQueryParameter("circle", item.get("id")
								.toString());
					} else if ("landmark".equals(item.get("type"))) {
						if (!"0".equals(adapter.getItem(0).get("id"))) {
							builder.appendQueryParameter("area",
									(String) adapter.getItem(0).get("title"));
						}
						builder.appendQueryParameter("landmark", item.get("id")
								.toString());
					} else {
						// Any other entry type is ignored, and no activity starts.
						return;
					}
				}
				intent.setData(builder.build());
			} else {
				intent = new Intent(Intent.ACTION_VIEW);
				// The current type is reused as the URI path, and this entry's id becomes the next
				// screen's categoryId.
				android.net.Uri.Builder builder = Utils.appUriBuilder(type);
				builder.appendQueryParameter("id", item.get("id").toString());
				intent.setData(builder.build());
			}
			startActivity(intent);
		}
	}

}
