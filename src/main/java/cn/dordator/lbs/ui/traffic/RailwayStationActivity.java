/*
 * Shows the trains that pass through one station, with a header giving the station name and train
 * count. onCreate reads the station map from the "data" extra. parseResponse keeps the "items"
 * list only when "resultCode" is 1 and also posts MSG_TRAIN_COUNT with that list's size to
 * uiHandler. onHandleMessage then fills in or hides the header and removes the loading view.
 * onDataLoaded adds the colored "_id" and "_desc" fields that the adapter binds, and a click opens
 * the line page for the chosen train.
 */
package cn.dordator.lbs.ui.traffic;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.ResourceUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.SimpleAPIPagerListActivity;
import cn.dordator.lbs.widget.LsPlaceHolder;
import cn.dordator.lbs.widget.LsRoundBorderAdapter;

import com.androidquery.AQuery;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

@SuppressWarnings("deprecation")
public class RailwayStationActivity extends SimpleAPIPagerListActivity<InputStream> {
	/**
	 * Message code that parseResponse sends with arg1 set to the number of trains; onHandleMessage
	 * handles it itself and passes every other code to the superclass.
	 */
	public static final int MSG_TRAIN_COUNT = 769;
	private static JoinPoint.StaticPart onHandleMessagePart;
	private static JoinPoint.StaticPart onHandleItemClickedPart;
	/**
	 * Station map from the "data" extra; onListViewReady calls toString on its "name" entry
	 * without a null check, so the extra must carry a name.
	 */
	Map<String, Object> stationInfo;
	/**
	 * Section header created in onListViewReady; onHandleMessage shows or hides it from the train
	 * count.
	 */
	View headerView;

	static {
		// Runs when the class loads, so both static parts exist before any traced method builds a
		// join point from them.
		initJoinPoints();
	}

