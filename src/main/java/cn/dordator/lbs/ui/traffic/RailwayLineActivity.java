/*
 * Shows the stop-by-stop timetable for one train, with per-station fares, under a header that
 * names the train and its route ends. onCreate reads the selected line from the intent and shows a
 * loading view; onCallbackCreated adds fixed headers to the request, parseResponse pulls out the
 * station list, and onDataLoaded turns each station into display keys for the adapter.
 * onListViewReady builds the list headers and fills in the route ends on a background thread.
 * Tapping a station opens the station page with this page's date.
 */
package cn.dordator.lbs.ui.traffic;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.bean.TrainLine;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.ResourceUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.SimpleAPIPagerListActivity;
import cn.dordator.lbs.widget.LsPlaceHolder;
import cn.dordator.lbs.widget.LsRoundBorderAdapter;

import com.androidquery.AQuery;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 列车时刻表结果列表
 */
public class RailwayLineActivity extends SimpleAPIPagerListActivity<InputStream> {
	Map<String, Object> lineData;
	View headerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// lineData is assigned before super.onCreate; onListViewReady later reads its code for the
		// header text and the route lookup.
		Intent intent = getIntent();
		lineData = Q.cast(intent
				.getSerializableExtra("data"));

		super.onCreate(savedInstanceState);

