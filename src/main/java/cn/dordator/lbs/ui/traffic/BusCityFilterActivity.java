/*
 * Lets the user pick a bus start city (type "st") or end city (any other type) from recent picks
 * or search results. loadList runs onRunInitRecent on a background thread, and filter runs the
 * city search on another. Both post their list to uiHandler as MSG_REFRESH. A picked city is saved
 * as a recent keyword under a key chosen by type, then either returned to the caller or used to
 * open the station list.
 */
package cn.dordator.lbs.ui.traffic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.bean.BusCity;
import cn.dordator.lbs.bean.Recent;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.Lv1FilterableSelectorActivity;

import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class BusCityFilterActivity extends Lv1FilterableSelectorActivity {
	private static JoinPoint.StaticPart itemClickedJoinPoint = null;
	private static JoinPoint.StaticPart dismissClickedJoinPoint = null;
	boolean returnResult;
	String type;

	static {
		initJoinPoints();
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("BusCityFilterActivity.java",
				BusCityFilterActivity.class);
		itemClickedJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleItemClicked",
						"cn.dordator.lbs.ui.traffic.BusCityFilterActivity",
						"java.util.Map", "item", "", "void"), 49);
		dismissClickedJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleDismissClicked",
						"cn.dordator.lbs.ui.traffic.BusCityFilterActivity", "",
						"", "", "void"), 70);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EditText editText = aQuery.find(android.R.id.text1).getEditText();
		editText.setHint("输入拼音或简拼快速检索");
		editText.requestFocus();
		// type and need_return come from intent extras; a missing need_return defaults to false,
		// so a tap opens the station list.
		this.type = getIntent().getStringExtra("type");
		this.returnResult = getIntent()
				.getBooleanExtra("need_return", false);
	}

	@Override
	protected void loadList() {
		// onRunInitRecent is named as a string here, so renaming that method breaks this call.
		runMethodOnBackThread(this, "onRunInitRecent");
	}

	@Override
	public SimpleAdapter createSimpleAdapter() {
		// Rows bind the map key "text1" to android.R.id.text1; maps without that key show a blank
		// row.
		SimpleAdapter lv1Adapter = new SimpleAdapter(this, items,
				R.layout.item_text1, new String[] { "text1" },
				new int[] { android.R.id.text1 });
		return lv1Adapter;
	}

	@Override
	protected String getFilterRegex() {
		return null;
	}

	@Override
	public void onHandleItemClicked(Map<String, Object> item) {
		JoinPoint joinPoint = Factory.makeJP(itemClickedJoinPoint, this, this, item);
		TrackUIEvent.aspectOf().traceHandle(itemClickedJoinPoint, joinPoint);
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", Q.toSerializable(item));
		if ("st".equals(this.type)) 
		{
			Recent.saveKeyword("" + item.get("name"), "bus_city_st", item);
		} 
		else 
		{
			Recent.saveKeyword("" + item.get("name"), "bus_city_en", item);
		}
		// With need_return the item goes back as the "data" extra with RESULT_OK and the screen
		// finishes; otherwise the station list opens with stationName set to the item's name.
		if (returnResult) 
		{
			Intent intent = new Intent();
			intent.putExtra("data", Q.toSerializable(item));
			setResult(RESULT_OK, intent);
			this.finish();
		} 
		else 
		{
			Q.openPage(this, "traffic_bus_station_list", "stationName="
					+ item.get("name"), bundle);
		}
	}

	@Override
	public void onHandleDismissClicked() {
		JoinPoint joinPoint = Factory.makeJP(dismissClickedJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(dismissClickedJoinPoint, joinPoint);
		this.finish();
	}

	@Override
	protected void filter(final String text) {
		this.runOnBackThread(new Runnable() {
			@Override
			public void run() {
				// Search results are posted with the same message code, MSG_REFRESH, as the recent
				// list. Both are therefore displayed through the same uiHandler path.
				if ("st".equals(type)) {
					List<Map<String, Object>> data = BusCity.searchBusStartCities(text);
					Message.obtain(uiHandler, MSG_REFRESH,
							data).sendToTarget();
				} 
				else 
				{
					List<Map<String, Object>> data = BusCity.searchBusEndCities(text);
					Message.obtain(uiHandler, MSG_REFRESH,
							data).sendToTarget();
				}
			}
		});
	}

	public void onRunInitRecent() {
		List<Map<String, Object>> items;
		// The recent lists use the same "bus_city_st" and "bus_city_en" keys that
		// onHandleItemClicked saves under, with an empty string as the first argument.
		if ("st".equals(this.type)) {
			items = Recent.queryKeywordMaps("",
					"bus_city_st");
		} else {
			items = Recent.queryKeywordMaps("",
					"bus_city_en");
		}

		Message.obtain(uiHandler, MSG_REFRESH, items).sendToTarget();
		
	}
}
