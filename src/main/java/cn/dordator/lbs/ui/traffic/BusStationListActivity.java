/*
 * Shows a paged list of long-distance bus stations scraped from an HTML page rather than read from
 * a JSON API. parseResponse turns the raw HTML into a map holding paging fields and a "data" list
 * of row maps with "id", "name", "address", "contact" and "bus" keys. onDataLoaded later adds the
 * display keys "_name", "_contact" and "_address" that the adapter binds. A loading view is raised
 * in onCreate and dropped on each handled message. Tapping a row opens the station page for that
 * row's id, passing its name along.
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

public class BusStationListActivity extends SimpleAPIPagerListActivity<String> {

	@Override
	public BaseAdapter createAdapter() {
		return createListAdapter();
	}

	/**
	 * The from and to arrays pair by index, so "_name" fills text1, "_contact" fills text2 and
	 * "_address" fills text3; these keys exist only after onDataLoaded has filled in the rows.
	 */
	public SimpleAdapter createListAdapter() {
		return new LsRoundBorderAdapter(this, items, R.layout.item_double_line,
				new String[] { "_name", "_contact", "_address" }, new int[] {
						android.R.id.text1, android.R.id.text2, R.id.text3 },
				null, false, 1);
	}

	@Override
	protected String getPageParamName() {
		// Site-specific query parameter that carries the page number; the ticket list uses
		// "currentPage" instead.
		return "curPage";
	}

	@Override
	public String getDefaultTitle() {
		return "长途车站";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIHelper.showLoadingView((Context) this); // 显示载入框
	}

	@Override
	public void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		// Runs after every message the base class handles, not only after a data load, so the
		// first message of any kind removes the loading view.
		UIHelper.hideLoadingView(this);// 隐藏载入框
	}

	@Override
	public void onListViewReady() {
		super.onListViewReady();

		// No divider and a transparent selector give the rows a flat look; the placeholder header
		// below adds a space_10-high gap above the first row.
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
		return "http://3g.trip8080.com/station.htm";
	}

	@Override
	public void onDataLoaded(List<Map<String, Object>> items) {
		// Mutates the row maps in place. A null or empty contact or address becomes "--", so an
		// empty contact shows "电话: --". The name is wrapped in an orange font and run through
		// Html.fromHtml, so "_name" holds a Spanned rather than a String.
		for (Map<String, Object> i : items) {
			i.put("_name", Html.fromHtml(String.format(
					"<font color='#ff8800'>%s</font>", i.get("name"))));
			String contact = (String) i.get("contact");
			if (TextUtils.isEmpty(contact)) {
				contact = "--";
			}
			i.put("_contact", "电话: " + contact);

			String address = (String) i.get("address");
			if (TextUtils.isEmpty(address)) {
				address = "--";
			}
			i.put("_address", "地址: " + address);
		}
	}

	@Override
	protected Object parseResponse(String response_data) {
		if (response_data != null) {
			// Defaults that stand when nothing matches: page 1 of 1, total 0, empty data list.
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("perpage", 10);
			data.put("page", 1);
			data.put("max_page", 1);
			data.put("total", 0);
			data.put("data", new ArrayList<Map<String, Object>>());

			// Lazy .*? with DOTALL captures each inline script body separately, even across lines.
			// pattern_data takes the text after "chezhanList = " up to the first semicolon.
			Pattern pattern_script = Pattern.compile(
					"<script type=\"text/javascript\">(.*?)</script>",
					Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			Pattern pattern_data = Pattern.compile(
					"chezhanList = ([^;]+?);",
					Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

			// 分页信息
			Pattern pattern_page = Pattern.compile(
					"\\]\\s*&nbsp;\\s*(\\d+)/(\\d+)\\s*\\[",
					Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

			Matcher matcher_page = pattern_page.matcher(response_data);
			// This matches text such as "] &nbsp; 3/12 [", which gives page 3 and max_page 12.
			if (matcher_page.find()) {
				data.put("page", Integer.parseInt(matcher_page.group(1)));
				data.put("max_page", Integer.parseInt(matcher_page.group(2)));
			}

			// total
			Pattern pattern_total = Pattern.compile(
					"<h4>.+?(\\d+)个结果.+?</h4>", Pattern.DOTALL
							| Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			// Lazy .+? lets (\d+) take the first full number before 个结果, so "<h4>共123个结果</h4>"
			// gives a total of 123.
			Matcher matcher_total = pattern_total.matcher(response_data);
			if (matcher_total.find()) {
				data.put("total", Integer.parseInt(matcher_total.group(1)));
			}

			// Every script block and every list assignment inside it are scanned. Each match
			// replaces "data", so the last array found wins.
			Matcher matcher_script = pattern_script.matcher(response_data);
			while (matcher_script.find()) {
				String content = matcher_script.group(1);
				if (!TextUtils.isEmpty(content)) {
					Matcher matcher_data = pattern_data.matcher(content);
					while (matcher_data.find()) {
						String content_data = matcher_data.group(1).trim();
						if (content_data.startsWith("[")) {
							// If the captured text runs past the array, it is cut after the last
							// ']'. With no ']' at all, lastIndexOf gives -1 and the text becomes
							// empty.
							if (!content_data.endsWith("]")) {
								content_data = content_data
										.substring(0, content_data
												.lastIndexOf(']') + 1);
							}
							// The whole JSON text is percent-decoded, so any '+' in it turns into
							// a space. If decoding throws, the undecoded text is parsed.
							try {
								content_data = URLDecoder.decode(
										content_data, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							List<List<String>> rows = StringUtils.fromJson(
									content_data, List.class);
							List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(
									rows.size());

							// Rows are positional: id, name, address, contact, bus lines. A row
							// with fewer than five entries throws IndexOutOfBoundsException.
							// Contact "/" and bus "、" separators are normalised to ";", so "a/b"
							// becomes "a;b".
							for (List<String> itemData : rows) {
								Map<String, Object> item = new HashMap<String, Object>();
								item.put("id", itemData.get(0));
								item.put("name", itemData.get(1));
								item.put("address", itemData.get(2));
								item.put("contact", itemData.get(3).replace(
										"/", ";"));
								item.put("bus",
										itemData.get(4).replace("、", ";"));
								items.add(item);
							}
							data.put("data", items);
						}
					}

				}
			}
			return data;
		}
		// A null response yields null instead of the default map.
		return null;
	}

	@Override
	public void onHandleItemClicked(Map<String, Object> item) {
		// The name travels in the Bundle while the id goes into the page query as
		// "pkStationId=<id>".
		Bundle params = new Bundle();
		params.putString("name", (String) item.get("name"));
		Q
				.openPage(this, "traffic_bus_station",
						"pkStationId=" + item.get("id"), params);
	}
}
