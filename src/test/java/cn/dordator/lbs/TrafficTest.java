/*
 * Walks the coach, train and violation screens step by step, because Robolectric starts no
 * activity by itself. Each helper idles the main looper, takes the intent the current screen
 * started, resolves it through the package manager and builds that activity with setup(). A
 * picker's choice goes back to its caller through deliver(). Lists are read from adapter items
 * that are Maps, by column key. Waiting on asynchronous loads goes through await(), and the
 * @Before step stores the shared city config each test starts from.
 */
package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dordator.lbs.ui.base.FrameActivity;
import cn.dordator.lbs.widget.GJSubtitleButton;
import cn.dordator.lbs.widget.GJSubtitleEditor;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The coach, train and traffic-violation jobs, from the traffic screens the traffic tab opens, against
 * the replacement server; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficTest extends WithServer {

	/** The city the screens start from (another test class may have left another). */
	@Before
	public void inHefei() {
		// The city lives in app config, which persists across tests in the run, so it is reset
		// here; later expectations such as the title "合肥市-南京(6)" depend on it.
		AppContext.setConfigValue("app.data.city", "合肥市");
	}

	@Test
	public void coachTimetableBetweenTwoCitiesPageByPage() throws Exception {
		// Start.launch(null) followed by selectTab(2) and this button opens the coach home.
		FrameActivity home = (FrameActivity) fromTrafficTab(android.R.id.button3);
		click(home, R.id.btn_end);
		Activity picker = next(home);
		// Before anything is typed the picker shows a recent city; each text change below replaces
		// the list, so every check waits for the new single row.
		await(() -> texts(picker).equals(List.of("南京"))); // the recent end city
		type(picker, "W");
		await(() -> texts(picker).equals(List.of("芜湖")));
		type(picker, "NJ");
		await(() -> texts(picker).equals(List.of("南京")));
		pick(picker, 0);
		// The home screen only shows the choice once the picker's result is handed back to it.
		deliver(home, picker);
		assertEquals("南京", ((GJSubtitleButton) home.findViewById(R.id.btn_end)).getText());
		click(home, R.id.btn_submit);
		Activity list = next(home);
		// The first page holds 5 rows; the more button loads the next page, bringing the total to
		// 6, so index 5 is the first row of page 2.
		await(() -> rows(list, "_time").size() == 5);
		assertEquals("发车时间: 07:30", rows(list, "_time").get(0));
		View more = (View) cn.dordator.lbs.common.Q.getField(cn.dordator.lbs.ui.SimpleAPIPagerListActivity.class, list, "moreButton");
		more.findViewById(android.R.id.button1).performClick(); // the next page, asked by the city ids
		await(() -> rows(list, "_time").size() == 6);
		assertEquals("票价: 55元", rows(list, "_price").get(5));
		// The title counts every row loaded so far, 6 after the second page.
		assertTrue(Start.describe(list).contains("Title: 合肥市-南京(6)"));
	}

	@Test
	public void coachStationsOfACityAndAStationsPhones() throws Exception {
		// The link opens the coach home directly, and selectTab(1) moves to its station tab.
		FrameActivity home = (FrameActivity) Start.launch("lsapp://cn.dordator.lbs/traffic_bus_home");
		home.selectTab(1);
		click(home, R.id.btn_stop);
		Activity picker = next(home);
		type(picker, "HF");
		await(() -> texts(picker).equals(List.of("合肥")));
		pick(picker, 0);
		Activity stations = next(picker);
		await(() -> rows(stations, "name").size() == 2);
		// The first station's contact holds two numbers joined by ";".
		assertEquals("电话: 0551-64291234;0551-64291235", rows(stations, "_contact").get(0));
		pick(stations, 0);
		Activity station = next(stations);
		await(() -> Start.describe(station).contains("合肥市明光路168号"));
		String shown = Start.describe(station);
		assertTrue(shown, shown.contains("合肥市明光路168号") && shown.contains("1路、10路、119路"));
		// The phone button lists each number as its own row: "0551-64291234;0551-64291235" splits
		// into 2 items, and item 1 is the second number.
		click(station, R.id.btn_phone);
		AlertDialog dial = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, dial.getListView().getCount());
		assertEquals("0551-64291235", dial.getListView().getItemAtPosition(1));
	}

	@Test
	public void coachStationWhosePageFailsShowsItsNameOnly() throws Exception {
		// The server address is a system property that other tests read, so the old value is put
		// back in finally even when an assertion fails.
		String server = System.getProperty("lbs.server");
		System.setProperty("lbs.server", "http://127.0.0.1:9"); // no answer
		try {
			// Opened directly with only an id and a name extra, without coming from a list, so the
			// name is all the screen has if the page fails.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					android.net.Uri.parse("lsapp://cn.dordator.lbs/traffic_bus_station?pkStationId=1"))
					.putExtra("name", "合肥汽车客运总站");
			Activity station = Robolectric.buildActivity(cn.dordator.lbs.ui.traffic.BusStationActivity.class, intent)
					.setup().get();
			await(() -> Start.describe(station).contains("合肥汽车客运总站"));
			// With no page data the address row is hidden and only the name is shown.
			assertEquals(View.GONE, station.findViewById(R.id.address).getVisibility());
		} finally {
			System.setProperty("lbs.server", server);
		}
	}

	@Test
	public void trainsFromStationToStationWithATransfer() throws Exception {
		// The start field is filled before any pick; the expected value matches the city the
		// @Before step stored.
		FrameActivity home = (FrameActivity) Start.launch("lsapp://cn.dordator.lbs/traffic_railway_home");
		assertEquals("合肥", ((GJSubtitleButton) home.findViewById(R.id.btn_start)).getText());
		pickStation(home, R.id.btn_end, "SHHQ");
		click(home, R.id.btn_submit);
		Activity direct = next(home);
		await(() -> rows(direct, "_text1").equals(List.of("G7001 合肥南-上海虹桥 (高速)")));
		home.q_().getItem(0).c().performClick(); // 中转
		pickStation(home, R.id.btn_center, "NJ");
		click(home, R.id.btn_submit);
		Activity route = next(home);
		// In transfer mode the route list has 3 rows, and row 2 holds the first leg; 21:15 to
		// 02:10 the next day is 4 h 55 min, about 4.92 hours, shown as 4.9.
		await(() -> rows(route, "_text1").size() == 3);
		assertEquals("合肥-南京 (21:15-02:10 用时4.9小时)", rows(route, "_text2").get(2));
		// button2 switches the list to the second leg: 09:05 to 10:40 is 1 h 35 min, about 1.58
		// hours, shown as 1.6.
		route.findViewById(android.R.id.button2).performClick(); // the second leg
		await(() -> rows(route, "_text1").equals(List.of("G7001 合肥南-上海虹桥 (高速)")));
		assertEquals("南京南-上海虹桥 (09:05-10:40 用时1.6小时)", rows(route, "_text2").get(0));
	}

	@Test
	public void trainByNumberAndItsTimetable() throws Exception {
		FrameActivity home = (FrameActivity) Start.launch("lsapp://cn.dordator.lbs/traffic_railway_home");
		home.selectTab(1);
		click(home, R.id.btn_line);
		Activity picker = next(home);
		// The picker first shows the recently used train, before anything is typed.
		await(() -> texts(picker).equals(List.of("G7001"))); // the recent train
		type(picker, "G2");
		await(() -> texts(picker).equals(List.of("G262")));
		pick(picker, 0);
		Activity line = next(picker);
		await(() -> rows(line, "name").equals(List.of("合肥南", "南京南", "北京南")));
		// Row 1 is the middle stop, with both its arrival and departure times; row 2's
		// second-class price is read from the map key as the adapter stores it.
		assertEquals(" (14:05到站 14:08离站)", rows(line, "_time").get(1));
		assertEquals("546.5", rows(line, "secondClassSitPrice").get(2));
		assertTrue(Start.describe(line).contains("G262次"));
	}

	@Test
	public void stationSearchAndTheTrainsThroughIt() throws Exception {
		FrameActivity home = (FrameActivity) Start.launch("lsapp://cn.dordator.lbs/traffic_railway_home");
		home.selectTab(2);
		click(home, R.id.btn_stop);
		Activity picker = next(home);
		type(picker, "HFN");
		await(() -> texts(picker).equals(List.of("合肥南")));
		pick(picker, 0);
		Activity station = next(picker);
		await(() -> rows(station, "id").equals(List.of("G7001", "G262")));
		// The station list's link carries a date, and the line screen opened from it must carry
		// the same one.
		String date = station.getIntent().getData().getQueryParameter("date");
		pick(station, 1);
		Activity line = next(station);
		assertEquals(date, line.getIntent().getData().getQueryParameter("date"));
		await(() -> rows(line, "name").size() == 3);
	}

	@Test
	public void remainingTicketsFromTheRoutesActionBarItem() throws Exception {
		// from the form's default 合肥, whose trains leave from 合肥南
		FrameActivity home = (FrameActivity) Start.launch("lsapp://cn.dordator.lbs/traffic_railway_home");
		pickStation(home, R.id.btn_end, "SHHQ");
		click(home, R.id.btn_submit);
		greendroid.a.b_2 route = (greendroid.a.b_2) next(home);
		await(() -> rows(route, "_text1").size() == 1);
		// In this dialog the positive button cancels and the negative button queries; after a
		// cancel there must be no toast and nothing started.
		route.q_().getItem(0).c().performClick(); // 余票
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 取消: no check, nothing opened
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(route).peekNextStartedActivity());
		route.q_().getItem(0).c().performClick();
		dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Today plus 21 days is taken as the last date the app accepts; the rejection test below
		// uses today plus 30.
		Calendar last = Calendar.getInstance(); // the last day the app accepts
		last.add(Calendar.DAY_OF_MONTH, 21);
		dialog.getDatePicker().updateDate(last.get(Calendar.YEAR), last.get(Calendar.MONTH), last.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 查询
		Activity tickets = next(route);
		await(() -> rows(tickets, "车次").equals(List.of("G7001")));
		assertEquals("120", rows(tickets, "二等").get(0));
		// 08:00 to 10:40 is 2 h 40 min, shown here in hours and minutes as 02:40.
		assertEquals("合肥南-上海虹桥 (08:00-10:40 用时02:40小时)", rows(tickets, "_text2").get(0));
	}

	@Test
	public void violationsOfAPlate() throws Exception {
		// This button on the traffic tab opens the violation form.
		Activity form = fromTrafficTab(R.id.button4);
		click(form, R.id.btn_city1);
		Activity provinces = next(form);
		// Typing "ah" filters the province list down to a single row.
		type(provinces, "ah");
		await(() -> rows(provinces, "name").equals(List.of("皖: 安徽")));
		pick(provinces, 0);
		deliver(form, provinces);
		assertEquals("皖: 安徽", ((GJSubtitleButton) form.findViewById(R.id.btn_city1)).getText());
		((GJSubtitleEditor) form.findViewById(R.id.txt_code1)).setText("皖A12345");
		((GJSubtitleEditor) form.findViewById(R.id.txt_code2)).setText("123456");
		Activity result = submit(form, true);
		await(() -> Start.describe(result).contains("闯红灯"));
		String shown = Start.describe(result);
		assertTrue(shown, shown.contains("皖A12345") && shown.contains("罚款200元，记6分"));
	}

	// ---- rules ----

	@Test
	public void aRejectedDateKeepsTheLastOneForTheNextPick() throws Exception {
		FrameActivity home = (FrameActivity) Start.launch("lsapp://cn.dordator.lbs/traffic_railway_home");
		GJSubtitleButton date = (GJSubtitleButton) home.findViewById(R.id.btn_date);
		// Holds the date shown before the rejected pick; after the rejection the text must be
		// unchanged and the next click must open a new dialog.
		String tomorrow = date.getText();
		click(home, R.id.btn_date);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar late = Calendar.getInstance();
		late.add(Calendar.DAY_OF_MONTH, 30);
		dialog.getDatePicker().updateDate(late.get(Calendar.YEAR), late.get(Calendar.MONTH), late.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 确定
		shadowOf(Looper.getMainLooper()).idle();
		// A date 30 days out is refused with a toast instead of being taken.
		assertEquals("请选择20日内的有效日期", ShadowToast.getTextOfLatestToast());
		click(home, R.id.btn_date); // used to fail on the null date
		assertTrue(ShadowDialog.getLatestDialog() != dialog);
		assertEquals(tomorrow, date.getText());
	}

	@Test
	public void violationLookUpRefusesAShortPlateAndAWrongCaptcha() throws Exception {
		Activity form = Start.launch("lsapp://cn.dordator.lbs/traffic_weizhang");
		((GJSubtitleEditor) form.findViewById(R.id.txt_code1)).setText("皖"); // only the province
		((GJSubtitleEditor) form.findViewById(R.id.txt_code2)).setText("123456");
		click(form, R.id.btn_submit);
		// A plate holding only the province is refused before any captcha dialog opens, so no
		// dialog exists afterwards.
		assertEquals("请输入正确的车牌号", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		((GJSubtitleEditor) form.findViewById(R.id.txt_code1)).setText("皖A12345");
		// With a wrong captcha the result screen still opens, then shows the error toast and
		// finishes itself.
		Activity result = submit(form, false);
		await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(result.isFinishing());
	}

	/** Starts the app, opens its traffic tab and follows the button there. */
	static Activity fromTrafficTab(int button) throws Exception {
		FrameActivity main = (FrameActivity) Start.launch(null);
		// Tab 2 of the main screen is the traffic tab.
		main.selectTab(2);
		click(main, button);
		return next(main);
	}

	/** Submits the form, answers the captcha (rightly or not) and follows to the result. */
	static Activity submit(Activity form, boolean rightCaptcha) throws Exception {
		click(form, R.id.btn_submit);
		// Clicking submit opens the captcha dialog right away, but the cookie arrives later, so
		// the code waits for it.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		await(() -> cn.dordator.lbs.common.Q.getField(form.getClass(), form, "cookie") != null);
		String cookie = (String) cn.dordator.lbs.common.Q.getField(form.getClass(), form, "cookie");
		// The regex keeps the session id from the cookie, e.g. "a=1; SessionId=abc; b=2" gives
		// "abc", which keys the server's captcha table.
		String code = server.TrafficApi.CAPTCHAS.get(cookie.replaceAll(".*SessionId=([^;]+).*", "$1"));
		((TextView) dialog.findViewById(R.id.text3)).setText(rightCaptcha ? code : "x" + code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return next(form);
	}

	static void pickStation(Activity home, int button, String typed) throws Exception {
		click(home, button);
		Activity picker = next(home);
		type(picker, typed);
		// Any match is enough; the station is then taken from the first row, so the typed text
		// must bring the wanted station first.
		await(() -> texts(picker).size() > 0);
		pick(picker, 0);
		deliver(home, picker);
	}

	/** Follows the activity the given one started last. */
	static Activity next(Activity from) throws Exception {
		// Idling first lets queued startActivity calls run; getNextStartedActivity then removes
		// the intent, so each call follows a different start.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		// Resolving through the package manager maps implicit lsapp links to the activity that
		// declares them; if no activity matches, resolveActivity returns null and this line
		// throws.
		Class<?> cls = Class.forName(from.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
	}

	/** Hands the picker's result to the activity that started it for one. */
	static void deliver(Activity to, Activity picker) {
		// The picker's own intent stands as the request that started it, and its result code and
		// data go to the caller as onActivityResult would.
		shadowOf(to).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Clicks often post their work, so every click is followed by an idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity activity, String text) {
		((EditText) activity.findViewById(android.R.id.text1)).setText(text);
	}

	static void pick(Activity activity, int position) {
		ListView list = listView(activity);
		int header = list.getHeaderViewsCount();
		// The position counts data rows only; the header count is added to get the ListView
		// position, e.g. one header and position 0 become 1.
		list.performItemClick(null, position + header, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView listView(Activity activity) {
		View view = activity.findViewById(R.id.simple_list);
		// A pull-to-refresh wrapper holds the real ListView inside it, and that inner list is
		// returned.
		return view instanceof PullToRefreshListView ? ((PullToRefreshListView) view).getRefreshableView() : (ListView) view;
	}

	/** The value under key of each row of the screen's list, as text. */
	static List<String> rows(Activity activity, String key) {
		ListView list = listView(activity);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Items that are not Maps are skipped, so only map rows count; a row without the key
			// gives the text "null".
			if (list.getItemAtPosition(i) instanceof Map) {
				values.add(String.valueOf(((Map<?, ?>) list.getItemAtPosition(i)).get(key)));
			}
		}
		return values;
	}

	static List<String> texts(Activity activity) {
		// Picker rows keep their label under "text1".
		return rows(activity, "text1");
	}

	static void await(Callable<Boolean> done) throws Exception {
		// Waiting is shared with ShopsTest, so every test class polls the same way.
		ShopsTest.await(done);
	}
}
