/*
 * Lets the user pick a bus stop by typing its short spelling. loadList first shows the stops saved
 * under "busline_stop" through onRunInitRecent, and any non-empty filter text runs
 * onRunSearchStop, which queries stations and sorts them by cached distance; both run on a
 * background thread, are called by name, and post their result with MSG_REFRESH. A chosen stop is
 * saved as recent and then either returned to the caller, when the need_return extra is set, or
 * opened on the stop page.
 */
package cn.dordator.lbs.ui.traffic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Recent;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.Lv1FilterableSelectorActivity;
import cn.dordator.lbs.widget.LsPojoAdapter;

import com.baidu.bus.offline.entity.RStation;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BuslineStopFilterActivity extends Lv1FilterableSelectorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EditText searchKeyEt = aQuery.find(android.R.id.text1).getEditText();
		searchKeyEt.setHint("输入简拼快速检索");
		searchKeyEt.requestFocus();
		// Without the need_return extra, selection opens the stop page instead of returning a
		// result.
		needReturn2 = getIntent().getBooleanExtra("need_return", false);
	}

	@Override
	protected void loadList() {
		runMethodOnBackThread(this, "onRunInitRecent");
	}

	@Override
	protected String getFilterRegex() {
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		RStation station = Q.cast(parent.getItemAtPosition(position));
		if (station != null) {
			Bundle data = new Bundle();
			data.putSerializable("data", station);
			// Saved before branching, so the stop becomes recent on both paths.
			Recent.saveKeyword(station.getName(), "busline_stop", station);
			if (needReturn2) {
				Intent i = new Intent();
				i.putExtras(data);
				setResult(RESULT_OK, i);
				finish();
			} else {
				Q.openPage(this, "traffic_busline_stop",
						"", data);
			}
		}

	}

	@Override
	public void onHandleDismissClicked() {
		finish();
	}

	@Override
	protected void filter(String extra) {
		// Empty text starts no search, so the list keeps whatever it showed last.
		if (!TextUtils.isEmpty(extra)) {
			runMethodOnBackThread(this, "onRunSearchStop");
		}
	}

	@Override
	public SimpleAdapter createSimpleAdapter() {
		// Shows each stop's name, desc and cached_display_distance; only the third column gets the
		// label "距离".
		return new LsPojoAdapter(this, items, R.layout.item_text3,
				new String[] { "name", "desc", "cached_display_distance" },
				new int[] { android.R.id.text1, android.R.id.text2,
						R.id.text3 }, new String[] { null, null, "距离" });
	}
	
	boolean needReturn2 = false;

	public void onRunSearchStop() {
		// lastFilterText is read when the background call runs, so it uses the latest typed text.
		List<RStation> stops = AppContext.queryEngine.queryStation(lastFilterText, false);
		sortByDistance(stops);
		Message.obtain(uiHandler, MSG_REFRESH, stops).sendToTarget();
	}

	public void onRunInitRecent() {
		List<RStation> recents = Recent.queryExtras("", "busline_stop", RStation.class);
		for (RStation r : recents) {
			// Clears cached distances stored with the recents, so none is shown or sorted by.
			r.clearCachedDistance();
		}
		Message.obtain(uiHandler, MSG_REFRESH, recents).sendToTarget();
	}

	// Sorts the stations by cached distance, nearest first.
	private void sortByDistance(List<RStation> pois) {
		// Sorts the list in place before it is posted.
		Collections.sort(pois, new Comparator<RStation>() {

			@Override
			public int compare(RStation lhs, RStation rhs) {
				return compareDistance(lhs, rhs);
			}

			public int compareDistance(RStation p1, RStation p2) {
				// Distances are compared, not subtracted, so no difference is cut to int.
				return Double.compare(p1.getCachedDistance(), p2.getCachedDistance());
			}
		});
	}

}
