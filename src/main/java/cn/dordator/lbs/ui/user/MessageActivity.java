/*
 * Shows the user's messages from the local message store as a pull-to-refresh list, read 20 at a
 * time, and lets the user delete selected entries. loadData reads the next page using the previous
 * page's last id as a cursor, which is kept in pageResponse, and hands the entities to the list
 * after a 100 ms delay. A pull-to-refresh clears that cursor so loading restarts from the first
 * page. After the list updates, a callback shows a "no data" text if the adapter is empty.
 */
package cn.dordator.lbs.ui.user;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.data.ListResponse;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.db.MessageManager;
import cn.dordator.lbs.entity.Message;
import cn.dordator.lbs.ui.base.SelectableListActivity;
import cn.dordator.lbs.widget.list.MessageList;
import cn.dordator.lbs.widget.list.base.BaseList;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;
import cn.dordator.lbs.widget.list.base.SelectableListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 用户消息activity
 * 
 */
public class MessageActivity extends SelectableListActivity {
	/**
	 * Last page read, used as the paging cursor; null means the next load starts from the first
	 * page.
	 */
	private ListResponse pageResponse;

	@Override
	protected void loadData() {
		// Type 0 is always queried; a logged-in user also gets their uid as a type, so uid 42
		// gives {0, 42}.
		Integer[] types = { 0 };
		if (AppContext.isLoggedIn()) {
			types = new Integer[] { 0, AppContext.getCurrentUser().uid };
		}
		// Long.MAX_VALUE as the starting id asks for the first page; later loads continue after
		// the previous page's last id.
		if (pageResponse == null) {
			pageResponse = MessageManager.getInstance().queryMessagePage(types,
					Long.MAX_VALUE, 20);
		} else {
			pageResponse = MessageManager.getInstance().queryMessagePage(types,
					pageResponse.getLastId(), 20);
		}
		// The runnable delivers the page captured when it was posted, so a newer load
		// finishing within the 100 ms does not replace it.
		final ListResponse page = pageResponse;
		pullList.getListView().postDelayed(new Runnable() {

			@Override
			public void run() {
				((PulltoRefreshList) pullList).loadData(
						page.getEntities(getEntityClass()),
						page.getHasMore());
			}
		}, 100);

	}

	@Override
	protected PulltoRefreshList<?> createListView() {
		MessageList alist = new MessageList(this, (PullToRefreshListView) aQuery
				.find(R.id.listview).getView(), new BaseList.DataChangeListener() {

			@Override
			public void onDataRefresh() {
				// Clearing the cursor makes loadData start again from the first page instead of
				// continuing after the last one.
				pageResponse = null;
				loadData();
			}

			@Override
			public void onDataChanged() {
				loadData();
			}
		});
		alist.setCallback(new Utils.VoidCallback() {

			@Override
			public void onInvoke() {
				// Shows the empty prompt only when the adapter has no rows, and clears and hides
				// it otherwise.
				if (pullList.getAdapter().getCount() == 0) {
					getMessageView().setText("暂无数据");
					getMessageView().setVisibility(View.VISIBLE);
				} else {
					getMessageView().setText("");
					getMessageView().setVisibility(View.GONE);
				}
			}
		});
		return alist;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("我的消息");
		setContentLayout(R.layout.activity_message);
	}

	@Override
	protected Class<?> getEntityClass() {
		return Message.class;
	}

	@Override
	protected DialogInterface.OnClickListener getConfirmListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The selected set is copied into a new ArrayList before being handed to the
				// store, and the list view is then put into its refreshing state.
				MessageManager.getInstance().deleteMessages(
						new ArrayList(
								((SelectableListAdapter) pullList.getAdapter())
										.getSelected()));
				pullList.getRefreshView().setRefreshing();
			};
		};
	}

	@Override
	protected String getConfirmMessage() {
		return "您确定要删除已选消息吗?";
	}
}
