/*
 * Shows a paged, pull-to-refresh list of comments for the target id taken from the launching URI,
 * and opens a screen for posting a comment. onCreate wires the list and calls onMore, which starts
 * ListCommentsTask with targetId and the lastId cursor. onResult adds a page and stores the
 * server's last_id as the next cursor. Pull-to-refresh and an OK return from the posting screen
 * (request code 1) both set lastId back to 0, so the next result clears the list and starts from
 * the first page.
 */
package cn.dordator.lbs.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import app.json.c;

import cn.dordator.Configuration;
import cn.dordator.OnNeedMoreListener;
import cn.dordator.http.JSONMessage;
import cn.dordator.inject.InjectSection;
import cn.dordator.inject.InjectUri;
import cn.dordator.lbs.Api;
import cn.dordator.lbs.R;
import cn.dordator.lbs.section.CommentList;
import cn.dordator.section.InfoScreen;
import cn.dordator.section.LoadingScreen;
import cn.dordator.task.ApiTask;
import cn.dordator.util.Utils;
import cn.dordator.util.Utils.Pref;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;

import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.simple_pull_refresh_list)
public class CommentListActivity extends BaseActivity implements OnNeedMoreListener, PullToRefreshBase.OnRefreshListener {

	@InjectView(R.id.pull_list)
	PullToRefreshListView listView;

	@InjectSection(R.id.loading)
	protected LoadingScreen loading;

	@InjectSection(R.id.info)
	protected InfoScreen info;

	/**
	 * Paging cursor sent to the API. 0 means the first page, and onResult treats 0 as "clear the
	 * list before adding".
	 */
	protected long lastId;

	protected CommentList commentList;

	/**
	 * Passed to the posting screen as has_price "1" or "0". When false, the list footer is hidden
	 * in onCreate.
	 */
	@InjectUri("has_price")
	private boolean hasPrice;

	@InjectUri("id")
	private long targetId;
	
	@Override
	protected final void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Message 256 opens the posting screen with no login check, unlike the action bar
				// button below.
				case 256:
					Uri.Builder b = Utils.appUriBuilder("post_comment");
					b.appendQueryParameter("id", targetId + "");
					if(hasPrice)
						b.appendQueryParameter("has_price", "1");
					else
					b.appendQueryParameter("has_price", "0");
					Intent intent = new Intent(Intent.ACTION_VIEW, b.build());
					// Request code 1 is the one onActivityResult reacts to.
					startActivityForResult(intent, 1);
					break;
				}
			}
		};

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Pref.getBoolean(this, Pref.preferencesName, "disable_image", false)
				&& !Configuration.get("app.data.image_disable_notice", false)) {
			Configuration.put("app.data.image_disable_notice", true);
			Toast.makeText(this, "已开启屏蔽网络图片功能，如需关闭，请在设置中心修改", Toast.LENGTH_LONG).show();
		}
		this.setTitle("评论列表");
		final CommentListActivity activity = this;
		actionBar.a(new ActionBar.a_2(R.drawable.gd_action_bar_edit) {
			@Override
			public final void a() {
				// A missing user.uid configuration key is treated as not logged in: dialog 1 is
				// shown with a toast instead of opening the posting screen.
				if (!Configuration.containsKey("user.uid")) {
					activity.showDialog(1);
					Toast.makeText(activity, "本操作需要登录", Toast.LENGTH_LONG).show();
				} else {
					Uri.Builder b = Utils.appUriBuilder("post_comment");
					b.appendQueryParameter("id", targetId + "");
					if(hasPrice)
						b.appendQueryParameter("has_price", "1");
					else
					b.appendQueryParameter("has_price", "0");
					Intent intent = new Intent(Intent.ACTION_VIEW, b.build());
					activity.startActivityForResult(intent, 1);
				}
			}
		});

		commentList = new CommentList(this, listView.getRefreshableView());
		if(!hasPrice)
			commentList.hideFooter();
		commentList.setMoreListener(this);
		listView.setOnRefreshListener(this);
		loading.show();
		// First load happens here while lastId is still 0, so the result resets the list.
		onMore(commentList.getView());

	}

	@Override
	public void onMore(View view) {
		// The parameters are positional: executeApi reads targetId as params[0] and lastId as
		// params[1].
		new ListCommentsTask().execute(targetId, lastId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case RESULT_OK:
				// Starting again from the first page lets a newly posted comment show up in a
				// fresh list.
				lastId = 0;
				info.hide();
				loading.show();
				commentList.reset();
				onMore(commentList.getView());
				break;
			}
			break;
		}
	}

	class ListCommentsTask extends ApiTask<Api> {
		private CommentListActivity activity;

		private ListCommentsTask() {
			activity = CommentListActivity.this;
		}

		@Override
		protected final void executeApi(Object... params) {
			// Page size is fixed at 20 comments per request.
			message = api.fetchShopComments((Number) params[0], (Number) params[1], 20);
		}

		@Override
		protected final void onResult(JSONMessage message) {
			listView.onRefreshComplete();
			// Status 3 on the first page and any other nonzero status end the same way: the
			// message text goes to the info screen and the spinner is hidden.
			if (message.getStatus() == 3 && activity.lastId == 0) {
				activity.info.showText((String) message.getMessage());
				activity.loading.hide();
			} else if (message.getStatus() != 0) {
				activity.info.showText((String) message.getMessage());
				activity.loading.hide();
			} else {
				// Only a first-page result replaces the old items, so a refresh does not duplicate
				// rows.
				if (activity.lastId == 0) {
					activity.commentList.reset();
				}
				c m = (c) message.getMessage();
				// The server's last_id becomes the cursor for the next onMore, and has_more tells
				// the list whether to keep offering more.
				activity.lastId = (Long) m.get("last_id");
				activity.commentList.addItems((List) m.get("data"),
						(Boolean) m.get("has_more"));
				activity.loading.hide();
			}
		}

	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Existing rows stay visible until the result arrives, because the reset happens in
		// onResult when lastId is 0.
		lastId = 0;
		onMore(commentList.getView());
	}

}
