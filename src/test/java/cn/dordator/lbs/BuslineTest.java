package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.MapRoutingActivity;
import cn.dordator.lbs.ui.base.FrameActivity;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.ui.main.TrafficHomepageFrame;
import cn.dordator.lbs.ui.traffic.BuslineHomeActivity;
import cn.dordator.lbs.ui.traffic.busline.LineSearchFrame;
import cn.dordator.lbs.ui.traffic.busline.RouteSearchFrame;
import cn.dordator.lbs.ui.traffic.busline.StopSearchFrame;
import cn.dordator.lbs.widget.GJSubtitleButton;
import com.baidu.bus.offline.entity.RLine;

import greendroid.widget.ActionBarItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The offline city bus jobs as the app opens them: the traffic tab's 公交 button, then the route,
 * stop and line tabs, on the shipped data of 合肥市 that AppStart copies to files/offline/.
 */
@RunWith(RobolectricTestRunner.class)
public class BuslineTest extends WithServer {

	@Test
	public void transferRouteBetweenTwoStops() throws Exception {
		BuslineHomeActivity home = home();
		RouteSearchFrame route = find(home, RouteSearchFrame.class);
		pick(home, route, R.id.btn_start, "hfhcz", "合肥火车站");
		pick(home, route, R.id.btn_end, "nq", "南七");
		assertEquals("合肥火车站", ((GJSubtitleButton) route.findViewById(R.id.btn_start)).getText());
		route.findViewById(R.id.btn_submit).performClick();
		Activity plans = next();
		await(() -> rows(plans, "text1").size() > 0);
		assertEquals("[01. 1路→2路]", rows(plans, "text1").toString());
		assertTrue(texts(plans).contains("(共1种方案)"));
		click(plans, 0);
		assertEquals("[在合肥火车站乘坐1路(开往大蜀山方向)，经过4站，到达三孝口, 在三孝口乘坐2路(开往天鹅湖方向)，经过2站，到达南七]",
				rows(next(), "text3").toString());
	}

	@Test
	public void onlineTransferBetweenStopsOfTheMapAndAStepOnTheMap() throws Exception {
		BuslineHomeActivity home = home();
		RouteSearchFrame route = find(home, RouteSearchFrame.class);
		pick(home, route, R.id.btn_start, "dxm", "大西门");
		pick(home, route, R.id.btn_end, "dss", "大蜀山");
		route.findViewById(R.id.btn_submit).performClick();
		Activity plans = next();
		await(() -> rows(plans, "text2").toString().equals("[8.1公里, 约26分钟, 8.1公里, 约26分钟]"));
		assertEquals("[01. 1路, 02. 10路]", rows(plans, "text1").toString());
		click(plans, 0);
		Activity steps = next();
		assertEquals("[乘坐1路，经过稻香村、西园新村，到达大蜀山]", rows(steps, "text3").toString());
		click(steps, 0);
		MapRoutingActivity map = (MapRoutingActivity) next();
		await(() -> texts(map).contains("乘车路线"));
		assertEquals(31865500, map.getIntent().getIntExtra("start_lat", 0), 1);
		assertEquals(117264000, map.getIntent().getIntExtra("start_lng", 0), 1);
		assertEquals(31852000, map.getIntent().getIntExtra("end_lat", 0), 1);
		assertEquals(117180000, map.getIntent().getIntExtra("end_lng", 0), 1);
		// 三孝口 → 杏花公园: the map data's 2路 joins them
		pick(home, route, R.id.btn_start, "sxk", "三孝口");
		pick(home, route, R.id.btn_end, "xhgy", "杏花公园");
		route.findViewById(R.id.btn_submit).performClick();
		Activity other = next();
		await(() -> rows(other, "text1").toString().equals("[01. 2路]"));
		click(other, 0);
		assertEquals("[乘坐2路，到达杏花公园]", rows(next(), "text3").toString());
	}

	@Test
	public void stopsByAbbreviationNearbyAndIntoTheRouteTab() throws Exception {
		BuslineHomeActivity home = home();
		home.selectTab(1);
		StopSearchFrame stops = find(home, StopSearchFrame.class);
		// a fix as LocationStorage reports it (E6), by the default location of the Baidu stand-in
		Bundle fix = new Bundle();
		fix.putInt("lat", 31820600);
		fix.putInt("lng", 117227200);
		Q.sendBroadcast(home, "location_success", "opt=geo_info", fix);
		await(() -> texts(stops).contains("天鹅湖"));
		assertTrue(texts(stops).toString(), texts(stops).contains("距离: 182米"));
		stops.findViewById(R.id.btn_stop).performClick();
		Activity filter = next();
		type(filter, "SXK", "name", "[三孝口]");
		click(filter, 0);
		Activity stop = next();
		await(() -> rows(stop, "text1").toString().equals("[01. 1路, 02. 2路]"));
		assertTrue(texts(stop).contains("共2条线路经过"));
		// 换乘 → 从这儿出发: the route tab of the home screen gets the stop as its start
		assertEquals("换乘", item(stop).b());
		item(stop).c().performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(stop.isFinishing() && filter.isFinishing());
		RouteSearchFrame route = find(home, RouteSearchFrame.class);
		assertEquals("三孝口", ((GJSubtitleButton) route.findViewById(R.id.btn_start)).getText());
		assertEquals(View.VISIBLE, route.getVisibility());
		// the pick is the newest recent one when the search is empty
		stops.findViewById(R.id.btn_stop).performClick();
		assertEquals("三孝口", rows(next(), "name").get(0));
	}

