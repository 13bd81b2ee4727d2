/*
 * Lists the user's own activities from the action/list API, five per request, with a navigation
 * bar that splits them into ongoing and ended tabs. Choosing a tab refreshes the list, and
 * loadData adds is_outofdated when the ended tab is selected. Selection and deletion are enabled
 * only on the ended tab. Deletion sends every selected id to action/delete; on success it
 * refreshes the list and lowers the cached action count.
 */
package cn.dordator.lbs.ui.user;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.AppException;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.User;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.entity.Action;
import cn.dordator.lbs.ui.base.SelectableListActivity;
import cn.dordator.lbs.widget.list.ActionList;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;
import cn.dordator.lbs.widget.list.base.SelectableListAdapter;
import cn.dordator.lbs.widget.ui.HorizontalNavigation;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 用户活动Activity
 * 
 */
public class UserActionActivity extends SelectableListActivity {

	private static final String ONGOING_LABEL = "进行中";
	private static final String ENDED_LABEL = "已结束";

	private HorizontalNavigation statusNav;
	
	/**
	 * Select-all is turned off for this pullList.
	 */
	@Override
	protected boolean supportsSelectAll() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("我的活动");
		setContentLayout(R.layout.activity_user_action);

		statusNav = (HorizontalNavigation) aQuery.find(R.id.hnav).getView();
		statusNav.addItem(ONGOING_LABEL);
		statusNav.addItem(ENDED_LABEL);
		statusNav.setItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setRefreshing is posted to the list view's queue rather than called inside the
				// click handler.
				pullList.getListView().post(new Runnable() {
					@Override
					public void run() {
						pullList.getRefreshView().setRefreshing();
					}
				});
			}
		});
		statusNav.selectItem(ONGOING_LABEL);
	}

	@Override
	protected void loadData() {
		// Base parameters from getRequestParams get a page size of 5 and a flag limiting results
		// to this user.
		Map<String, Object> params = getRequestParams();
		params.put("count", 5);
		params.put("is_user_only", true);
		try {
			if (ENDED_LABEL == statusNav.getSelectedItemId()) {
				params.put("is_outofdated", true);
			}
		} catch (AppException e) {
		}
		
		Q.ajax(aQuery, URLs.apiUrl("action/list"), params,
				createCallback());
	}

	@Override
	protected PulltoRefreshList<?> createListView() {
		ActionList alist = new ActionList(this, (PullToRefreshListView) aQuery
				.find(R.id.listview).getView(), dataChangeListener);
		// The transparent divider and selector remove row separators and the press highlight.
		alist.getListView().setDivider(
				getResources().getDrawable(android.R.color.transparent));
		alist.getListView().setSelector(android.R.color.transparent);
		return alist;
	}

	@Override
	protected Class<?> getEntityClass() {
		return Action.class;
	}

	@Override
	protected boolean isOperatorEnabled() {
		boolean enabled = false;
		try {
			// If the selected tab cannot be read, the operator stays disabled.
			enabled = ENDED_LABEL.equals(statusNav.getSelectedItemId());
		} catch (AppException e) {
		}
		return enabled;
	}

	@Override
	protected DialogInterface.OnClickListener getConfirmListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// IdentityHashMap compares keys by reference, so each new String adds a separate
				// "action_ids[]" entry. Three selected actions give three entries with the same
				// name.
				Map<String, Object> params = new IdentityHashMap<String, Object>();
				Set<Action> selected = (Set<Action>) ((SelectableListAdapter) pullList
						.getAdapter()).getSelected();
				for (Action action : selected) {
					params.put(new String("action_ids[]"), action.getId());
				}

				Q
						.ajax(
								aQuery.progress(UIHelper.createProgressDialog(
										getContext2(), "正在提交信息, 请稍后...")),
								URLs.apiUrl("action/delete"), params,
								new Q.DefaultAjaxCallback(
										getContext2()) {

									@Override
									public void onHandleSuccess(String url,
											Result result) {
										if (!result.isSuccess()) {
											UIHelper.showToast(getContext2(),
													result.getMessageString(),
													Toast.LENGTH_LONG);
										} else {
											pullList.getRefreshView().setRefreshing();
											User user = AppContext.getCurrentUser();
											// params.size() equals the number of ids sent. The
											// count is clamped at 0, so 2 minus 3 gives 0.
											user.actionCount = Math.max(0,
													user.actionCount
															- params.size());
											AppContext.setUser(user);
										}
									}

								});
			}
		};
	}

	@Override
	protected String getConfirmMessage() {
		return "您确定要删除已选活动吗?";
	}

}
