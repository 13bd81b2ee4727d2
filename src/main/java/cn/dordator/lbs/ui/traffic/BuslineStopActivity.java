/*
 * Shows one bus stop and the bus lines that pass it. onCreate reads the stop from the intent extra
 * "data" before the base class starts, and loadList then queries its lines on a background thread,
 * drops repeated short names, builds two-line rows and posts them to uiHandler. The count message
 * shows or hides the header inflated in onListViewReady. Action item 0 opens a dialog that
 * broadcasts the stop as a route start or end and then calls finishUntil with BuslineHomeActivity;
 * any other item opens the map at the stop's converted coordinates. Tapping a row opens that
 * line's page.
 */
package cn.dordator.lbs.ui.traffic;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.AppManager;
import cn.dordator.lbs.R;
import cn.dordator.lbs.common.GeoUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.DoubleLineListActivity;
import cn.dordator.lbs.widget.LsRoundBorderAdapter;

import com.baidu.bus.offline.entity.RLine;
import com.baidu.bus.offline.entity.RStation;
import com.baidu.mapapi.GeoPoint;

import greendroid.widget.ActionBarItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BuslineStopActivity extends DoubleLineListActivity {

	/**
	 * Carries the number of listed lines in arg1 from the background query to the UI thread.
	 */
	public static final int MSG_SHOW_LINE_COUNT = 0x301;
	/**
	 * Created in onListViewReady and changed only from onHandleMessage, so the count message must
	 * not arrive before the list view is ready.
	 */
	View headerView;

	@Override
	public String getDefaultTitle() {
		return "站点信息";
	}

	RStation station;
	GeoPoint geoPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, because onListViewReady and loadList both read
		// station.
		station = Q.cast(getIntent().getSerializableExtra(
				"data"));
		super.onCreate(savedInstanceState);
		addItem2("换乘");
		addItem2("地图");
	}

	@Override
	public void onHandleMessage(Message msg) {
		if (msg.what == MSG_SHOW_LINE_COUNT) {
			// With three lines the header reads "共3条线路经过"; with zero lines the whole header is
			// hidden.
			if (msg.arg1 > 0) {
				Q.query(headerView)
						.visible()
						.find(android.R.id.text2)
						.visible()
						.text(String.format("共%d条线路经过",
								Integer.valueOf(msg.arg1)));
			} else {
				Q.query(headerView).gone();
			}
		} else {
			super.onHandleMessage(msg);
		}

	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// The positive button sends type=start and the negative one type=end, both with the same
		// station in the bundle.
		if (position == 0) {
			UIHelper.createAlertDialogBuilder((Context) this)
					.setTitle(station.getName())
					.setPositiveButton("从这儿出发",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Bundle data = new Bundle();
									data.putSerializable("data", station);
									Q.sendBroadcast(
											getContext2(),
											"busline_route_params",
											"type=start&name="
													+ station.getName(), data);
									AppManager.getInstance().finishUntil(
											BuslineHomeActivity.class);
								}
							})
					.setNegativeButton("到这儿去",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Bundle data = new Bundle();
									data.putSerializable("data", station);
									Q.sendBroadcast(
											getContext2(),
											"busline_route_params",
											"type=end&name=" + station.getName(),
											data);
									AppManager.getInstance().finishUntil(
											BuslineHomeActivity.class);
								}
							}).show();
		} else {
			// Only this branch checks for a null station; the dialog branch reads its name
			// directly.
			if (station != null) {
				// The second converted value is written first in loc, and Locale.US keeps a dot as
				// the decimal sign with six digits, e.g. loc=39.908722,116.397499.
				double geo[] = GeoUtils.convertCoordinates(new double[] { station.getGeoX(),
						station.getGeoY() });
				Q.openPage(
						(Context) this,
						"map",
						String.format(Locale.US, "loc=%.6f,%.6f&name=%s", geo[1], geo[0],
								station.getName()));
			}
		}
		return true;
	}

	@Override
	protected void loadList() {
		UIHelper.showLoadingView(getContext2());
		runOnBackThread(new Runnable() {

			@Override
			public void run() {

				// The station id is passed as its decimal string.
				List<RLine> lines = AppContext.queryEngine
						.queryLinesBySid(new StringBuilder(String.valueOf(station.getId())).toString());
				// removing duplicate
				Set<RLine> duplicateRLine = new HashSet<RLine>(); // just save
																	// them
				Set<String> tempSet = new HashSet<String>(); // field use for
																// check
																// existent
				for (RLine line : lines) {
					// The first line seen with a short name is kept and each later one with the
					// same name is collected, so two entries named "1路" leave only the first in
					// the list after removeAll.
					if (!tempSet.contains(line.getShortName())) {
						tempSet.add(line.getShortName());
					} else {
						duplicateRLine.add(line);
					}
				}
				lines.removeAll(duplicateRLine);
				List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(
						lines.size());
				// Numbers the rows from 1 with two digits, giving "01.", "02." and so on.
				int num = 1;
				for (RLine line : lines) {
					Map<String, Object> item = new HashMap<String, Object>();
					// The first two pieces of desc are shown as the line's two ends, and any
					// further pieces are dropped; a desc without "-" shows whole.
					String temp[] = line.getDesc().split("-");
					item.put("text1",
							Html.fromHtml(String.format(
									"%02d. <font color='#ff8800'>%s</font>",
									num++, line.getShortName())));
					item.put("text2",
							Html.fromHtml(String
									.format("<font color='#4e99c6'>%s</font> - <font color='#4e99c6'>%s</font>",
											temp[0], temp.length > 1 ? temp[1] : "")));
					item.put("data", line);
					items.add(item);
				}
				// The count is posted before the rows, so the header is updated before the list
				// refreshes.
				Message.obtain(uiHandler, MSG_SHOW_LINE_COUNT, items.size(), 0)
						.sendToTarget();
				Message.obtain(uiHandler, MSG_REFRESH, items).sendToTarget();
				UIHelper.hideLoadingView(getContext2());
			}
		});
	}

	@Override
	public void onListViewReady() {
		super.onListViewReady();
		// Inflated with the list as parent but not attached, so the list's layout parameters apply
		// to the header.
		headerView = LayoutInflater.from(this).inflate(
				R.layout.v_adv_section_header, listView, false);
		Q.query(headerView).find(android.R.id.icon).image(
				R.drawable.ico_traffic_busline_stop_1);
		Q.query(headerView).find(android.R.id.text1).text(
				station.getName().replaceFirst("站?$", "站"));
		// The header is added as not selectable, so it takes no clicks.
		listView.addHeaderView(headerView, listView, false);
	}

	@Override
	public SimpleAdapter createSimpleAdapter() {
		// Binds the rows' text1 and text2 values to the two text views of item_double_line.
		return new LsRoundBorderAdapter(this, items,
				R.layout.item_double_line, new String[] { "text1", "text2" },
				new int[] { android.R.id.text1, android.R.id.text2 }, null,
				true, 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions count the header row, so with one header a position of 1 maps to index 0;
		// positions past the end of items are ignored.
		if (position - listView.getHeaderViewsCount() < items.size()) {
			Map<String, Object> item = Q.cast(parent.getItemAtPosition(position));
			if (item != null) {
				RLine line = Q.cast(item.get("data"));
				Bundle data = new Bundle();
				data.putSerializable("data", line);
				Q.openPage(this, "traffic_busline_line", "", data);
			}

		}
	}
}