		// The loading view stays up until onHandleMessage hides it on the next handled message.
		UIHelper.showLoadingView((Context) this);
	}

	@Override
	public SimpleAdapter createAdapter() {
		// Each key in the array binds to the view id at the same position, so the two arrays must
		// be edited together; the _vis_* keys carry the booleans that onDataLoaded computes.
		return new LsRoundBorderAdapter(this, items, R.layout.item_train_station,
				new String[] { "_order", "name", "_time", "_text1", "_vis_price_table", //
				"_vis_price1_label", "_vis_price1_row", "hardSitPrice", "softSitPrice", "hardSleepPrices", "softSleepPrices", //
				"_vis_price2_label", "_vis_price2_row", "firstClassSitPrice", "secondClassSitPrice", "specialSitPrices", "advPrices", //
				"_vis_price3_label", "_vis_price3_row" }, new int[] { R.id.trainDetailsStationNum, R.id.trainDetailsStationName, R.id.trainDetailsStationTime, //
				android.R.id.text1, R.id.trainDetailsPriceTable, //
				R.id.trainDetailsFirstPriceLabelRow, R.id.trainDetailsFirstPriceRow, R.id.trainDetailsHardSitPrice, R.id.trainDetailsSoftSitPrice, R.id.trainDetailsHardSleepPrices, R.id.trainDetailsSoftSleepPrices, //
				R.id.trainDetailsSecondPriceLabelRow, R.id.trainDetailsSecondPriceRow, R.id.trainDetailsFirstClassSitPrice, R.id.trainDetailsSecondClassSitPrice, R.id.trainDetailsSpecialSitPrices, R.id.trainDetailsAdvPrices, //
				R.id.trainDetailsThirdPriceLabelRow, R.id.trainDetailsThirdPriceRow }, null, true, 1);
	}

	@Override
	public String getDefaultTitle() {
		return "列车时刻表";
	}

	@Override
	public String getRequestPath() {
		return "http://apps.virsir.com/train_query_timetable?api=2&lang=zh_cn";
	}

	@Override
	public void onHandleItemClicked(Map<String, Object> item) {
		Bundle args = new Bundle();
		// The whole station row is passed on as the page's data argument.
		args.putSerializable("data", Q.toSerializable(item));

		String name = (String) item.get("name");

		// The date is copied from the date query parameter of this page's intent data, so the
		// station page uses the same day as the timetable.
		Q
				.openPage(this, "traffic_railway_station", "station=" + name + "&date=" + getIntent().getData().getQueryParameter("date"), args);
	}

	@Override
	public void onDataLoaded(List<Map<String, Object>> items) {
		// Despite its name, this counts rows: 0 marks the first (origin) station and chooses the
		// departure wording and the missing fare caption.
		int cityId = 0;
		StringBuilder time = new StringBuilder();
		for (Map<String, Object> station : items) {
			// The numeric order is stored as text under _order for the station-number view.
			station.put("_order", new StringBuilder().append(((Number) station.get("order")).intValue()).toString());
			// One builder is reused across rows, so it is cleared first.
			if (time.length() > 0)
				time.delete(0, time.length());
			if (!"--".equals(station.get("comeTime"))) {
				time.append(" (");
				time.append(station.get("comeTime"));
				time.append("到站");
			}
			// For example, comeTime 08:00 and leaveTime 08:05 on a later row give " (08:00", the
			// arrival word, " 08:05", the leaving word and ")"; an origin row with comeTime "--"
			// gets " (" here instead.
			if (time.length() > 0) {
				time.append(' ');
			} else
				time.append(" (");
			if (!"--".equals(station.get("leaveTime"))) {
				time.append(station.get("leaveTime"));
				if (cityId != 0) {
					time.append("离站");
				} else
					time.append("发车");
				time.append(')');
			}
			// Closes the parenthesis when leaveTime was "--": both times "--" gives " ()".
			if (time.length() > 0) {
				if (time.charAt(time.length() - 1) != ')')
					time.append(')');
			}
			station.put("_time", time.toString());

			if (cityId != 0) {
				// Only stations after the origin get the fare caption; the origin gets false.
				station.put("_text1", "从始发站到此站的票价:");
			} else {
				station.put("_text1", false);
			}
			boolean trainDetailsFirstPriceTable = false;
			// The first price row is shown if any of the four seat prices matches the numeric
			// format; a value such as "--" does not count.
			trainDetailsFirstPriceTable = trainDetailsFirstPriceTable || Format.FMT_STRING_NUMERIC.matcher((String) station.get("hardSitPrice")).matches();
			trainDetailsFirstPriceTable = trainDetailsFirstPriceTable || Format.FMT_STRING_NUMERIC.matcher((String) station.get("softSitPrice")).matches();
			trainDetailsFirstPriceTable = trainDetailsFirstPriceTable || Format.FMT_STRING_NUMERIC.matcher((String) station.get("hardSleepPrices")).matches();
			trainDetailsFirstPriceTable = trainDetailsFirstPriceTable || Format.FMT_STRING_NUMERIC.matcher((String) station.get("softSleepPrices")).matches();
			boolean trainDetailsSecondPriceTable = false;
			// Same test for the second row's four seat classes.
			trainDetailsSecondPriceTable = trainDetailsSecondPriceTable || Format.FMT_STRING_NUMERIC.matcher((String) station.get("firstClassSitPrice")).matches();
			trainDetailsSecondPriceTable = trainDetailsSecondPriceTable || Format.FMT_STRING_NUMERIC.matcher((String) station.get("secondClassSitPrice")).matches();
			trainDetailsSecondPriceTable = trainDetailsSecondPriceTable || Format.FMT_STRING_NUMERIC.matcher((String) station.get("specialSitPrices")).matches();
			trainDetailsSecondPriceTable = trainDetailsSecondPriceTable || Format.FMT_STRING_NUMERIC.matcher((String) station.get("advPrices")).matches();

			// The whole table shows if either row does; the third row is hidden on every station.
			station.put("_vis_price_table", trainDetailsFirstPriceTable || trainDetailsSecondPriceTable);
			station.put("_vis_price1_label", trainDetailsFirstPriceTable);
			station.put("_vis_price1_row", trainDetailsFirstPriceTable);
			station.put("_vis_price2_label", trainDetailsSecondPriceTable);
			station.put("_vis_price2_row", trainDetailsSecondPriceTable);
			station.put("_vis_price3_label", false);
			station.put("_vis_price3_row", false);

			cityId++;
		}
	}

	@Override
	public void onListViewReady() {
		super.onListViewReady();
		// Dividers and the press highlight are removed so rows sit flush.
		listView.setDivider(null);
		listView.setSelector(android.R.color.transparent);
		listView.setDividerHeight(0);
		LsPlaceHolder view = new LsPlaceHolder(this);
		// Width -1 is MATCH_PARENT; the height is replaced with the space_10 dimension just below.
		android.widget.AbsListView.LayoutParams params = new android.widget.AbsListView.LayoutParams(-1, 0);
		params.height = (int) getResources().getDimension(R.dimen.space_10);
		view.setLayoutParams(params);
		// This spacer is added before the section header, so it sits above it.
		listView.addHeaderView(view);
		headerView = LayoutInflater.from(this).inflate(R.layout.v_adv_section_header, listView, false);
		AQuery wrapper = Q.query(headerView).find(android.R.id.icon);
		wrapper.image(R.drawable.ico_traffic_busline_line_1);
		wrapper = Q.query(headerView).find(android.R.id.text1);
		wrapper.text(lineData.get("code") + "次");
		// The line lookup runs off the UI thread; only the text change is posted back to it.
		runOnBackThread(new Runnable() {

			@Override
			public void run() {
				final Map<String, Object> line = cn.dordator.lbs.bean.TrainLine.findLine((String) lineData.get("code"));
				// If no line is found, text2 is never made visible and the header shows only the
				// train code.
				if (line != null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							String name = (String) line.get("name");
							if (TextUtils.isEmpty(name))
								name = "-";
							// A limit of -1 keeps empty parts: "A-B" gives A and B, an empty name
							// becomes "-" and gives two empty parts, and a name with no dash is
							// padded with an empty second part. Parts past the second are not
							// shown.
							String[] lineNames = name.split("-", -1);
							if (lineNames.length < 2)
								lineNames = new String[] { name, "" };

							AQuery wrapper = Q.query(headerView).find(android.R.id.text2).visible();
							wrapper.text(Html.fromHtml(String.format("<font color='#4e99c6'>%s</font> - <font color='#4e99c6'>%s</font>", lineNames[0], lineNames[1])));
						}
					});
				}
			}
		});
		listView.addHeaderView(headerView, listView, false);
	}

	@Override
	public void showNoNetwork() {
		// A bottom spacer of the same height is added before the base no-network display.
		LsPlaceHolder view = new LsPlaceHolder(this);
		android.widget.AbsListView.LayoutParams params = new android.widget.AbsListView.LayoutParams(-1, 0);
		params.height = (int) getResources().getDimension(R.dimen.space_10);
		view.setLayoutParams(params);
		listView.addFooterView(view);
		super.showNoNetwork();
	}

	@Override
	protected void onCallbackCreated(SimpleAPIPagerListActivity<InputStream>.APICallback callback) {
		// Every request carries these fixed headers; Device holds the phone model and SDK level.
		callback.header("Lang", "zh_cn");
		callback.header("App", new StringBuilder().append("com.virsir.android.atrain(").append(121)
				.append(")").toString());
		callback.header("Device", new StringBuilder().append(Build.MODEL).append("(Android,")
				.append(Build.VERSION.SDK_INT).append(")").toString());
		callback.header("User-Agent",
				"Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");
		callback.header("Host", "apps.virsir.com");
		callback.header("Connection", "Keep-Alive");
		callback.header("Accept-Encoding", "gzip");
	}

	@Override
	protected Object parseResponse(InputStream inputStream) {
		// Returns the station list only when the parsed map has a numeric resultCode of 1; a null
		// stream, a failed parse or any other code gives null.
		if (inputStream == null)
			return null;
		Map result = ResourceUtils.parseStream(inputStream, Map.class);
		if (result != null) {
			Number resultCode = Q.cast(result.get("resultCode"));
			if (resultCode != null) {
				if (resultCode.intValue() == 1) {
					return result.get("stations");
				}
			}
		}
		return null;
	}

	@Override
	public void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		UIHelper.hideLoadingView(this);
	}
}
