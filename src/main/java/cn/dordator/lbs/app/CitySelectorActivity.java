/*
 * Lets the user pick a city from the configured supported cities or from the city found by a
 * location lookup. onCreate registers a listener with the map manager's location manager, shows
 * the locating state, adds a locate action that restarts the location update service, and fills
 * the list. If no cities are configured yet, retryRunnable starts the base-parameter service every
 * three seconds until some appear. When an address result arrives, doneLocating makes the GPS
 * entry selectable only for a supported city, and on the first unsupported result it offers the
 * default city. Choosing a city saves it, broadcasts it and finishes.
 */
package cn.dordator.lbs.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.dordator.Configuration;
import cn.dordator.inject.InjectSection;
import cn.dordator.lbs.CommonTask;
import cn.dordator.lbs.MKCommonSearchListener;
import cn.dordator.lbs.R;
import cn.dordator.section.InfoScreen;
import cn.dordator.section.ItemList;
import cn.dordator.section.LoadingScreen;

import com.androidquery.AQuery;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKAddrInfo;
import com.google.inject.Inject;
import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.city_selector)
public class CitySelectorActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	@InjectSection(R.id.info)
	InfoScreen info;

	@Inject
	BMapManager bMapMan;

	@InjectSection(R.id.loading)
	LoadingScreen loading;
	@InjectView(android.R.id.list)
	private ListView listView;
	private ItemList itemList;

	private AQuery query = new AQuery(this);

	@Override
	protected final boolean shouldShowExitDialog() {
		return false;
	}

	private Runnable retryRunnable = new Runnable() {

		@Override
		public void run() {
			// The list counts as loaded once getSupportedCities is non-empty.
			if (getSupportedCities().size() > 0) {
				showCities();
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
	protected final void initHandler() {
		handler = new Handler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (TextUtils.isEmpty((String) Configuration.get("location.city"))) {
			setTitle("选择城市");
		} else {
			setTitle("选择城市 (" + Configuration.get("location.city") + ")");
		}
		// 开启定位
		bMapMan.getLocationManager().requestLocationUpdates(locationListener);
		showLocating();
		loading.show();
		actionBar.a();
		final CitySelectorActivity activity = this;
		actionBar.a(new ActionBar.AbstractAction(R.drawable.gd_action_bar_locate) {
			@Override
			public final void a() {
				activity.showLocating();
				activity.startService(new Intent(
						"cn.dordator.lbs.service.DAEMON_UPDATE_LOCATION"));
			}
		});
		itemList = new ItemList(this, listView, R.layout.city_item);
		itemList.setOnItemClickListener(this);
		// 添加底部的footer
		View view = getLayoutInflater().inflate(
				R.layout.city_selector_footer, null);
		// The footer is added as not selectable and without a divider, so it never acts as a city
		// row.
		listView.addFooterView(view, null, false);
		// 这个footer不要分割线
		listView.setFooterDividersEnabled(false);
		if (getSupportedCities().size() > 0) {
			showCities();
			// When cities are already known, a location update is requested one second later
			// through a separate Handler.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					activity.startService(new Intent(
							"cn.dordator.lbs.service.DAEMON_UPDATE_LOCATION"));
				}
			}, 1000);
		} else {
			handler.removeCallbacks(retryRunnable);
			handler.postDelayed(retryRunnable, 3000);
		}
	}

	/**
	 * Puts the GPS entry into its waiting state: the HUD shows, the placeholder text is black, and
	 * the row can't be clicked, so doSelectGPSCity can't pick up the placeholder.
	 */
	public void showLocating() {
		// 显示正在定位的显示框
		query.id(R.id.gps_hud).visible();
		// 将文字颜色改为标题颜色
		query.id(R.id.gps_city).textColor(0xff000000).text("正在定位...");
		// 将入口设为不可点击状态
		((View) query.id(R.id.gps_city).getView().getParent())
				.setClickable(false);
	}

	public void doneLocating(String city) {
		boolean first = false;
		// first is decided before currentCity is overwritten, so only the first result during this
		// activity's life can raise the switch dialog.
		if (TextUtils.isEmpty(currentCity)) {
			first = true;
		}
		// Results that arrive while the activity is finishing are dropped.
		if (isFinishing())
			return;
		currentCity = city;
		// 先获得当前支持的城市列表以判断当前定位城市有无支持
		Set<Object> supportedCities = new HashSet<Object>();
		// Supported cities are matched by title, and a missing list means no city matches.
		for (Map<String, Object> supported : Configuration.get(
						"app.data.supported_cities", new ArrayList<Map<String, Object>>())) {
			supportedCities.add(supported.get("title"));
		}
		if (!supportedCities.contains(city)) {
			if (first)
			{
				// Any exception from building or showing the dialog is caught and ignored, so the
				// entry below is still updated.
				try
				{
					// 当前GPS城市不在支持的列表中且是第一次定位时弹出切换提示
					new AlertDialog.Builder(this).setPositiveButton("切换",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Accepting switches straight to the fixed default city.
										doSelectCity("合肥市");
									}
								}).setNegativeButton("取消", null)
								.setMessage(
										"暂不支持您所在的城市(" + city + "), 是否切换到默认城市(合肥市)?")
								.create().show();
				}catch(Exception e)
				{
					
				}
			}
			// 隐藏正在定位的显示框
			query.id(R.id.gps_hud).gone();
			// 将文字颜色改为灰色
			query.id(R.id.gps_city).textColor(0xff999999).text(city+"(暂未开通)");
			// 将入口设为不可点击状态
			((View) query.id(R.id.gps_city).getView().getParent())
			.setClickable(false);
		} else {
			// 隐藏正在定位的显示框
			query.id(R.id.gps_hud).gone();
			// 将文字颜色改为标题颜色
			query.id(R.id.gps_city).textColor(0xff000000).text(city);
			// 将入口设为可点击状态
			((View) query.id(R.id.gps_city).getView().getParent())
					.setClickable(true);
		}
	}

	/**
	 * clear runs first so that repeated calls replace the rows instead of appending to them.
	 */
	private void showCities() {
		loading.hide();
		itemList.clear();
		itemList.addItems(getSupportedCities());
	}

	/**
	 * Never returns null. A missing configuration value gives an empty list, which onCreate and
	 * retryRunnable treat as not loaded yet.
	 */
	private static List<Map<String, Object>> getSupportedCities() {
		List<Map<String, Object>> data = (List<Map<String, Object>>) Configuration
				.get("app.data.supported_cities");
		return (data == null) ? new ArrayList<Map<String, Object>>() : data;
	}

	private String currentCity;
	private MKCommonSearchListener locationListener = new MKCommonSearchListener() {

		@Override
		public void onGetAddrResult(MKAddrInfo result, int error) {
			super.onGetAddrResult(result, error);
			// Only error 0 counts as success; any other result leaves the entry in its locating
			// state.
			if (error == 0) {
				doneLocating(result.addressComponents.city);
			}
		}

	};

	/**
	 * 选择定位到的城市
	 * 
	 * @param view
	 */
	public void doSelectGPSCity(View view) {
		// Takes the city from the entry's text, which holds the plain city name when the row is
		// clickable.
		doSelectCity(query.id(R.id.gps_city).getText()
				.toString());
	}

	public void doSelectCity(final String cityName) {
		// Empty names are ignored. Otherwise districts are refreshed for the city, the city is
		// saved and broadcast in the city extra, and the activity finishes.
		if (!TextUtils.isEmpty(cityName)) {
			CommonTask.refreshDistricts(cityName);
			Configuration.saveSetting("location.city", cityName);
			Intent anim_complete = new Intent("cn.dordator.intent.LOCATION_CITY_COMPLETE");
			anim_complete.putExtra("city", cityName);
			getApplicationContext().sendBroadcast(anim_complete);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View parentView, int position,
			long id) {
		Map<String, Object> item = itemList.getItem(position);
		if (item != null) {
			String cityName = (String) item.get("title");
			if (!TextUtils.isEmpty(cityName)) {
				doSelectCity(cityName);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the listener registered in onCreate, so results stop once the activity is
		// destroyed.
		bMapMan.getLocationManager().removeUpdates(locationListener);
		super.onDestroy();
	}
}
