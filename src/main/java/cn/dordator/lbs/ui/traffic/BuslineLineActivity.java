/*
 * Shows one bus line: a header with its short name, first and last departure times and endpoints,
 * followed by a numbered stop list. lines[0] holds the line on screen and lines[1] the opposite
 * direction once found; action bar item 0 swaps them. loadLine renders whatever it already has,
 * and for a line that is not an RLineInfo it queries the offline engine on a background thread.
 * That query looks up the reverse direction by name and the full line info, stores the result in
 * lines[0] and posts MSG_LINE_LOADED, whose handler re-renders lines[0]. Tapping a stop opens the
 * stop page with its RStation.
 */
package cn.dordator.lbs.ui.traffic;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.DoubleLineListActivity;
import cn.dordator.lbs.widget.LsRoundBorderAdapter;

import com.baidu.bus.offline.entity.RLine;
import com.baidu.bus.offline.entity.RLineInfo;
import com.baidu.bus.offline.entity.RStation;

import greendroid.widget.ActionBarItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuslineLineActivity extends DoubleLineListActivity {

	@Override
	public String getDefaultTitle() {
		return "线路信息";
	}

	/**
	 * lines[1] stays null until a second line with the same short name and a different id is
	 * found. reversed flips on each swap and picks the toggle label.
	 */
	RLine[] lines = new RLine[2];
	boolean reversed = false;

	View headerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		lines[0] = Q.cast(getIntent().getSerializableExtra(
				"data"));
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onListViewReady() {
		super.onListViewReady();
		this.headerView = LayoutInflater.from(this).inflate(
				R.layout.v_adv_section_header, listView, false);
		// Passing false makes the header unselectable. It still counts in getHeaderViewsCount,
		// which onItemClick subtracts.
		listView.addHeaderView(headerView, listView, false);
	}

	public static final int MSG_LINE_LOADED = 0x301;

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case MSG_LINE_LOADED:
			showLineInfo(lines[0]);
			break;
		default:
			super.onHandleMessage(msg);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions include header rows, so the header count is subtracted first. Taps past the
		// last item are ignored.
		if (position - listView.getHeaderViewsCount() < items.size()) {
			Map<String, Object> item = Q
					.cast(parent.getItemAtPosition(position));
			if (item != null) {
				RStation station = Q.cast(item.get("data"));
				if (item != null) {
					Bundle params = new Bundle();
					params.putSerializable("data", station);
					Q.openPage(this, "traffic_busline_stop", "", params);
				}
			}
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item,
			int itemPosition) {
		switch (itemPosition) {
		case 0:
			RLine temp = lines[0];
			lines[0] = lines[1];
			lines[1] = temp;
			reversed = !reversed;
			// After a swap, lines[0] may already be a loaded RLineInfo and renders at once.
			// Otherwise a background load starts, which skips the reverse search because lines[1]
			// is now set.
			loadLine(lines[0]);
			break;

		default:
			return super.onHandleActionBarItemClick(item, itemPosition);
		}
		return true;
	}

	@Override
	protected void loadList() {
		UIHelper.showLoadingView((Context) this); // 显示载入框
		loadLine(lines[0]);
	}

	@Override
	public SimpleAdapter createSimpleAdapter() {
		return new LsRoundBorderAdapter(this, items, R.layout.item_double_line,
				new String[] { "text1", "text2" }, new int[] {
						android.R.id.text1, android.R.id.text2 }, null, true, 1);
	}

	private void loadLine(final RLine line) {
		if (line != null) {
			showLineInfo(line);
			if (!(line instanceof RLineInfo)) {
				runOnBackThread(new Runnable() {// 将耗时操作放到工作线程中
							@Override
							public void run() {
								if (lines[1] == null) {
									List<RLine> candidates = AppContext.queryEngine
											.queryLinesByName(line
													.getShortName());
									// The search runs only when more than one line shares the
									// name. The first match with the same short name and a
									// different id becomes the other direction.
									if (candidates.size() > 1) {
										for (RLine rLine : candidates) {
											if (rLine.getShortName().equals(
													line.getShortName())) {
												if (rLine.getId() != line
														.getId()) {
													lines[1] = rLine;
													break;
												}
											}
										}
									}
								}
								// The full info is looked up by the id as a string and replaces
								// lines[0]; MSG_LINE_LOADED then renders it on the handler's
								// thread.
								lines[0] = AppContext.queryEngine
										.queryLineInfo(line.getId() + "");
								uiHandler
										.sendEmptyMessage(MSG_LINE_LOADED);
							}
						});
			}
		}
	}

	private void showLineInfo(final RLine line) {
		if (line != null) {
			// The toggle is rebuilt on each render and offered only when a reverse line is known.
			// It reads "返程" before a swap and "去程" after one.
			clearActionBarItems();
			if (lines[1] != null) {
				if (reversed) {
					addItem2("去程");
				} else {
					addItem2("返程");
				}
			}
			// The limit of 2 splits only at the first '-', so "A-B-C" becomes "A" and "B-C". A
			// desc without '-' shows whole, with nothing after the dash.
			String[] descs = line.getDesc().split("-", 2);
			// Times are appended with a leading space. Start "06:00" and end "22:00" give "
			// 首班06:00 末班22:00", shown in grey brackets after the name.
			String time = "";

			String startTime = line.getStartTime();
			if (!TextUtils.isEmpty(startTime)) {
				time += " 首班" + startTime;
			}
			String endTime = line.getEndTime();
			if (!TextUtils.isEmpty(endTime)) {
				time += " 末班" + endTime;
			}
			(Q.query(headerView)
					.find(android.R.id.icon))
					.image(R.drawable.ico_traffic_busline_line_1);
			if (!TextUtils.isEmpty(time)) {
				(Q.query(headerView)
						.find(android.R.id.text1)).text(Html
						.fromHtml(String
								.format("%s (<font color='#808080'>%s</font>)",
										line.getShortName(), time)));
			} else {
				(Q.query(headerView)
						.find(android.R.id.text1)).text(line
						.getShortName());
			}
			(Q.query(headerView)
					.find(android.R.id.text2).visible()).text(Html
					.fromHtml(String
							.format("<font color='#4e99c6'>%s</font> - <font color='#4e99c6'>%s</font>",
									descs[0], descs.length > 1 ? descs[1] : "")));
			if (line instanceof RLineInfo) {
				// 有站点信息，则显示站点；
				List<RStation> stations = ((RLineInfo) line).getStations();
				// With fewer than two stations this returns before the list refresh and before
				// hideLoadingView.
				if (stations.size() < 2) {
					return;
				}
				List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(
						stations.size());

				// Stops are numbered from 1 with two-digit padding, so the first is "01." and the
				// hundredth is "100.".
				int index = 1;
				for (RStation station : stations) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("text1", Html
							.fromHtml(String.format(
									"%02d. <font color='#ff8800'>%s</font>",
									index, station.getName())));
					item.put("text2", false);
					item.put("data", station); // 关联数据
					items.add(item);
					index++;
				}
				// The refresh goes straight through onHandleMessage instead of being queued, so
				// the list is updated before the header visibility changes below.
				onHandleMessage(Message.obtain(uiHandler, MSG_REFRESH,
						items));
				if (items.size() > 0) {
					headerView.setVisibility(View.VISIBLE);
				} else {
					headerView.setVisibility(View.GONE);
				}
			} else {
				// A line without station info clears the list and hides the header until the full
				// info arrives.
				onHandleMessage(Message.obtain(uiHandler, MSG_REFRESH,
						null));
				headerView.setVisibility(View.GONE);
			}
			UIHelper.hideLoadingView(this);

		}
	}

	
}
