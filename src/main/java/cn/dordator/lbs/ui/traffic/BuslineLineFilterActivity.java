/*
 * A bus line picker: on start it shows recently opened lines, and each non-empty filter text
 * triggers a name search in the offline query engine. Both lookups run on a background thread
 * through runMethodOnBackThread and hand their list to uiHandler as MSG_REFRESH. Tapping a row
 * saves the line as a recent "busline_line" entry, which is what the startup lookup reads back,
 * and opens the "traffic_busline_line" page with the line under "data".
 */
package cn.dordator.lbs.ui.traffic;

import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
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

import com.baidu.bus.offline.entity.RLine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BuslineLineFilterActivity extends Lv1FilterableSelectorActivity {

	@Override
	protected String getFilterRegex() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText editText = aQuery.find(android.R.id.text1).getEditText();
		editText.setHint("输入线路快速检索");
		// The raw input type brings up the number keypad without changing how the typed text is
		// shown.
		editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		editText.requestFocus();
	}

	@Override
	protected void filter(String filterText) {
		// Empty text starts no search, so the list keeps whatever it last showed.
		if (!TextUtils.isEmpty(filterText)) {
			// The method is looked up by name, and it reads lastFilterText rather than taking the
			// text as an argument.
			runMethodOnBackThread(this, "onRunSearchLine");
		}
	}

	@Override
	protected void loadList() {
		runMethodOnBackThread(this, "onRunInitRecent");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		RLine line = Q
				.cast(parent.getItemAtPosition(position));
		Bundle args = new Bundle();
		args.putSerializable("data", line);
		// Saving under "busline_line" is what lets onRunInitRecent list this line the next time
		// the picker opens.
		Recent.saveKeyword(line.getShortName(), "busline_line", line);
		Q.openPage(this, "traffic_busline_line", "", args);
	}

	@Override
	public void onHandleDismissClicked() {
		finish();
	}

	@Override
	public SimpleAdapter createAdapter() {
		// Each row binds the item's "short_name" to text1 and its "desc" to text2.
		return new LsPojoAdapter(this, items, R.layout.item_text3, new String[] {
				"short_name", "desc" },
				new int[] { android.R.id.text1, android.R.id.text2 });
	}

	/**
	 * Called by name from filter on a background thread, so it must stay public and keep this
	 * name. It posts its result as MSG_REFRESH, the same code onRunInitRecent uses.
	 */
	public void onRunSearchLine() {
		List<RLine> lines = AppContext.queryEngine
				.queryLinesByName(this.lastFilterText);
		Set<RLine> duplicates = new HashSet<RLine>();
		Map<String, RLine> shortNameSet = new HashMap<String, RLine>();
		// keep only the first line for each short name
		for (RLine line : lines) {
			if (shortNameSet.containsKey(line.getShortName())) {
				duplicates.add(line);
			} else {
				shortNameSet.put(line.getShortName(), line);
			}
		}
		// Only later lines that share a short name are removed. For example, A and B both named
		// "5" plus C named "7" leave A and C.
		lines.removeAll(duplicates);
		Message.obtain(uiHandler, MSG_REFRESH, lines).sendToTarget();
	}

	public void onRunInitRecent() {
		List<RLine> recentLines = Recent.queryExtras("", "busline_line",
				RLine.class);
		Message.obtain(uiHandler, MSG_REFRESH, recentLines).sendToTarget();
	}
}
