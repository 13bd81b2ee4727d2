/*
 * Drives the account screens of the main activity's tab 3 under Robolectric with native graphics,
 * then checks both what the screens show and what the server's users and AppContext's config hold
 * afterwards. Each test starts from AccountFlow.fresh() and walks one flow: the login gate and
 * logout, sign-up from the login dialog or from the register link, profile and avatar editing,
 * phone binding, and the message inbox. Results that arrive later are polled with
 * AccountFlow.waitUntil, and the tests assert its boolean answer where a late result is the point
 * of the check.
 */
package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dordator.lbs.ui.MainActivity;
import cn.dordator.lbs.ui.RegisterActivity;
import cn.dordator.lbs.ui.user.MessageActivity;
import cn.dordator.lbs.widget.GJSubtitleEditor;

import cn.dordator.lbs.db.MessageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.LbsServer;

/**
 * The account jobs from the "我的" tab, against the replacement server's users.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends WithServer {

	/**
	 * Runs before each test, so the asserts below can count on fixed seed data, such as a new
	 * sign-up getting uid 3 and the profile account being uid 2.
	 */
	@Before
	public void freshServerData() throws Exception {
		AccountFlow.fresh();
	}

	@Test
	public void loginGateRunsTheWaitingActionRemembersTheUserAndLogoutForgetsIt() throws Exception {
		MainActivity main = AccountFlow.myTab();
		// back from another tab, the tab still hears the login
		main.selectTab(0);
		main.selectTab(3);
		// Clicking the inbox while logged out asks for a login first; the inbox that opens once
		// the login succeeds shows the click's action was held until then.
		main.findViewById(R.id.message_container).performClick();
		AccountFlow.login("xiaoming", "123456");
		Activity inbox = AccountFlow.next();
		assertTrue(inbox instanceof MessageActivity);
		assertTrue(AppContext.isLoggedIn());
		// This login turns remember-me on, so both the flag and the typed password land under
		// app.data config keys.
		assertEquals("true", AppContext.getConfigValue("app.data.user_is_remember"));
		assertEquals("123456", AppContext.getConfigValue("app.data.user_password"));
		// The tab's texts must carry the user name and the points line, so the tab refreshed on
		// the login even though it was left and re-selected before.
		String my = AccountFlow.shows(main);
		assertTrue(my, my.contains("xiaoming") && my.contains("我有120"));

		// button5 logs out; the anonymous container becoming visible marks the tab's refresh, and
		// only after it are the login state and the emptied cookie checked.
		main.findViewById(R.id.button5).performClick();
		AccountFlow.waitUntil(() -> main.findViewById(R.id.anonymous_container).getVisibility() == View.VISIBLE);
		assertFalse(AppContext.isLoggedIn());
		assertEquals("", ApiClient.getCookie());
	}

	@Test
	public void signUpFromTheLoginDialogRegistersAndLogsIn() throws Exception {
		MainActivity main = AccountFlow.myTab();
		main.findViewById(R.id.login).performClick();
		// An email is typed as the account here, to check that the register screen gets both the
		// email and a name made from it.
		AlertDialog login = AccountFlow.loginDialog("xiaohong@example.com", "hong123");
		login.findViewById(R.id.btn_signup).performClick();
		assertFalse(login.isShowing());
		Activity register = AccountFlow.next();
		assertTrue(register instanceof RegisterActivity);
		AccountFlow.waitUntil(() -> "xiaohong".equals(text(register, R.id.txt_username)));
		assertEquals("xiaohong@example.com", text(register, R.id.txt_email));
		AccountFlow.type(register, R.id.txt_password, "hong123");
		AccountFlow.type(register, R.id.txt_confirm, "hong123");
		register.findViewById(R.id.btn_submit).performClick();
		assertTrue(AccountFlow.waitUntil(() -> register.isFinishing()));
		assertEquals("xiaohong", AppContext.getCurrentUser().username);
		// uid 3 is the next free id after the seeded users.
		assertEquals(3, AppContext.getCurrentUser().uid);
		assertTrue(AccountFlow.shows(main).contains("xiaohong"));
	}

	@Test
	public void signUpPassesAnAccountAndPasswordWithAnAmpersandWhole() throws Exception {
		MainActivity main = AccountFlow.myTab();
		main.findViewById(R.id.login).performClick();
		// Both values hold & and =, which would split a query string if they were passed
		// unencoded.
		AccountFlow.loginDialog("tom&jerry", "a&b=c").findViewById(R.id.btn_signup).performClick();
		Activity register = AccountFlow.next();
		assertTrue(AccountFlow.waitUntil(() -> "tom&jerry".equals(text(register, R.id.txt_username))));
		// The password travels in the register intent's data URI as the "password" query parameter
		// and must decode to "a&b=c" whole, not cut at the &.
		assertEquals("a&b=c", register.getIntent().getData().getQueryParameter("password"));
	}

	@Test
	public void signUpSendsAPasswordWithAnAmpersandAndTrailingSpaceWhole() throws Exception {
		// Opens the register screen straight from its lsapp URI, with no login dialog to prefill
		// it.
		Activity register = Start.launch("lsapp://cn.dordator.lbs/register");
		assertTrue(register instanceof RegisterActivity);
		AccountFlow.type(register, R.id.txt_username, "xiaohong");
		AccountFlow.type(register, R.id.txt_password, "hong&123 ");
		AccountFlow.type(register, R.id.txt_confirm, "hong&123 ");
		AccountFlow.type(register, R.id.txt_email, "xiaohong@example.com");
		register.findViewById(R.id.btn_submit).performClick();
		assertTrue(AccountFlow.waitUntil(() -> register.isFinishing()));
		Map<String, Object> user = LbsServer.find("users", "username", "xiaohong");
		// The server keeps the ampersand but not the trailing space: "hong&123 " typed, "hong&123"
		// saved.
		assertEquals(Arrays.asList("hong&123", "xiaohong@example.com"), Arrays.asList(user.get("password"), user.get("email")));
		assertEquals("xiaohong", AppContext.getCurrentUser().username);
	}

	@Test
	public void profileEditSavesNameAndAddressAndTheAvatarUploads() throws Exception {
		MainActivity main = AccountFlow.loggedIn("lili", "abc123");
		Activity profile = AccountFlow.open(main, R.id.profile);
		AccountFlow.type(profile, R.id.name, "王晓明");
		AccountFlow.type(profile, R.id.address, "合肥市包河区徽州大道1号");
		profile.findViewById(R.id.submit).performClick();
		assertTrue(AccountFlow.waitUntil(() -> profile.isFinishing()));
		assertEquals("资料修改成功", ShadowToast.getTextOfLatestToast());
		// uid 2 is the account logged in above; the real name is read back from the server's row,
		// while the address is checked in local config.
		Map<String, Object> user = LbsServer.find("users", "uid", 2);
		assertEquals("王晓明", user.get("realname"));
		assertEquals("合肥市包河区徽州大道1号", AppContext.getConfigValue("app.data.user_address"));

		// The avatar address before the upload, to prove below that the saved address changes.
		String before = (String) user.get("avatar");
		main.findViewById(R.id.avatar).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent pick = AccountFlow.startedForResult(main, Intent.ACTION_PICK);
		// The picked picture is a 200×200 solid red JPEG, so the shown avatar can later be told
		// apart from any default image by its centre pixel.
		File picked = new File(main.getFilesDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(picked);
		Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		red.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// After the pick the app asks a crop app to write the result to a URI of its own.
		Intent crop = AccountFlow.startedForResult(main, "com.android.camera.action.CROP");
		Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// the crop app writes through the URI that the intent grants it, as it can't open the app's files
		assertEquals("content", cropped.getScheme());
		assertEquals(cropped, crop.getClipData().getItemAt(0).getUri());
		assertTrue((crop.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
		// Plays the crop app: writes the picked picture through the granted URI before reporting
		// success.
		try (OutputStream to = main.getContentResolver().openOutputStream(cropped)) {
			Files.copy(picked.toPath(), to);
		}
		// The crop result carries no data intent, so the app must read the picture from the output
		// URI it handed out.
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
		assertTrue(AccountFlow.waitUntil(() -> "头像保存成功".equals(ShadowToast.getTextOfLatestToast())));
		// A "?random=" suffix on the old address makes the saved address new, so cached copies of
		// the old picture are not reused.
		assertTrue(AppContext.getCurrentUser().avatar.startsWith(before + "?random="));
		// back on the tab the avatar is loaded from its address: the uploaded picture
		main.selectTab(4);
		main.selectTab(3);
		ImageView avatar = (ImageView) main.findViewById(R.id.avatar);
		Callable<Boolean> uploadShows = () -> {
			Bitmap shown = avatar.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) avatar.getDrawable()).getBitmap() : null;
			// JPEG is lossy, so the centre pixel (100,100) is tested against bounds rather than
			// exact red; a missing bitmap or any width other than 200 gives pixel 0, which fails
			// the red test.
			int pixel = shown == null || shown.getWidth() != 200 ? 0 : shown.getPixel(100, 100);
			return Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16;
		};
		assertTrue(AccountFlow.waitUntil(uploadShows));
		// logged out and in again, the server's address is new to the app's image caches
		main.findViewById(R.id.button5).performClick();
		AccountFlow.waitUntil(() -> !AppContext.isLoggedIn());
		main.findViewById(R.id.login).performClick();
		AccountFlow.login("lili", "abc123");
		assertTrue(AccountFlow.waitUntil(() -> AppContext.isLoggedIn() && uploadShows.call()));
	}

	@Test
	public void phoneBindSendsACodeAndBindsWithIt() throws Exception {
		MainActivity main = AccountFlow.loggedIn("lili", "abc123");
		Activity profile = AccountFlow.open(main, R.id.profile);
		// The bind screen opens from a tap on the profile phone editor's inner EditText, not on
		// the editor itself.
		Activity bind = AccountFlow.open(((GJSubtitleEditor) profile.findViewById(R.id.phone)).getEditText());
		AccountFlow.type(bind, R.id.phone, "13912345678");
		Button getCode = (Button) bind.findViewById(R.id.get_checkcode);
		getCode.performClick();
		// After the code request the button turns into a countdown whose first label is 59
		// seconds.
		assertTrue(AccountFlow.waitUntil(() -> "59秒后可重新获取".equals(getCode.getText().toString())));
		// The code is read from the first row the server stored in mobile_codes, so only one code
		// request may happen before this.
		AccountFlow.type(bind, R.id.checkcode, (String) LbsServer.list("mobile_codes").get(0).get("code"));
		bind.findViewById(R.id.submit).performClick();
		assertTrue(AccountFlow.waitUntil(() -> bind.isFinishing()));
		assertEquals("13912345678", AppContext.getCurrentUser().mobilePhone);
		// The server keeps fortune as a Long; an int 30 would box to Integer and fail assertEquals
		// against it.
		assertEquals(30L, LbsServer.find("users", "uid", 2).get("fortune"));
	}

	@Test
	public void inboxCountsReadsOpensAndDeletesMessages() throws Exception {
		MainActivity main = AccountFlow.loggedIn("xiaoming", "123456");
		// The badge counts the two unread seeded messages.
		assertEquals("2", ((TextView) main.findViewById(R.id.message_count)).getText().toString());
		Activity inbox = AccountFlow.open(main, R.id.message_container);
		assertEquals(2, AccountFlow.rows(inbox));
		ListView list = AccountFlow.list(inbox);
		// Position 2 counts any header rows of the list; opening the message starts its lsapp link
		// and marks it read, which the counts below show as 1 unread and 1 read.
		list.performItemClick(null, 2, 0);
		Intent link = shadowOf(inbox).getNextStartedActivity();
		assertEquals("lsapp://cn.dordator.lbs/coupon?id=1", link.getDataString());
		// The array lists the user ids whose messages are counted.
		assertEquals(1, MessageManager.getInstance().countUnread(new Integer[] { 0, 1 }));
		assertEquals(1, MessageManager.getInstance().countRead(new Integer[] { 0, 1 }));

		// The 删除 menu item puts the list into selection mode, where each row shows a checkbox.
		AccountFlow.clickItem(inbox, "删除");
		// Checks the row of the message just read, at the same position as before.
		list.getAdapter().getView(2, null, list).findViewById(R.id.checkbox).performClick();
		inbox.findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the unread message should remain, so the read count falls to 0 while the unread
		// count stays 1.
		assertTrue(AccountFlow.waitUntil(() -> AccountFlow.count(list) == 1));
		assertEquals(1, MessageManager.getInstance().countUnread(new Integer[] { 0, 1 }));
		assertEquals(0, MessageManager.getInstance().countRead(new Integer[] { 0, 1 }));
	}

	/**
	 * Reads the text of a GJSubtitleEditor by id; any other view under that id fails the cast.
	 */
	static String text(Activity activity, int editorId) {
		return ((GJSubtitleEditor) activity.findViewById(editorId)).getText();
	}
}
