package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.MainActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start against the replacement server: the main screen shows what the server computed from
 * stubs/server/data.json, and the app's login dialog logs in with a user of that data.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerStartTest extends WithServer {

	@Test
	public void mainShowsTheCitysAdsAndRecommendedCouponsFromTheServer() throws Exception {
		final MainActivity main = (MainActivity) Start.launch(null);
		// 合肥市 has three ads; the frame loads them two seconds after it is shown, images included.
		final ViewGroup pages = (ViewGroup) main.findViewById(R.id.paged_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < pages.getChildCount(); i++) {
					if (!(((ImageView) pages.getChildAt(i)).getDrawable() instanceof TransitionDrawable)) {
						return false;
					}
				}
				return pages.getChildCount() == 3;
			}
		});
		for (int i = 0; i < 3; i++) {
			// the loading picture fades into the server's 64x40 picture (not the 64x24 fallback)
			TransitionDrawable shown = (TransitionDrawable) ((ImageView) pages.getChildAt(i)).getDrawable();
			assertEquals(40, shown.getDrawable(1).getIntrinsicHeight());
		}
		// sorted by "sort": the first page is ad 2, which opens shop 1
		pages.getChildAt(0).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("lsapp://cn.dordator.lbs/shop?id=1", opened.getDataString());
		assertEquals("老乡鸡新店开业", opened.getStringExtra("title"));

		main.selectTab(1);
		final View row1 = main.findViewById(R.id.row1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row1.getVisibility() == View.VISIBLE;
			}
		});
		// valid coupons per recommended type in 合肥市
		String shows = Start.describe(main);
		assertTrue(shows, shows.contains("餐饮美食, 4张优惠券可用, 休闲娱乐, 2张优惠券可用"));
		// the most downloaded first; a brand coupon carries its brand
		assertEquals("休闲娱乐:6", row1.findViewById(android.R.id.button1).getTag());
		assertEquals("麦当劳:3", row1.findViewById(android.R.id.button2).getTag());
		// five recommended coupons fill two rows: the third row's lone coupon is not shown
		assertEquals(View.GONE, main.findViewById(R.id.row3).getVisibility());
	}

	@Test
	public void loginDialogLogsInAUserOfTheDataAndShowsTheServersMessageOnAWrongPassword() throws Exception {
		Activity main = Start.launch(null);
		UIHelper.showLoginDialog(main, "xiaoming");
		submit("654321");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(AppContext.isLoggedIn());

		// the dialog opens again with the account filled in
		submit("123456");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppContext.isLoggedIn();
			}
		});
		assertEquals(1, AppContext.getCurrentUser().uid);
		assertEquals("xiaoming", AppContext.getCurrentUser().username);
		assertEquals(120, AppContext.getCurrentUser().fortune);
	}

	private static void submit(String password) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("xiaoming", ((EditText) dialog.findViewById(android.R.id.text1)).getText().toString());
		((EditText) dialog.findViewById(android.R.id.text2)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Runs the main looper (its clock too) until the condition holds, for at most ten seconds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}
}
