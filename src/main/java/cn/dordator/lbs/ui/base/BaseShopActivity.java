/*
 * Base for shop screens: a pager of action titles that advances by itself, an inline comment list,
 * and actions held back until the user logs in. runAfterLogin2 runs a callback at once when logged
 * in, or stores it and shows the login dialog; the receiver registered in onCreate runs it on a
 * login-success broadcast. processActions turns the action map into ShopAction objects and title
 * views, then schedules ViewPagerTask on a background thread. That task moves the page through
 * pageHandler on the main thread.
 */
package cn.dordator.lbs.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.ShopAction;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.ui.shop.ActionDialog;
import cn.dordator.lbs.widget.list.ShopCommentListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class BaseShopActivity extends BaseActivity {

	/**
	 * Single background thread for ViewPagerTask, which never touches views itself.
	 */
	private ScheduledExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor();
	protected static final int INITIAL_STATE = 1;
	private int currentPage;
	private int previousPage;
	private ViewPager viewPager;
	private ViewPagerAdapter pagerAdapter = new ViewPagerAdapter();
	private ArrayList<View> pageViews = new ArrayList<View>();
	private ArrayList<TextView> pageTitles = new ArrayList<TextView>();
	private RelativeLayout titleLayout;
	/**
	 * Index-aligned with pageTitles. Both are filled in the same order in processActions, and the
	 * adapter's click handler uses the page position to pick the action here.
	 */
	List<ShopAction> shopActions = new ArrayList<ShopAction>();
	/**
	 * Set by runAfterLogin2 when not logged in; run and cleared by loginReceiver2.
	 */
	private Utils.VoidCallback pendingCallback2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 监听登录成功广播（Cast.LOGIN_SUCCESS）
			Q.registerReceiver(this.getContext2(), Cast.LOGIN_SUCCESS, "login_success",
					loginReceiver2);
	}

	/**
	 * Only Cast.LOGIN_SUCCESS runs the pending callback. After it the callback is cleared whether it ran or
	 * not, so it runs at most once per login.
	 */
	private BroadcastReceiver loginReceiver2 = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getData() != null) {
				int resultCode = Q.parseAction(intent.getData());
				if (Cast.LOGIN_SUCCESS == resultCode) {
					// instanceof is false for null, so this also skips the call when nothing is
					// pending.
					if (pendingCallback2 instanceof Utils.VoidCallback) {
						pendingCallback2.onInvoke();
					}
					pendingCallback2 = null;
				}
			}
		}
	};

	@Override
	public void onDestroy() {
			Q.unregisterReceiver(this.getContext2(), loginReceiver2);
			// shutdownNow stops further ticks, and clearing the handler stops queued page changes
			// from reaching viewPager after the activity is gone.
			scheduler.shutdownNow();
			pageHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * When not logged in, a later call replaces any callback still waiting.
	 */
	protected void runAfterLogin2(Utils.VoidCallback callback) {
		if (AppContext.isLoggedIn()) {
			callback.onInvoke();
		} else {
			pendingCallback2 = callback;
			UIHelper.showLoginDialogDefault((Context) this);
		}
	}

	/**
	 * Expects a map whose values are maps with link, title and action_id; any other object leaves
	 * the list and pager untouched. Returns false in every case.
	 */
	protected boolean processActions(int id, Object shopActions2,
			String shopName) {
		Log.i("MESSAGED", "processAction");
		viewPager = Q.cast(aQuery.find(R.id.vp).getView());
		RelativeLayout rltTitle = Q.cast(aQuery.find(
				R.id.reltitle).getView());
		if (shopActions2 instanceof Map) {
			shopActions.clear();
			Log.i("MESSAGED", "map");
			Map<String, Object> actions = Q
					.cast(shopActions2);
			Log.i("MESSAGED", actions.size() + "SIZE");
			// The title bar is shown only when there is at least one action.
			if (actions.size() > 0) {
				rltTitle.setVisibility(View.VISIBLE);
			} else {
				rltTitle.setVisibility(View.GONE);
			}
			for (Map.Entry<String, Object> item : actions.entrySet()) {
				Object itemValues = item.getValue();
				Map<String, String> values = Q
						.cast(itemValues);
				ShopAction action = new ShopAction();
				action.setLink(values.get("link").toString());
				action.setTitle(values.get("title").toString());
				action.setAction_id((values.get("action_id").toString()));
				action.setShop_name(shopName);
				shopActions.add(action);
			}
			// First tick after 5 s, then 5 s after each tick ends. Every call with actions schedules
			// another repeating task on the same thread.
			if (shopActions.size() > 0)
				scheduler.scheduleWithFixedDelay(new ViewPagerTask(), 5, 5,
						TimeUnit.SECONDS);
			// Titles are rebuilt from scratch, one TextView per action, in the same order as
			// shopActions.
			pageTitles.clear();
			for (int i = 0; i < shopActions.size(); i++) {
				TextView titleText = new TextView(this);
				titleText.setTextSize(19);
				titleText.setFocusable(false);
				titleText.setGravity(Gravity.CENTER);
				ShopAction action = shopActions.get(i);
				Log.i("MESSAGED", "link=" + action.getLink() + " title="
						+ action.getTitle());
				titleText.setText("      " + action.getTitle());
				pageTitles.add(titleText);
			}
			viewPager.setAdapter(pagerAdapter);
		}
		return false;
	}

	/**
	 * Lists all the shop's actions in ActionDialog.
	 */
	public void onHandleactionClicked() {
		if (shopActions.size() > 0) {
			Intent intent = new Intent(this, ActionDialog.class);
			intent.putExtra("list_action", new ArrayList<ShopAction>(shopActions));
			startActivity(intent);
		}
	}

	/**
	 * Setting a component makes the intent explicit, so the link is opened by that activity and
	 * not by whichever app handles the URI. The extras carry the action id and shop name.
	 */
	private void openShopLink(String link, String action_id, String shop_name) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse(link));
		Bundle bundle = new Bundle();
		bundle.putString("action_Id", action_id);
		bundle.putString("shop_Name", shop_name);
		intent.setComponent(Q.componentName(".ui.WebAppActivity"));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Runs on the scheduler thread every 5 s. It advances currentPage with wrap-around and asks
	 * pageHandler to show that page on the main thread. Example: with 3 titles, page 2 becomes 0
	 * and previousPage becomes 2. The previous action is looked up only for logging.
	 */
	private class ViewPagerTask implements Runnable {
		public void run() {
			currentPage = (currentPage + 1) % pageTitles.size();
			Log.i("VIEWPAGE", "currentItem" + currentPage);
			pageHandler.obtainMessage().sendToTarget();
			if (currentPage == 0) {
				previousPage = pageTitles.size() - 1;
				Log.i("VIEWPAGE", "currentItemaAAA" + currentPage);
				ShopAction action = shopActions.get(previousPage);
				Log.i("VIEWPAGE", "linkAAA" + action.getLink()
						+ action.getTitle());
			} else {
				previousPage = currentPage - 1;
				Log.i("VIEWPAGE", "currentItemBbbbb" + currentPage);
				ShopAction action = shopActions.get(previousPage);
				Log.i("VIEWPAGE", "linkBBB" + action.getLink()
						+ action.getTitle());
			}

		}

	}

	/**
	 * Created as an activity field, so it handles messages on the main thread and may change
	 * viewPager there.
	 */
	private Handler pageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentPage);
		}
	};

	/**
	 * The pages are the title TextViews themselves, so isViewFromObject compares identity and
	 * destroyItem removes the view at that position.
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageTitles.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageTitles.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			container.addView(pageTitles.get(position));
			// The listener captures position, so a tap opens the action at the same index in
			// shopActions.
			pageTitles.get(position).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.i("PAGE", "onclick");
							ShopAction action = shopActions.get(position);
							openShopLink(action.getLink(), action.getAction_id(),
									action.getShop_name());

						}
					});
			return pageTitles.get(position);
		}
	}

	/**
	 * Fills the comments container only when comments_count is a Number and comments_list is a
	 * non-empty List. The view with the given id is shown when that happened and hidden otherwise,
	 * and the return value says which.
	 */
	protected boolean showComments(int id, Object comments_count,
			Object comments_list) {
		boolean hasData = false;
		if (comments_count instanceof Number && comments_list instanceof List) {
			Number count = Q.cast(comments_count);
			List<Map<String, Object>> comments = Q
					.cast(comments_list);
			View lastComment = null;
			if (comments.size() > 0) {
				LinearLayout commentsFrame = Q.cast(aQuery
						.find(R.id.comments).getView());
				commentsFrame.removeAllViews();

				for (Map<String, Object> comment : comments) {
					lastComment = ShopCommentListAdapter.newViewFromMap(
									getContext2(), commentsFrame, comment);
					lastComment.setBackgroundResource(R.drawable.sic_preference);
					commentsFrame.addView(lastComment);
				}

				// When the total exceeds the rows shown, a button with the total count is added.
				// Example: count 12 with 3 maps gives three rows plus a button for all 12, and the
				// button, not the third row, gets the last-row background.
				if (count.intValue() > comments.size()) {
					lastComment = new Button(getContext2());
					commentsFrame.addView(lastComment);
					Q.query(lastComment)
							.text("查看全部" + count.intValue() + "条")
							.clicked(getCommentClickListener());
				}

				// lastComment is never null here, since the list has at least one entry.
				lastComment.setBackgroundResource(R.drawable.sic_preference_last);

				hasData = true;
			}

		}
		if (hasData)
			aQuery.find(id).visible();
		else
			aQuery.find(id).gone();

		return hasData;
	}

	protected abstract View.OnClickListener getCommentClickListener();

}
