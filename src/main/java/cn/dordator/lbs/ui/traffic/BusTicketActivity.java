/*
 * Lists bus departures between two cities, scraped from an HTML timetable page. The title comes
 * from the intent URI's URL-decoded stCity and endCity query values. parseResponse reads paging
 * info, the total, hidden stCityId and endCityId inputs, and the script-embedded "shikeList"
 * array. When both ids are found it replaces the intent's data URI with a "traffic_bus_ticket" URI
 * carrying them. Each parsed row gets "name", "target", "time", "price" and "id". onDataLoaded
 * then adds "_name", "_time" and "_price" for the adapter, and a loading view stays up until the
 * first handled message.
 */
package cn.dordator.lbs.ui.traffic;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.SimpleAPIPagerListActivity;
import cn.dordator.lbs.widget.LsPlaceHolder;
import cn.dordator.lbs.widget.LsRoundBorderAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusTicketActivity extends SimpleAPIPagerListActivity<String> {

	@Override
	public BaseAdapter createAdapter() {
		return createListAdapter();
	}

	/**
	 * Keys pair by index with the views: "_name" fills text1, "_time" fills text2 and "_price"
	 * fills text3. All three are set in onDataLoaded.
	 */
	public SimpleAdapter createListAdapter() {
		return new LsRoundBorderAdapter(this, items, R.layout.item_double_line,
				new String[] { "_name", "_time", "_price" }, new int[] {
						android.R.id.text1, android.R.id.text2, R.id.text3 },
				null, false, 2);
	}

	@Override
	protected String getPageParamName() {
		return "currentPage";
	}

	@Override
	public String getDefaultTitle() {
		// Requires the intent to carry a data URI. With stCity "A" and endCity "B" the title reads
		// "A-B".
		String stCity = getIntent().getData().getQueryParameter("stCity");
		String endCity = getIntent().getData().getQueryParameter("endCity");
		String titleStCity = StringUtils.urlDecode(stCity);
		String titleEndCity = StringUtils.urlDecode(endCity);
		return titleStCity + "-" + titleEndCity;
	}

	@Override
	public void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		UIHelper.hideLoadingView(this);// 隐藏载入框
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses listView right after super.onCreate, so it relies on the base onCreate having
		// created it.
		listView.setSelector(android.R.color.transparent);
		UIHelper.showLoadingView((Context) this); // 显示载入框
	}

	@Override
	public void onListViewReady() {
		super.onListViewReady();
		listView.setDivider(null);
		listView.setSelector(android.R.color.transparent);
		listView.setDividerHeight(0);
		LsPlaceHolder ph = new LsPlaceHolder(this);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0);
		lp.height = (int) this.getResources().getDimension(R.dimen.space_10);
		ph.setLayoutParams(lp);
		listView.addHeaderView(ph);

	}

	@Override
	public void showNoNetwork() {
		LsPlaceHolder ph = new LsPlaceHolder(this);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0);
		lp.height = (int) this.getResources().getDimension(R.dimen.space_10);
		ph.setLayoutParams(lp);
		listView.addFooterView(ph);
		super.showNoNetwork();

	}

	@Override
	public String getRequestPath() {
		return "http://3g.trip8080.com/timeTable.htm";
	}

	@Override
	public void onDataLoaded(List<Map<String, Object>> items) {
		// Missing or empty time or price shows as "--", for example "票价: --". The name is an
		// orange-font Spanned.
		for (Map<String, Object> i : items) {
			i.put("_name", Html.fromHtml(String.format(
					"<font color='#ff8800'>%s</font>", i.get("name"))));
			String time = (String) i.get("time");
			if (TextUtils.isEmpty(time)) {
				time = "--";
			}
			i.put("_time", "发车时间: " + time);

			String price = (String) i.get("price");
			if (TextUtils.isEmpty(price)) {
				price = "--";
			}
			i.put("_price", "票价: " + price);
		}
	}

	@Override
	protected Object parseResponse(String response_data) {
		// result is only returned when response_data is null, and on that path it is still null,
		// so null input gives null.
		Object result = null;
		String stCityId = null;
		if (response_data != null) {
			// Defaults stand when the page lacks paging, total or data: page 1 of 1, total 0,
			// empty list.
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("perpage", 10);
			data.put("page", 1);
			data.put("max_page", 1);
			data.put("total", 0);
			data.put("data", new ArrayList<Map<String, Object>>());

			Pattern pattern_script = Pattern.compile(
					"<script type=\"text/javascript\">(.*?)</script>",
					Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			Pattern pattern_data = Pattern.compile(
					"shikeList = ([^;]+?);",
					Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

			// 分页信息
			Pattern pattern_page = Pattern.compile(
					"\\]\\s*&nbsp;\\s*(\\d+)/(\\d+)\\s*&nbsp;\\s*\\[",
					Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

			Matcher matcher_page = pattern_page.matcher(response_data);
			if (matcher_page.find()) {
				data.put("page", Integer.parseInt(matcher_page.group(1)));
				data.put("max_page", Integer.parseInt(matcher_page.group(2)));
			}

			// total
			Pattern pattern_total = Pattern.compile(
					"<p>共搜索到(\\d+)个结果</p>", Pattern.DOTALL
							| Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			Matcher matcher_total = pattern_total.matcher(response_data);
			if (matcher_total.find()) {
				data.put("total", Integer.parseInt(matcher_total.group(1)));
			}

			// stCityId
			Pattern pattern_stCityId = Pattern.compile(
					"name=\"stCityId\"\\s*value=\"(\\d+)\"", Pattern.DOTALL
							| Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			Matcher matcher_stCityId = pattern_stCityId.matcher(response_data);
			if (matcher_stCityId.find()) {
				stCityId = matcher_stCityId.group(1);
			}

			String endCityId = null;
			Pattern pattern_endCityId = Pattern.compile(
					"name=\"endCityId\"\\s*value=\"(\\d+)\"", Pattern.DOTALL
							| Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			Matcher matcher_endCityId = pattern_endCityId
					.matcher(response_data);
			if (matcher_endCityId.find()) {
				endCityId = matcher_endCityId.group(1);
				result = endCityId;
			}
			// The URI is rewritten only when both ids are present; otherwise the intent keeps its
			// original data.
			if (!TextUtils.isEmpty(stCityId) && !TextUtils.isEmpty(endCityId)) {
				// 当前uri如果有修改，改为所者修改后的uri
				getIntent().setData(
						Q.buildUri("traffic_bus_ticket", "stCityId="
								+ stCityId + "&endCityId=" + endCityId));
			}
			// Reassigning content to each script body does not disturb matcher_script, which keeps
			// scanning the full response it was created with.
			String content = response_data;
			Matcher matcher_script = pattern_script.matcher(content);
			while (matcher_script.find()) {
				content = matcher_script.group(1);
				if (!TextUtils.isEmpty(content)) {
					Matcher matcher_data = pattern_data.matcher(content);
					while (matcher_data.find()) {
						// Text after the last ']' is dropped; with no ']' at all, lastIndexOf
						// gives -1 and the text becomes empty. A later match overwrites "data", so
						// the last array wins.
						String content_data = matcher_data.group(1).trim();
						if (content_data.startsWith("[")) {
							if (!content_data.endsWith("]")) {
								content_data = content_data
										.substring(0, content_data
												.lastIndexOf(']') + 1);
							}
							try {
								content_data = URLDecoder.decode(
										content_data, "UTF-8");
							} catch (UnsupportedEncodingException ex) {
								ex.printStackTrace();
							}
							List<List<String>> rows = StringUtils.fromJson(
									content_data, List.class);
							List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(
									rows.size());

							// Rows are positional: name, target, time, price, id. A row with fewer
							// than five entries throws IndexOutOfBoundsException.
							for (List<String> itemData : rows) {
								Map<String, Object> item = new HashMap<String, Object>();
								item.put("name", itemData.get(0));
								item.put("target", itemData.get(1));
								item.put("time", itemData.get(2));
								item.put("price", itemData.get(3));
								item.put("id", itemData.get(4));
								items.add(item);
							}
							data.put("data", items);
						}
					}

				}
			}

			return data;
		}
		return result;
	}
}
