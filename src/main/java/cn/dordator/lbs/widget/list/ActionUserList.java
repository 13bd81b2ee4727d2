/*
 * Lists the users of an action in a pull-to-refresh list whose rows show each user's name and a
 * creation time formatted to the minute. The base class obtains its adapter through createAdapter,
 * which wraps the list in the nested adapter; taps on rows are received but do nothing.
 */
package cn.dordator.lbs.widget.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.ActionUser;
import cn.dordator.lbs.widget.list.base.BaseList;
import cn.dordator.lbs.widget.list.base.BaseListAdapter;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;
import cn.dordator.lbs.widget.ui.ListItemRectShape;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class ActionUserList extends PulltoRefreshList<ActionUser> {
	public ActionUserList(Activity activity,
			PullToRefreshListView pullToRefreshListView,
			BaseList.DataChangeListener dataChangeListener) {
		super(activity, pullToRefreshListView, dataChangeListener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * Static nested adapter, so it holds no reference to the enclosing list and draws only on the
	 * items and context handed to its base class.
	 */
	private static class ActionUserListAdapter extends
			BaseListAdapter<ActionUser> {
		
		public ActionUserListAdapter(List<ActionUser> items,
				Context context) {
			super(context, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ActionUser item = getItems().get(position);
			View view = convertView;

			if (view == null) {
				view = LayoutInflater.from(getContext3()).inflate(
						R.layout.list_item_action_user, parent, false);
				// The rectangle background is attached only when a row is first inflated; recycled
				// rows keep it, while the name and time are rebound on every call.
				view.setBackgroundDrawable(new ShapeDrawable(
						new ListItemRectShape(getContext3())));
			}
			Q.query(view).find(R.id.user_name)
					.text(item.getUserName());
			Q.query(view)
					.find(R.id.created_at)
					.text(item.getCreatedAt(Format.FMT_DATE_FULL_MINUTE));
			return view;
		}
	}

	@Override
	protected BaseAdapter createAdapter(List<ActionUser> list) {
		return new ActionUserListAdapter(list, activity);
	}

}
