/*
 * Shows a two-line list whose rows arrive ready-made in the launching intent's "data" extra and
 * open a target when tapped. loadList copies those maps into the inherited items and refreshes the
 * adapter, which binds text1, text2, text3 and icon to the row views. A tap reads the row's uri,
 * bundle and cmp keys to decide what to start.
 */
package cn.dordator.lbs.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.widget.LsPlaceHolder;
import cn.dordator.lbs.widget.LsRoundBorderAdapter;

import java.util.List;
import java.util.Map;

public class DoubleLineListActivity extends SimpleListActivity {

	@Override
	public int getLayoutResId() {
		return R.layout.activity_double_line_list;
	}

	@Override
	public void onHandleItemClicked(final Map<String, Object> item) {
		Bundle bundle = (Bundle) item.get("bundle");
		Uri data = (Uri) item.get("uri");
		String cmp = (String) item.get("cmp");
		// A uri takes precedence, cmp is used only when uri is absent, and a row with neither does
		// nothing.
		if (data != null) {// 绝对URI带Activity
			Q.openUri(this, data, bundle);
		} else if (!TextUtils.isEmpty(cmp)) {
			// cmp is a flattened component name of the form package/.Class. If starting it fails,
			// the exception is printed and swallowed.
			ComponentName cn = ComponentName.unflattenFromString(cmp);
			Intent intent = new Intent();
			intent.setComponent(cn);
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			try {
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public SimpleAdapter createSimpleAdapter() {
		// The key and view-id arrays pair by position, so "text3" fills R.id.text3.
		LsRoundBorderAdapter adapter = new LsRoundBorderAdapter(this,
				items, R.layout.item_double_line, new String[] { "text1",
						"text2", "text3", "icon" }, new int[] {
						android.R.id.text1, android.R.id.text2, R.id.text3,
						android.R.id.icon });
		return adapter;
	};

	@Override
	public BaseAdapter createAdapter() {
		return createSimpleAdapter();
	}

	@Override
	public void onListViewReady() {
		LsPlaceHolder ph = new LsPlaceHolder(this);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,0);
		// A spacer header of space_10 height is added before the list is handed to the superclass.
		lp.height = (int) getResources().getDimension(R.dimen.space_10);// 间隔距离
		ph.setLayoutParams(lp);
		listView.addHeaderView(ph);
		super.onListViewReady();
	}

	@Override
	public void showNoNetwork() {
		LsPlaceHolder ph = new LsPlaceHolder(this);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,0);
		lp.height = (int) getResources().getDimension(R.dimen.space_10);// 间隔距离
		ph.setLayoutParams(lp);
		// Each call adds another spacer footer before the no-network view is shown.
		listView.addFooterView(ph);
		super.showNoNetwork();
	}

	/**
	 * items从intent中传递
	 */
	@Override
	protected void loadList() {
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> items = (List<Map<String, Object>>) getIntent()
				.getSerializableExtra("data");
		if (items != null) {
			// The local list shadows the field, and its rows are appended to the field. If the
			// extra is missing, the list is left unchanged.
			this.items.addAll(items);
			adapter.notifyDataSetChanged();
		}
	}
}