	@Test
	public void lineByNumberWithItsStationsAndTheReverseDirection() throws Exception {
		BuslineHomeActivity home = home();
		home.selectTab(2);
		find(home, LineSearchFrame.class).findViewById(R.id.btn_line).performClick();
		Activity filter = next();
		type(filter, "1", "shortName", "[1路, 10路]");
		click(filter, 0);
		Activity line = next();
		await(() -> rows(line, "text1").size() == 9);
		assertTrue(texts(line).toString(), texts(line).contains("1路 ( 首班06:00 末班22:00)"));
		assertTrue(texts(line).contains("合肥火车站 - 大蜀山"));
		assertEquals("01. 合肥火车站", rows(line, "text1").get(0));
		assertEquals("返程", item(line).b());
		item(line).c().performClick();
		await(() -> rows(line, "text1").toString().startsWith("[01. 大蜀山,"));
		assertTrue(texts(line).contains("大蜀山 - 合肥火车站"));
		assertEquals("去程", item(line).b());
	}

	@Test
	public void lineWhoseEndsAreWrittenWithoutADashOpens() throws Exception {
		BuslineHomeActivity home = home();
		// a line as a stop's list hands it on, its description without a dash
		Bundle data = new Bundle();
		data.putSerializable("data", new RLine(101, "06:00", "22:00", 100, "1路", "1路", "合肥火车站→大蜀山", 0, 0));
		Q.openPage(home, "traffic_busline_line", "", data);
		Activity line = next();
		await(() -> rows(line, "text1").size() == 9);
	}

	/** The bus screens as the traffic tab's 公交 button opens them. */
	static BuslineHomeActivity home() throws Exception {
		// the city of the shipped data (another test may have left another one in the settings)
		AppContext.setConfigValue("app.data.city", "合肥市");
		FrameActivity main = (FrameActivity) Start.launch(null);
		main.selectTab(2);
		idle();
		find(main, TrafficHomepageFrame.class).findViewById(android.R.id.button1).performClick();
		return (BuslineHomeActivity) next();
	}

	/** A stop button of the route tab: the stop picker, the abbreviation typed, its first stop. */
	static void pick(Activity home, RouteSearchFrame route, int button, String abbreviation, String stop)
			throws Exception {
		route.findViewById(button).performClick();
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		Activity filter = next();
		type(filter, abbreviation, "name", "[" + stop + "]");
		click(filter, 0);
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
	}

	/** Starts the activity the app started last, as Android would. */
	static Activity next() throws Exception {
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
				intent).setup().get();
		idle();
		return activity;
	}

	/** Types into a picker's search box and waits for the rows found (their values of key). */
	static void type(Activity filter, String text, String key, String rows) throws Exception {
		idle();
		((EditText) filter.findViewById(android.R.id.text1)).setText(text);
		await(() -> rows(filter, key).toString().equals(rows));
	}

	/** The first item of the screen's action bar. */
	static ActionBarItem item(Activity activity) {
		return ((BaseActivity) activity).q_().getItem(0);
	}

	static void click(Activity activity, int row) throws Exception {
		ListView list = activity.findViewById(R.id.simple_list);
		list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
		idle();
	}

	/** The value of key in each row of the screen's list (a getter of an entity row); null: the rows. */
	static List<String> rows(Activity activity, String key) throws Exception {
		ListView list = activity.findViewById(R.id.simple_list);
		List<String> rows = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			Object row = list.getItemAtPosition(i);
			rows.add(key == null ? String.valueOf(row) : String.valueOf(row instanceof Map ? ((Map<?, ?>) row).get(key)
					: row.getClass().getMethod("get" + Character.toUpperCase(key.charAt(0)) + key.substring(1)).invoke(row)));
		}
		return rows;
	}

	/** The visible texts under view (of the screen, for an activity). */
	static List<String> texts(Object view) {
		List<String> texts = new ArrayList<String>();
		Start.collectTexts(view instanceof Activity ? ((Activity) view).getWindow().getDecorView() : (View) view, texts);
		return texts;
	}

	static <T> T find(Object in, Class<T> cls) {
		View view = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void idle() throws Exception {
		for (int i = 0; i < 5; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(150, TimeUnit.MILLISECONDS);
		}
	}

	/** Runs the main looper until the condition holds (the engine answers on a worker thread). */
	static void await(Callable<Boolean> done) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			idle();
		}
	}
}