	// join point descriptions for the UI event tracking aspect
	private static void initJoinPoints() {
		Factory factory = new Factory("RailwayStationActivity.java", RailwayStationActivity.class);
		onHandleMessagePart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleMessage", "cn.dordator.lbs.ui.traffic.RailwayStationActivity",
						"android.os.Message", "msg", "", "void"), 46);
		onHandleItemClickedPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleItemClicked", "cn.dordator.lbs.ui.traffic.RailwayStationActivity",
						"java.util.Map", "item", "", "void"), 112);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// stationInfo is assigned before super.onCreate and before any list setup that reads its
		// "name".
		Intent intent = getIntent();
		stationInfo = Q.cast(intent
				.getSerializableExtra("data"));
		super.onCreate(savedInstanceState);
		// Stays visible until onHandleMessage hides it after the first message arrives.
		UIHelper.showLoadingView((Context) this);
	}

	@Override
	public String getDefaultTitle() {
		return "车站信息";
	}

	@Override
	public String getRequestPath() {
		return "http://apps.trainquery.example/train_query_station?api=2&lang=zh_cn";
	}

	@Override
	public void onHandleMessage(Message msg) {
		JoinPoint joinPoint = Factory.makeJP(onHandleMessagePart, this, this, msg);
		TrackUIEvent.aspectOf().traceHandle(onHandleMessagePart, joinPoint);
		// Example: arg1 = 12 shows the header with text2 set to "共12车次经过"; a count of 0 hides the
		// whole header.
		if (msg.what == MSG_TRAIN_COUNT) {
			if (msg.arg1 > 0) {
				Q
						.query(headerView)
						.visible()
						.find(android.R.id.text2)
						.visible()
						.text(String.format("共%d车次经过", msg.arg1));
			} else {
				Q.query(headerView).gone();
			}
		} else {
			super.onHandleMessage(msg);
		}
		// Runs for every message, including those passed on to the superclass.
		UIHelper.hideLoadingView(this);
	}

	@Override
	public void onDataLoaded(List<Map<String, Object>> items) {
		// Example: id "K101", from "A", to "B" gives an orange "K101" as "_id" and a blue "A" -
		// blue "B" as "_desc", stored as Spanned text for text1 and text2.
		for (Map<String, Object> item : items) {
			item.put("_id", Html.fromHtml(String.format(
					"<font color='#ff8800'>%s</font>", item.get("id"))));
			item.put(
					"_desc",
					Html.fromHtml(String.format("<font color='#4e99c6'>%s</font>"
							+ " - <font color='#4e99c6'>%s</font>", item.get("from"),
							item.get("to"))));
		}
	}

	@Override
	protected void onCallbackCreated(SimpleAPIPagerListActivity<InputStream>.APICallback callback) {
		// These headers are set on every request the callback makes, in addition to the fixed path
		// from getRequestPath.
		callback.header("Lang", "zh_cn");
		callback.header("App", "com.example.trainquery(121)");
		callback.header("Device", Build.MODEL + "(Android,"
				+ Build.VERSION.SDK_INT + ")");
		callback.header("User-Agent",
				"Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1;"
						+ " .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");
		callback.header("Host", "apps.trainquery.example");
		callback.header("Connection", "Keep-Alive");
		callback.header("Accept-Encoding", "gzip");
	}

	@Override
	public void onListViewReady() {
		super.onListViewReady();
		// Built-in dividers are removed; the LsPlaceHolder header below gives the top spacing
		// instead.
		listView.setDivider(null);
		listView.setSelector(android.R.color.transparent);
		listView.setDividerHeight(0);

		{
			LsPlaceHolder holder = new LsPlaceHolder(this);
			ViewGroup.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 0);
			params.height = (int) getResources().getDimension(R.dimen.space_10);
			holder.setLayoutParams(params);
			listView.addHeaderView(holder);
		}

		headerView = LayoutInflater.from(this).inflate(
				R.layout.v_adv_section_header, listView, false);
		Q.query(headerView).find(android.R.id.icon)
				.image(R.drawable.ico_traffic_busline_stop_1);
		Q.query(headerView).find(android.R.id.text1)
				.text(stationInfo.get("name").toString()
						.replaceFirst("站?$", "站"));
		// Added as a non-selectable header, so tapping it does not count as an item click.
		listView.addHeaderView(headerView, listView, false);
	}

	@Override
	public void showNoNetwork() {
		LsPlaceHolder holder = new LsPlaceHolder(this);
		ViewGroup.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 0);
		params.height = (int) getResources().getDimension(R.dimen.space_10);
		holder.setLayoutParams(params);
		// Adds a spacer of the same space_10 height at the bottom before the superclass shows its
		// no-network state.
		listView.addFooterView(holder);
		super.showNoNetwork();
	};

	@Override
	public BaseAdapter createAdapter() {
		return createRoundBorderAdapter();
	}

	public SimpleAdapter createRoundBorderAdapter() {
		// Binds "_id" and "_desc", set in onDataLoaded, to text1 and text2 of item_double_line.
		return new LsRoundBorderAdapter(
				this,
				items,
				R.layout.item_double_line,
				new String[] { "_id", "_desc" },
				new int[] { android.R.id.text1, android.R.id.text2 },
				null,
				true,
				1);
	}

	@Override
	public void onHandleItemClicked(Map<String, Object> item) {
		JoinPoint joinPoint = Factory.makeJP(onHandleItemClickedPart, this, this, item);
		TrackUIEvent.aspectOf().traceHandle(onHandleItemClickedPart, joinPoint);
		Bundle data = new Bundle();
		// Copies the train id into "code" before serializing, so the line page receives it under
		// that key as well.
		item.put("code", item.get("id"));
		Serializable serial = Q.toSerializable(item);
		data.putSerializable("data", serial);
		Q.openPage(
				this,
				"traffic_railway_line",
				"id=" + item.get("id") + "&date="
						+ getIntent().getData().getQueryParameter("date"), data);
	}

	@Override
	protected Object parseResponse(InputStream data) {
		if (data == null) {
			return null;
		}
		Map<String, Object> result = ResourceUtils.parseStream(data,
				Map.class);
		if (result != null) {
			Number rc = Q.cast(result.get("resultCode"));
			// Any other result code, or a missing one, returns null with no count message, so the
			// header keeps its current state.
			if (rc != null && rc.intValue() == 1) {
				// The count is posted before the list is returned; "items" must then be a list,
				// because size() is called on it directly.
				Message.obtain(uiHandler, MSG_TRAIN_COUNT,
						((List<Map<String, Object>>) result.get("items")).size(),
						0).sendToTarget();
				return ((List<Map<String, Object>>) result.get("items"));
			}
		}
		return null;
	}
}
