/*
 * Lets the user pick a current city from a lettered grid or from a network location fix. onCreate
 * builds a list whose header shows the located city. Its rows come from buildCityLists, which
 * groups BaiduCity entries by first pinyin character into rows of at most five. locationReceiver
 * fills gpsCity when a geo_info location broadcast arrives, and the action-bar item restarts that
 * lookup. A choice from either place goes through selectCity, which stores the name, broadcasts
 * the change and closes the screen.
 */
package cn.dordator.lbs.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.BaiduCity;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.bean.Recent;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.City;
import cn.dordator.lbs.entity.base.Identifiable;
import cn.dordator.lbs.service.LocationStorage;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.list.base.BaseListAdapter;

import com.androidquery.AQuery;
import com.baidu.mapapi.MKGeocoderAddressComponent;

import greendroid.widget.ActionBarItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CitySelectorActivity extends BaseActivity {

	/**
	 * Stays null until a location broadcast resolves to a known city, and is reset to null on each
	 * refresh, so the header button does nothing in between.
	 */
	private City gpsCity;
	private AQuery headerQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.v_simple_list);
		addActionBarItem(ActionBarItem.Type.Locate);
		setupListView((ListView) aQuery.find(R.id.simple_list).getView());
	}

	private void setupListView(ListView listView) {
		View head = getLayoutInflater().inflate(
				R.layout.list_city_select_head, listView, false);
		// Passing false makes the header row itself unselectable, so only its GPS button reacts.
		listView.addHeaderView(head, null, false);
		// headerQuery is kept so the receiver and the action-bar handler can update the header
		// later. The receiver is registered before requestUpdate is called, so a broadcast
		// answering that request is handled; onDestroy unregisters it.
		headerQuery = Q.query(head);
		// 添加监听器
		headerQuery.find(R.id.gps_button).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(gpsCity != null){//已经定位到城市
					selectCity(gpsCity);
				}
			}
		});
		// 监听定位广播返回的信息
		Q.registerReceiver(this, Cast.LOCATION_SUCCESS, "location_success", locationReceiver);
		// 执行定位
		LocationStorage.requestUpdate(this, "network", "geo_info");
		// 绑定适配器
		listView.setAdapter(new Adapter(buildCityLists(), this));
	}

	/**
	 * Every city needs a non-empty pinyin or charAt(0) throws. Grouping is case-sensitive. A row
	 * holds five cities, so a letter with more goes on in further rows; the sort is stable and
	 * keeps them in order.
	 */
	private List<CityList> buildCityLists() {
		List<City> cities = BaiduCity.getAll();
		Map<Character, CityList> cityMap = new HashMap<Character, CityList>();
		List<CityList> cityLists = new ArrayList<CityList>();
		for (City city : cities) {
			char letter = city.getPinyin().charAt(0);
			// A new CityList starts when the letter is new or its latest list already holds five
			// cities; the map always points at the newest list for that letter. Seven cities
			// starting with 'b' give lists of five and two, added in that order.
			if (!cityMap.containsKey(letter) || cityMap.get(letter).getCities().size() == 5) {
				cityMap.put(letter,
						new CityList(letter, new ArrayList<City>()));
				cityLists.add(cityMap.get(letter));
			}
			cityMap.get(letter).getCities().add(city);
		}
		// 排序
		Collections.sort(cityLists, new Comparator<CityList>() {
			public int compare(CityList lhs, CityList rhs) {
				return Utils.toInt(lhs.getLetter())
						- Utils.toInt(rhs.getLetter());
			};
		});
		return cityLists;
	}

	@Override
	protected void onDestroy() {
		Q.unregisterReceiver(this, locationReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// 执行定位
		LocationStorage.requestUpdate(this, "network", "geo_info");
		// Clearing gpsCity and disabling the button keep a stale city from being chosen until the
		// receiver resolves the new fix.
		gpsCity = null;
		headerQuery.find(R.id.gps_city).text("正在定位...");
		headerQuery.find(R.id.gps_hud).visible();
		headerQuery.find(R.id.gps_button).clickable(false);
		return true;
	}

	/**
	 * 选定城市, 切换之
	 */
	private void selectCity(City city) {
		// 设置首选项
		AppContext.setConfigValue("app.data.city", city.getName());
		// 发送切换城市的广播
		Q.sendBroadcast(this, "location_city_changed", "city="
				+ city.getName());
		Recent.deleteKeywordsByType("busline_stop");
		finish();
	}

	@Override
	public String getDefaultTitle() {
		return "城市列表";
	}

	private class Adapter extends BaseListAdapter<CityList> {

		public Adapter(List<CityList> items, Context context) {
			super(context, items);
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are never selectable as a whole; each city slot carries its own click listener.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext3()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_city_select_item,
						parent, false);
			}

			final AQuery query = Q.query(convertView);
			final CityList cityList = getItems().get(position);
			int size = cityList.getCities().size();
			if (size > 0) {
				View layout = query.find(R.id.text1).getView();
				// A lone city in a row fills the row's width; otherwise text1 wraps its content
				// like the other slots.
				layout.setLayoutParams(new LinearLayout.LayoutParams(
						1 == size ? LinearLayout.LayoutParams.MATCH_PARENT
								: LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				// A row has five slots, text1 to text5, found by name. Unused slots are hidden
				// because convertView is reused.
				for (int i = 0; i < 5; i++) {
					AQuery q = query.find(getResources().getIdentifier(
							"text" + (i + 1), "id", getPackageName()));
					if (i < size) {
						q.text(cityList.getCities().get(i).getName());
						final int idx = i;
						// idx is captured per slot, so each listener picks its own city from this
						// row's list.
						q.clicked(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								selectCity(cityList.getCities().get(idx));
							}
						});
						q.visible();
					} else {
						q.gone();
					}
				}
				// The heading is built from the first city's pinyin, upper-cased: "beijing" shows
				// "B". Separate lists for 'b' and 'B' would both show "B".
				AQuery textHeadQuery = query.find(R.id.index);
				// The letter heads the first row of its cities only.
				textHeadQuery.text(position > 0
						&& getItems().get(position - 1).getLetter().equals(cityList.getLetter()) ? ""
						: cityList.getCities().get(0).getPinyin().substring(0, 1).toUpperCase());
			}
			return convertView;
		}
	}

	private class CityList implements Identifiable<Object> {
		private static final long serialVersionUID = 5747300819423086434L;
		/**
		 * Holds the first pinyin character widened to int. getLetter boxes it as an Integer, so
		 * rows are compared with equals.
		 */
		private final int letter;
		private final List<City> cities;

		@Override
		public Object getId() {
			// The id is the letter, so the overflow rows of one letter share an id.
			return getLetter();
		}

		public CityList(int letter, List<City> cities) {
			this.letter = letter;
			this.cities = cities;
		}

		public Integer getLetter() {
			return letter;
		}

		public List<City> getCities() {
			return cities;
		}
	}

	BroadcastReceiver locationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Uri uri = intent.getData();
				if (uri != null) {
					// Cast.LOCATION_SUCCESS matches the value passed to Q.registerReceiver in setupListView.
					switch (Q.parseAction(uri)) {
					case Cast.LOCATION_SUCCESS:
						// Only replies tagged opt=geo_info are read; other location results pass
						// through unchanged.
						String queryType = uri.getQueryParameter("opt");
						if ("geo_info".equals(queryType)) {// 反地址编码
							MKGeocoderAddressComponent addressComponent = StringUtils
									.fromJson(
											intent.getExtras().getString("address_components"),
											MKGeocoderAddressComponent.class);
							if(addressComponent != null){
								// If the parsed city name has no BaiduCity match, gpsCity stays
								// null and the header keeps its locating state.
								gpsCity = BaiduCity.findByName(addressComponent.city);
								if(gpsCity != null){
									headerQuery.find(R.id.gps_city).text(gpsCity.getName());
									headerQuery.find(R.id.gps_hud).gone();
									headerQuery.find(R.id.gps_button).clickable(true);
								}
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}

	};

}
