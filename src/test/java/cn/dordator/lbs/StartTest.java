/*
 * Drives app start under Robolectric and checks what it should produce. Start.launch opens
 * MainActivity with or without a link, and the tests check the tab bar's checked state and the
 * frame title. AppStart inflates its cover view for a plain launcher intent but not when it gets a
 * link, either as a "uri" extra or as VIEW data. The first start of a version writes the version
 * to config and creates recent.db. The offline screen hands off to AppStartB on a tap. Work posted
 * to the main looper is only seen after an idle, so each step that queues work idles before
 * asserting.
 */
package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.dordator.lbs.ui.MainActivity;
import cn.dordator.lbs.widget.GJTabBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: AppStart past its splash to the main screen with five tabs, and the rules AppStart
 * rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithServer {

	@Test
	public void launcherOpensMainScreenWhoseTabsSwitchFrames() throws Exception {
		// With no link, the main screen is expected to open on its first tab, which is why child 0
		// must already be checked.
		Activity main = Start.launch(null);
		assertTrue(main instanceof MainActivity);
		GJTabBar tabs = ((MainActivity) main).getTabBar();
		assertEquals(6, tabs.getSegmentCount());
		assertEquals("商家", ((CheckBox) tabs.getChildAt(0)).getText().toString());
		assertTrue(((CheckBox) tabs.getChildAt(0)).isChecked());

		((MainActivity) main).selectTab(4);
		// The title is read only after idling, so whatever the tab switch queued on the main
		// looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("更多功能", title(main));
		((MainActivity) main).selectTab(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("我的信息", title(main));
		assertTrue(((CheckBox) tabs.getChildAt(6)).isChecked());
	}

	@Test
	public void linkToTheShopTabSelectsItWhileAnotherTabShows() throws Exception {
		// setup() runs create, start and resume with the coupon link as the starting intent, so
		// the first tab choice comes from the creating intent.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("lsapp://cn.dordator.lbs/main?tab=coupon"))).setup();
		assertTrue(((CheckBox) main.get().getTabBar().getChildAt(2)).isChecked());
		// newIntent gives the running activity a second link, as a link arriving while it shows
		// would; the idle lets the switch finish before child 0 is checked.
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lsapp://cn.dordator.lbs/main?tab=shop")));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) main.get().getTabBar().getChildAt(0)).isChecked());
	}

	private static String title(Activity activity) {
		// Throws NullPointerException if the activity has no action bar title view, and
		// ClassCastException if that view is not a TextView.
		return ((TextView) activity.findViewById(R.id.gd_action_bar_title)).getText().toString();
	}

	@Test
	public void linkStartSkipsTheCoverAndOpensTheLinkAfterMain() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppStart.class);
		// The link goes in as the "uri" extra, the same form Start.launch is then given as a
		// string.
		intent.putExtra("uri", Uri.parse("lsapp://cn.dordator.lbs/main?tab=coupon"));
		AppStart start = Robolectric.buildActivity(AppStart.class, intent).setup().get();
		// A start carrying a link skips straight on, so the cover view is never inflated.
		assertNull(start.findViewById(R.id.cover));

		Activity main = Start.launch("lsapp://cn.dordator.lbs/main?tab=coupon");
		assertTrue(((CheckBox) ((MainActivity) main).getTabBar().getChildAt(2)).isChecked());

		// Both intents name AppStart explicitly: the first carries a link as VIEW data and must
		// skip the cover, the second carries nothing and must show it.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("lsapp://cn.dordator.lbs/main"));
		view.setClass(RuntimeEnvironment.getApplication(), AppStart.class);
		assertNull(Robolectric.buildActivity(AppStart.class, view).setup().get().findViewById(R.id.cover));
		Intent launcher = new Intent(RuntimeEnvironment.getApplication(), AppStart.class);
		assertNotNull(Robolectric.buildActivity(AppStart.class, launcher).setup().get().findViewById(R.id.cover));
	}

	@Test
	public void linkWithOnlyAHostEndsTheStartPastMain() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppStart.class);
		intent.putExtra("uri", Uri.parse("lsapp://cn.dordator.lbs"));
		AppStart start = Robolectric.buildActivity(AppStart.class, intent).setup().get();
		// A link with a host but no path still ends AppStart, which must reach finishing rather
		// than stay open.
		assertTrue(AccountFlow.waitUntil(start::isFinishing));
	}

	@Test
	public void firstStartOfAVersionRunsTheUpdateOnce() throws Exception {
		String version = AppContext.instance.getPackageInfo2().versionName;
		// The null value shows the update has not run yet in this fresh application, so the launch
		// below is the first start of this version.
		assertNull(AppContext.getConfigValue("app.data.icon_version"));
		Start.launch(null);
		assertEquals(version, AppContext.getConfigValue("app.data.icon_version"));
		assertTrue(AppContext.instance.getDatabasePath("recent.db").exists());
	}

	@Test
	public void offlineScreenOpensTheStartOnATap() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// A null active network makes the device look offline to anything that asks the
		// ConnectivityManager.
		shadowOf(cm).setActiveNetworkInfo(null);
		NetActivity net = Robolectric.buildActivity(NetActivity.class).setup().get();
		long t = SystemClock.uptimeMillis();
		// The down and the up come 50 ms apart at the same point, which together form a tap.
		net.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		net.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(AppStartB.class.getName(), shadowOf(net).getNextStartedActivity().getComponent().getClassName());
	}
}
