/*
 * Shows a paged list of comments for a shop or a coupon and lets the user add one. getApiUrl picks
 * the endpoint, onDataLoaded adds underscore-prefixed display fields to each loaded row, and
 * createAdapter binds them to the row layout. Adding a comment needs a login: if the user is
 * logged out, the open is parked in pendingCallback and run later by the login receiver.
 */
package cn.dordator.lbs.ui.shop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.ui.LsAPIPagerListActivity;

import greendroid.widget.ActionBarItem;

import java.util.List;
import java.util.Map;

public class CommentListActivity extends LsAPIPagerListActivity {

	public enum COMMENT_TYPE {
		COUPON, SHOP;
	}

	private static final int LOGIN_CODE = 257;
	private static final int ADD_COMMENT_CODE = 1;

	private COMMENT_TYPE commentType;
	private Drawable starNormalDrawable;
	private Drawable starHighlightDrawable;
	private Utils.VoidCallback pendingCallback;
	/**
	 * Set after a comment is posted, so finish returns RESULT_OK to the opener.
	 */
	private boolean hasChanged = false;

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getData() != null) {
				int code = Q.parseAction(intent.getData());
				if (LOGIN_CODE == code) {
					// The parked action runs at most once, because clearing it afterwards stops a
					// later login from repeating it.
					if (pendingCallback instanceof Utils.VoidCallback) {
						pendingCallback.onInvoke();
					}

					pendingCallback = null;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		starNormalDrawable = getResources().getDrawable(R.drawable.ico_star_03);
		starHighlightDrawable = getResources().getDrawable(R.drawable.ico_star_04);
		// ImageSpan sizes the star by its bounds, here 40% of the intrinsic size, so a 50-pixel
		// icon becomes 20 pixels.
		starNormalDrawable.setBounds(0, 0, (int) (starNormalDrawable.getIntrinsicWidth() * 0.4), (int) (starNormalDrawable.getIntrinsicHeight() * 0.4));
		starHighlightDrawable.setBounds(0, 0, (int) (starHighlightDrawable.getIntrinsicWidth() * 0.4), (int) (starHighlightDrawable.getIntrinsicHeight() * 0.4));
		addActionBarItem(ActionBarItem.Type.Edit);
		Q.registerReceiver(this, LOGIN_CODE, "login_success", loginReceiver);
	}

	@Override
	public void onDestroy() {
		Q.unregisterReceiver(this, loginReceiver);
		super.onDestroy();
	}

	@Override
	public final BaseAdapter createAdapter() {
		// Keys and view ids pair by position, and the underscore keys are filled in by
		// onDataLoaded.
		return new SimpleAdapter(this, items, R.layout.item_comment, new String[] { "nickname", "created_at", "_price", "content", "_star",
				"_pic" }, new int[] { R.id.nickname, R.id.date, R.id.price, R.id.content, R.id.stars, android.R.id.icon });
	}

	@Override
	public final String getDefaultTitle() {
		return "评论列表";
	}

	@Override
	public final String getApiUrl() {

		if (commentType == null) {
			commentType = COMMENT_TYPE.SHOP;
			// The type is resolved once from the launch URI's type parameter and is SHOP when that
			// parameter is absent. valueOf is case-sensitive, so only COUPON selects coupons, and
			// an unmatched value throws IllegalArgumentException.
			if (getIntent() != null && getIntent().getData() != null && getIntent().getData().getQueryParameter("type") != null) {
				commentType = COMMENT_TYPE.valueOf(getIntent().getData().getQueryParameter("type"));
			}
		}
		return (COMMENT_TYPE.COUPON == commentType ? URLs.apiUrl("coupon/get_comments") : URLs.apiUrl("shop/get_comments"));
	}

	@Override
	public void onHandleItemClicked(Map<String, Object> item) {

		// Only rows with a medium picture open the gallery, and it shows that single image.
		final String pic = Q.cast(item.get("pic_m"));
		if (!TextUtils.isEmpty(pic)) {
			Bundle bundle = new Bundle();
			bundle.putStringArray("images", new String[] { pic });
			Q.openPage(this, "gallery", "_title=评论图片", bundle);
		}
	}

	@Override
	public final void onDataLoaded(List<Map<String, Object>> items) {
		Number priceNum, gradeNum;
		int grade;
		for (Map<String, Object> item : items) {
			priceNum = Q.cast(item.get("price"));
			// Prices are truncated to int, so 35.8 shows as 35; zero, negative or missing prices
			// store false.
			if (priceNum != null && priceNum.intValue() > 0) {
				item.put("_price", "人均: " + priceNum.intValue() + "元");
			} else {
				item.put("_price", false);
			}

			if (!TextUtils.isEmpty((String) item.get("pic"))) {
				item.put("_pic", item.get("pic"));
			} else {
				item.put("_pic", false);
			}

			gradeNum = Q.cast(item.get("grade"));
			grade = gradeNum == null ? 0 : gradeNum.intValue();
			if (grade == 0) {
				item.put("_star", false);
			} else {
				// Five star slots are followed by a trailing plain space. Grade 3 highlights slots
				// 0 to 2 and leaves 3 and 4 normal, and grades above 5 highlight all five.
				SpannableString score = new SpannableString("..... ");
				for (int i = 0; i < 5; i++) {
					if (i < grade) {
						score.setSpan(new ImageSpan(starHighlightDrawable, ImageSpan.ALIGN_BASELINE), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						score.setSpan(new ImageSpan(starNormalDrawable, ImageSpan.ALIGN_BASELINE), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}

				item.put("_star", score);
			}
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// Without a launch URI nothing opens, yet the click still counts as handled.
		Uri uri = getIntent().getData();
		if (uri != null) {
			final Uri data = uri;
			final CommentListActivity activity = CommentListActivity.this;
			Utils.VoidCallback callback = new Utils.VoidCallback() {
				@Override
				public void onInvoke() {
					Q.openForResult(ADD_COMMENT_CODE, activity.getActivity(), "post_comment", data.getQuery(),
							activity.getIntent().getExtras());
				}
			};

			// Returns false while login is pending, and a second click before login replaces the
			// parked action.
			if (!AppContext.isLoggedIn()) {
				pendingCallback = callback;
				UIHelper.showLoginDialogDefault(this);
				return false;
			} else {
				callback.onInvoke();
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ADD_COMMENT_CODE is the request code passed to Q.openForResult above.
		if (requestCode == ADD_COMMENT_CODE && resultCode == Activity.RESULT_OK) {
			if (!hasChanged) {
				hasChanged = true;
			}
			// The refreshing state is set and the listener is called directly, so the new comment
			// is loaded.
			this.pullToRefreshList.setRefreshing();
			this.refreshListener.onRefresh(this.pullToRefreshList);
		}
	}
	
	@Override
	public void finish() {
		if (hasChanged) {
			this.setResult(Activity.RESULT_OK);
		}
		
		super.finish();
	};

}
