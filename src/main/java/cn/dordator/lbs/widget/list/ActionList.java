/*
 * Shows actions in a pull-to-refresh list: the base class asks createAdapter for an
 * ActionListAdapter, which is kept here so that a tapped row can open the action detail screen
 * with that Action passed as a serializable extra keyed by the Action class name.
 */
package cn.dordator.lbs.widget.list;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.Action;
import cn.dordator.lbs.widget.list.base.BaseList;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.util.List;

public class ActionList extends PulltoRefreshList<Action> {

	public ActionList(Activity activity,
			PullToRefreshListView pullToRefreshListView,
			BaseList.DataChangeListener dataChangeListener) {
		super(activity, pullToRefreshListView, dataChangeListener);
	}

	/**
	 * Set only by createAdapter, so onItemClick relies on the adapter having been created before
	 * any click arrives.
	 */
	private ActionListAdapter actionAdapter;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Intent intent = new Intent();
		intent.setComponent(Q.componentName(".ui.action.ActionDetailActivity"));
		// Click positions run one ahead of adapter indexes, so position 1 selects item 0.
		intent.putExtra(Action.class.getName(),(Serializable)actionAdapter.getItems().get(position-1));
		activity.startActivity(intent);

	}

	@Override
	protected BaseAdapter createAdapter(List<Action> list) {
		actionAdapter = new ActionListAdapter(list, activity);
		return actionAdapter;
	}

}
