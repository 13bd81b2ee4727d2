/*
 * Lists the comments of an Action taken from the intent extras and lets the user post a new one.
 * Tapping the toolbar's input opens a text dialog. Submitting waits for login, then posts the
 * content and the action id to action/commentCreate. On success it closes the dialog, takes the
 * new comment count from the server's reply and starts a list refresh. loadData requests
 * action/commentList for the same action, and rows are drawn by CommentListAdapter.
 */
package cn.dordator.lbs.ui.action;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.data.EntityResponse;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.Action;
import cn.dordator.lbs.entity.Comment;
import cn.dordator.lbs.ui.base.BaseListActivity;
import cn.dordator.lbs.widget.CommentToolbar;
import cn.dordator.lbs.widget.list.CommentListAdapter;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;
import cn.dordator.lbs.widget.ui.TextInputDialog;

import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ActionCommentActivity extends BaseListActivity {

	/**
	 * Set in onCreate before any request or toolbar update. Both comment requests and the toolbar
	 * count read from it.
	 */
	Action action;
	TextInputDialog inputDialog;
	CommentToolbar commentToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("评论列表");
		setContentLayout(R.layout.activity_action_comment);
		// Must run before the dialog callback or the toolbar use action; it requires the Action
		// extra to be present.
		action = getExtraByType(Action.class);
		// 输入评论 dialog
		inputDialog = new TextInputDialog(getContext2(),
				new TextInputDialog.Callback() {

					@Override
					public void onSubmit(final View v, final String content) {
						// Posting is deferred until the user is logged in.
						runAfterLogin(new Utils.VoidCallback() {
							@Override
							public void onInvoke() {
								// Disabled to block duplicate submissions while the request runs;
								// both success and failure re-enable it.
								v.setEnabled(false);
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("content", content);
								params.put("action_id", action.getId());
								Q
										.ajax(aQuery,
												URLs.apiUrl("action/commentCreate"),
												params,
												new Q.DefaultAjaxCallback(
														getContext2()) {

													// join point of onHandleSuccess, reported to the UI event tracker
													private JoinPoint.StaticPart onHandleSuccessJoinPoint;

													{
														// Unlike TreeActivity's static setup, each callback
														// instance builds its own join point in this
														// instance initializer.
														Factory joinPointFactory = new Factory(
																"ActionCommentActivity.java",
																getClass());
														onHandleSuccessJoinPoint = joinPointFactory
																.makeSJP(
																		"method-execution",
																		joinPointFactory
																				.makeMethodSig(
																						"1",
																						"onHandleSuccess",
																						"cn.dordator.lbs.ui.action.ActionCommentActivity$1$1$1",
																						"java.lang.String:cn.dordator.lbs.bean.Result",
																						"url:result",
																						"",
																						"void"),
																		58);
													}

													@Override
													public void onHandleSuccess(
															String url,
															Result result) {
														JoinPoint joinPoint = Factory
																.makeJP(onHandleSuccessJoinPoint,
																		this,
																		this,
																		url,
																		result);
														TrackUIEvent
																.aspectOf()
																.traceHandle(
																		onHandleSuccessJoinPoint,
																		joinPoint);
														UIHelper.showToast(
																getContext2(),
																"评论成功", 0);
														// Re-enable first, then clear and close the dialog,
														// so the next comment starts empty.
														v.setEnabled(true);
														inputDialog
																.resetInput();
														inputDialog.dismiss();
														// The count comes from the reply's message, not a
														// local increment: if the server reports
														// comment_count 5, the action and toolbar show 5.
														EntityResponse response = new EntityResponse(
																result.getRawResponse());
														action.setCommentCount(response
																.getMessage()
																.get("comment_count")
																.getAsInt());
														commentToolbar
																.setCommentCount(action
																		.getCommentCount());
														// Starts the list's refresh so the posted comment
														// can appear.
														pullList.getRefreshView().setRefreshing();
													}

													@Override
													public boolean onHandleFailure(
															String url,
															AjaxStatus status) {
														// Default failure handling runs first; then the view
														// is re-enabled so the user can retry with the text
														// still in the dialog.
														super.onHandleFailure(
																url, status);
														v.setEnabled(true);
														return true;
													}
												});
							}
						});
					}
				});
		commentToolbar = Q.cast(aQuery.find(
				R.id.comment_toolbar).getView());
		commentToolbar.setCommentCount(action.getCommentCount());
		commentToolbar.setEditTextClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputDialog.show();
			}
		});
		// Tapping the count does nothing here, since this screen already lists the comments.
		commentToolbar.setCommentCountClickListener(null);

	}

	@Override
	protected void loadData() {

		Map<String, Object> params = getRequestParams();
		// The base request parameters are extended with action_id, so only this action's comments
		// are listed.
		params.put("action_id", action.getId());
		Q.ajax(aQuery, URLs.apiUrl("action/commentList"), params,
				createCallback());

	}

	@Override
	protected PulltoRefreshList<?> createListView() {
		return new PulltoRefreshList<Comment>(this,
				(PullToRefreshListView) aQuery.find(R.id.listview).getView(),
				dataChangeListener) {

			// Tapping a comment row is ignored.
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v,
					int position, long id) {

			}

			@Override
			protected BaseAdapter createAdapter(List<Comment> list) {
				// activity is the context held by PulltoRefreshList.
				return new CommentListAdapter(list, activity);
			}

		};
	}

	@Override
	protected Class<?> getEntityClass() {
		// Matches the Comment type of the list created in createListView.
		return Comment.class;
	}

}
