/*
 * Robolectric tests run against the replacement LbsServer, with server data reset before each one.
 * Each test drives a screen the way a user would, then checks the toasts and dialogs the app
 * shows, the activity it starts next and the rows that reach the server's lists.
 */
package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.MainActivity;
import cn.dordator.lbs.ui.RegisterActivity;
import cn.dordator.lbs.ui.exchange.GiftActivity;
import cn.dordator.lbs.ui.exchange.GiftExchangeActivity;
import cn.dordator.lbs.ui.user.PhoneBindActivity;
import cn.dordator.lbs.ui.user.ProfileActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.LbsServer;

/**
 * The rules the account jobs rest on: the login gate and its retry, the checks of the register,
 * exchange and profile forms, and the phone number pattern.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends WithServer {

	@Before
	public void freshServerData() throws Exception {
		// Runs before every test, so seeded users, gifts and codes are back to their start and no
		// login carries over.
		AccountFlow.fresh();
	}

	@Test
	public void aRefusedLoginAsksAgainWithTheAccountAndKeepsTheWaitingAction() throws Exception {
		MainActivity main = AccountFlow.myTab();
		// Tapping the card while logged out brings up the login dialog instead of the card screen.
		main.findViewById(R.id.card_container).performClick();
		// Kept to prove the retry dialog is a new one; login below refills the same fields and
		// presses OK.
		AlertDialog first = AccountFlow.loginDialog("xiaoming", "654321");
		AccountFlow.login("xiaoming", "654321");
		// Skips the progress dialog shown during the request and waits for a fresh login dialog.
		assertTrue(AccountFlow.waitUntil(() -> ShadowDialog.getLatestDialog() != first
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(AppContext.isLoggedIn());
		// Nothing was started for the card while the login failed.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("xiaoming", ((EditText) again.findViewById(android.R.id.text1)).getText().toString());

		// The right password on the retry dialog finishes the waiting action and opens the card
		// screen.
		AccountFlow.login("xiaoming", "123456");
		assertEquals("cn.dordator.lbs.ui.user.UserCardActivity", AccountFlow.next().getClass().getName());
		// next waits its full timeout and returns null, showing the card screen was started only
		// once.
		assertNull(AccountFlow.next());
	}

	@Test
	public void registerRefusesEmptyOrUnequalFieldsAndATakenName() throws Exception {
		// Opened through a register URI with an empty query.
		Activity register = Robolectric.buildActivity(RegisterActivity.class,
				new Intent(Intent.ACTION_VIEW, Q.buildUri("register", ""))).setup().get();
		// With every field empty, the username check answers first.
		register.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		AccountFlow.type(register, R.id.txt_username, "lili");
		AccountFlow.type(register, R.id.txt_password, "abc123");
		AccountFlow.type(register, R.id.txt_confirm, "abc124");
		register.findViewById(R.id.btn_submit).performClick();
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		// The toasts show the check order: empty username, unequal passwords, then empty email.
		AccountFlow.type(register, R.id.txt_confirm, "abc123");
		register.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast());
		AccountFlow.type(register, R.id.txt_email, "lili2@example.com");
		register.findViewById(R.id.btn_submit).performClick();
		// The name is already on the server, so this refusal comes from the reply and the test
		// must wait for it.
		assertTrue(AccountFlow.waitUntil(() -> "用户名已被注册".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(register.isFinishing());
		// Still the seeded two users: the refused register added nothing.
		assertEquals(2, LbsServer.list("users").size());
	}

	@Test
	public void giftChecksCoinsDatesUpToTheLastDayAndStockInOrder() throws Exception {
		AccountFlow.loggedIn("xiaoming", "123456");
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Gift 1 ends today; with the past date set later, this shows the last day itself still
		// allows exchange.
		LbsServer.find("gifts", "id", 1).put("ended_at", today);
		// 99 coins are too few for gift 1 while 120 suffice in the later calls.
		assertEquals("对不起，您的万家币余额不足！", exchange(1, 99));
		assertEquals("兑换尚未开始！", exchange(3, 120));
		assertEquals("此物品已无库存！", exchange(2, 120));
		LbsServer.find("gifts", "id", 1).put("ended_at", "2013-12-31");
		assertEquals("兑换已经结束！", exchange(1, 120));
		LbsServer.find("gifts", "id", 1).put("ended_at", today);
		// Null means no toast appeared: the exchange went on to its form.
		assertEquals(null, exchange(1, 120));
		Activity form = AccountFlow.next();
		assertTrue(form instanceof GiftExchangeActivity);
		// Clearing the name brings the form's own first refusal.
		AccountFlow.type(form, R.id.user_name, "");
		form.findViewById(R.id.exchange).performClick();
		assertEquals("请填写您的姓名", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the gift as a link with its id would (no Gift extra) and presses exchange with the
	 * given coins; returns the refusal shown, or null.
	 */
	private static String exchange(int giftId, int fortune) throws Exception {
		// Only the local user object gets the coins; the server's record is left as seeded.
		AppContext.getCurrentUser().fortune = fortune;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("lsapp://cn.dordator.lbs/gift?id=" + giftId));
		Activity gift = Robolectric.buildActivity(GiftActivity.class, intent.setClass(RuntimeEnvironment.getApplication(),
				GiftActivity.class)).setup().get();
		// Waits until the gift loaded from the server shows its name, so the click sees its dates,
		// price and stock.
		AccountFlow.waitUntil(() -> ((TextView) gift.findViewById(R.id.name)).length() > 0);
		// Clears earlier toasts, so a null result means this click showed none.
		ShadowToast.reset();
		gift.findViewById(R.id.exchange).performClick();
		// Read right after the click without waiting, so each refusal here is decided on the
		// device from the loaded gift.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void profileAsTheWebPageAsksItSavesQuietlyAndWaitsForTheListedFields() throws Exception {
		AccountFlow.loggedIn("xiaoming", "123456");
		// Fields in the form the web page names them; with the address among them, an empty
		// address is refused.
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("app.data.user_mobile");
		fields.add("app.data.user_address");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
		intent.putStringArrayListExtra("fields", fields);
		// The flag is passed as the string "true".
		intent.putExtra("quietly", "true");
		Activity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		AccountFlow.type(profile, R.id.address, "");
		ShadowToast.reset();
		profile.findViewById(R.id.submit).performClick();
		assertTrue(AccountFlow.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("请填写联系地址", ShadowToast.getTextOfLatestToast());
		// A refusal keeps the screen open for correction.
		assertFalse(profile.isFinishing());
		AccountFlow.type(profile, R.id.address, "合肥市庐阳区");
		profile.findViewById(R.id.submit).performClick();
		assertTrue(AccountFlow.waitUntil(() -> profile.isFinishing()));
		// Saved and closed without the success toast, because of the quiet flag.
		assertFalse(ShadowToast.showedToast("资料修改成功"));
	}

	@Test
	public void phoneNumbersMustBeOneAndTenDigits() throws Exception {
		AccountFlow.loggedIn("lili", "abc123");
		Activity bind = Robolectric.buildActivity(PhoneBindActivity.class).setup().get();
		// Ten digits, twelve digits, a leading 2 and a letter: each is refused before any request.
		for (String wrong : new String[] { "1391234567", "139123456789", "23912345678", "1391234567a" }) {
			AccountFlow.type(bind, R.id.phone, wrong);
			bind.findViewById(R.id.get_checkcode).performClick();
			// The wrong input is the assertion message, naming which one failed.
			assertEquals(wrong, "请输出正确的手机号码", ShadowToast.getTextOfLatestToast());
		}
		// Surrounding spaces are trimmed before the check and the request, as the stored number
		// shows.
		AccountFlow.type(bind, R.id.phone, " 13912345678 ");
		bind.findViewById(R.id.get_checkcode).performClick();
		// Exactly one code request reached the server.
		assertTrue(AccountFlow.waitUntil(() -> LbsServer.list("mobile_codes").size() == 1));
		assertEquals("13912345678", LbsServer.list("mobile_codes").get(0).get("mobile_phone"));
	}
}
