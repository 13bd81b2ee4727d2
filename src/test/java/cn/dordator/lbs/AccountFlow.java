package cn.dordator.lbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.dordator.lbs.db.MessageManager;
import cn.dordator.lbs.ui.MainActivity;
import cn.dordator.lbs.widget.GJSubtitleEditor;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.LbsServer;

/**
 * Drives the account screens as a user would: waits on the main looper and the real clock (requests
 * go to the replacement server on other threads) and opens each activity the app starts.
 */
class AccountFlow {
	/**
	 * Fresh server data on the same address, and no user or message left by an earlier test (the
	 * app keeps its settings and message store in singletons).
	 */
	static void fresh() throws Exception {
		String url = System.getProperty("lbs.server");
		LbsServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
		AppContext.logout();
		MessageManager.getInstance().getWritableDatabase().delete("message", null, null);
	}

	static boolean waitUntil(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The main screen on its "我的" tab. */
	static MainActivity myTab() throws Exception {
		MainActivity main = (MainActivity) Start.launch(null);
		main.selectTab(3);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The "我的" tab after logging in through its login button. */
	static MainActivity loggedIn(String account, String password) throws Exception {
		MainActivity main = myTab();
		main.findViewById(R.id.login).performClick();
		login(account, password);
		waitUntil(() -> AppContext.isLoggedIn());
		return main;
	}

	/** Waits for the next activity started and opens it as Android would; null when none starts. */
	static Activity next() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		if (next[0] == null) {
			return null;
		}
		ResolveInfo info = app.getPackageManager().resolveActivity(next[0], 0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, next[0]).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Clicks the view and opens the activity the click starts. */
	static Activity open(Activity activity, int viewId) throws Exception {
		activity.findViewById(viewId).performClick();
		return next();
	}

	static Activity open(View view) throws Exception {
		view.performClick();
		return next();
	}

	/** The intent with this action (or the first, for null) that the activity started for a result. */
	static Intent startedForResult(Activity activity, String action) {
		shadowOf(Looper.getMainLooper()).idle();
		for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
			if (action == null || action.equals(started.intent.getAction())) {
				return started.intent;
			}
		}
		return null;
	}

	/** Clicks the action bar item with this text. */
	static void clickItem(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the login dialog on screen and returns it. */
	static AlertDialog loginDialog(String account, String password) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.text1)).setText(account);
		((EditText) dialog.findViewById(android.R.id.text2)).setText(password);
		return dialog;
	}

	static void login(String account, String password) {
		loginDialog(account, password).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void type(Activity activity, int editorId, String text) {
		((GJSubtitleEditor) activity.findViewById(editorId)).getEditText().setText(text);
	}

	/** The cell of the exchange screen's grid: 0 可兑换, 1 已兑换. */
	static View tile(Activity activity, int index) {
		return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.user_exchange_info)).getChildAt(0)).getChildAt(index * 2);
	}

	static ListView list(Activity activity) {
		View list = activity.findViewById(R.id.listview);
		return ((PullToRefreshListView) (list != null ? list : activity.findViewById(R.id.simple_list))).getRefreshableView();
	}

	/** Waits until the list shows rows, then returns how many. */
	static int rows(Activity activity) throws Exception {
		ListView list = list(activity);
		waitUntil(() -> count(list) > 0);
		return count(list);
	}

	static int count(ListView list) {
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** What the screen shows, laid out at 480x800; drawn into the folder -Daccount.png names. */
	static String shows(Activity activity) throws Exception {
		idle();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		if (System.getProperty("account.png") != null) {
			Start.writePng(activity, new File(System.getProperty("account.png"), activity.getClass().getSimpleName() + ".png"));
		}
		return Start.describe(activity);
	}
}
