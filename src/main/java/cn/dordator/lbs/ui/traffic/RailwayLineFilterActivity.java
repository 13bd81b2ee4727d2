/*
 * Train-number search screen: on open it lists recent picks, and as the user types it searches
 * train lines in the background. Both sources post MSG_REFRESH to uiHandler, so they refresh the
 * list the same way. Picking a line saves it as a recent keyword and opens that line's timetable
 * for tomorrow.
 */
package cn.dordator.lbs.ui.traffic;

import android.os.Bundle;
import android.os.Message;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.bean.Recent;
import cn.dordator.lbs.bean.TrainLine;
import cn.dordator.lbs.common.DateUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.Lv1FilterableSelectorActivity;

import java.util.List;
import java.util.Map;

/**
 * 火车查询输入框Activity
 * 
 */
public class RailwayLineFilterActivity extends Lv1FilterableSelectorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hint and focus let the user start typing as soon as the screen opens.
		EditText editText = aQuery.find(android.R.id.text1).getEditText();
		editText.setHint("输入车次名快速检索");
		editText.requestFocus();
	}

	@Override
	protected void loadList() {
		// The method is invoked by name, so this string must match onRunInitRecent.
		runMethodOnBackThread(this, "onRunInitRecent");
	}

	@Override
	protected String getFilterRegex() {
		return null;
	}

	@Override
	public SimpleAdapter createSimpleAdapter() {
		return new SimpleAdapter(this, items, R.layout.item_text3,
				new String[] { "text1", "text2" }, new int[] {
						android.R.id.text1, android.R.id.text2 });
	}

	@Override
	public void onHandleItemClicked(Map<String, Object> winner) {
		Bundle args = new Bundle();
		args.putSerializable("data", Q.toSerializable(winner));

		// Saved under railway_line, the category onRunInitRecent reads, so the pick appears in the
		// recent list next time.
		cn.dordator.lbs.bean.Recent.saveKeyword(winner.get("text1") + "",
				"railway_line", winner);

		// The timetable date is tomorrow, formatted with FMT_DATE_DAY; the line page forwards it
		// to station pages.
		Q.openPage(
						this,
						"traffic_railway_line",
						"id=" + winner.get("code") + "&date="
								+ Format.FMT_DATE_DAY.format(DateUtils.tomorrow()), args);
	}

	@Override
	public void onHandleDismissClicked() {
		finish();
	}

	@Override
	protected void filter(final String text) {
		// Each call starts its own search thread.
		runOnBackThread(new Runnable() {

			@Override
			public void run() {
				List<Map<String, Object>> lines = cn.dordator.lbs.bean.TrainLine
						.searchLines(text);
				// Search results and recent entries both use MSG_REFRESH, so they go through the same
				// handler path.
				Message.obtain(uiHandler, MSG_REFRESH, lines).sendToTarget();
			}
		});
	}

	public void onRunInitRecent() {
		// Queries with an empty keyword in the railway_line category.
		List<Map<String, Object>> data = cn.dordator.lbs.bean.Recent
				.queryKeywordMaps("", "railway_line");
		Message.obtain(uiHandler, MSG_REFRESH, data).sendToTarget();
	}
}
