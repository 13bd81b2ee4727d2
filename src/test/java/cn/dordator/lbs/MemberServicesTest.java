/*
 * Drives the member-card, gift-exchange and activity screens end to end under Robolectric. It
 * checks both what each screen shows and the records the LbsServer tables end up holding, which
 * the test reads directly. Every test but the last starts from AccountFlow.loggedIn on the main
 * screen and moves on through AccountFlow helpers that open the next activity and poll until
 * asynchronous loads show. The last test enters through an app link while logged out. The fixed
 * counts asserted throughout, such as cardCount and actionCount, rely on the state
 * AccountFlow.fresh() leaves before each test.
 */
package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dordator.lbs.entity.Action;
import cn.dordator.lbs.ui.MainActivity;
import cn.dordator.lbs.ui.action.ActionDetailActivity;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.ui.card.CardShopActivity;
import cn.dordator.lbs.ui.card.CardShopListActivity;
import cn.dordator.lbs.ui.card.FeedbackActivity;
import cn.dordator.lbs.ui.user.PhoneBindActivity;
import cn.dordator.lbs.widget.GJSubtitleEditor;
import cn.dordator.lbs.widget.ui.TextInputDialog;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.LbsServer;

/**
 * Member cards, the gift exchange and activities from the "我的" tab, against the replacement
 * server's data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberServicesTest extends WithServer {

	/**
	 * Runs before every test so each one begins from the same AccountFlow.fresh() state, which the
	 * fixed row counts and totals below depend on.
	 */
	@Before
	public void freshServerData() throws Exception {
		AccountFlow.fresh();
	}

	@Test
	public void cardShopListJoinShareComplainQuitThenMyCards() throws Exception {
		MainActivity main = AccountFlow.loggedIn("xiaoming", "123456");
		main.selectTab(0);
		Activity shops = AccountFlow.open(main, R.id.card);
		assertTrue(shops instanceof CardShopListActivity);
		assertEquals(3, AccountFlow.rows(shops));
		ListView list = AccountFlow.list(shops);
		// The scan starts at position 1 and matches rows by their name field rather than assuming
		// an order; the cast relies on every list item being a Map.
		int ktv = 1;
		while (!"钱柜KTV(城隍庙店)".equals(((Map<?, ?>) list.getItemAtPosition(ktv)).get("name"))) {
			ktv++;
		}
		list.performItemClick(null, ktv, 0);
		Activity card = AccountFlow.next();
		// The member total reads 0 before the join; the same text must come back after the quit at
		// the end of this block, showing the join was undone.
		assertTrue(AccountFlow.waitUntil(() -> AccountFlow.shows(card).contains("已有0名用户加入会员")));
		card.findViewById(R.id.join).performClick();
		assertTrue(AccountFlow.waitUntil(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(AccountFlow.shows(card).contains("NO: 8800"));
		// The join raises the user's card count to 2, and after the quit below the user's card
		// list holds a single row.
		assertEquals(2, AppContext.getCurrentUser().cardCount);

		// Menu position 0 shares: the started intent carries EXTRA_TEXT beginning with the shop's
		// discount sentence.
		menu(card, 0);
		assertTrue(shadowOf(card).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
				.startsWith("钱柜KTV(城隍庙店)持电子会员卡享7.5折优惠"));
		menu(card, 1);
		Activity complaint = AccountFlow.next();
		assertTrue(complaint instanceof FeedbackActivity);
		complaint.findViewById(R.id.textview).performClick();
		// Picks the second complaint type; the submitted record's type field is that entry's text,
		// and its phone comes from the logged-in account.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		complaint.findViewById(R.id.submit).performClick();
		assertTrue(AccountFlow.waitUntil(() -> complaint.isFinishing()));
		assertEquals("折扣与会员卡描述不符", LbsServer.list("card_feedbacks").get(0).get("type"));
		assertEquals("13800000001", LbsServer.list("card_feedbacks").get(0).get("phone"));
		// Menu position 2 quits the membership once the confirm dialog's positive button is
		// pressed.
		menu(card, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AccountFlow.waitUntil(() -> "您已退出商家会员".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(AccountFlow.shows(card).contains("已有0名用户加入会员"));

		main.selectTab(3);
		// The user's own cards sit under tab 3; after the quit one row remains, and tapping its
		// container at adapter position 1 opens a card screen.
		Activity cards = AccountFlow.open(main, R.id.card_container);
		assertEquals(1, AccountFlow.rows(cards));
		ListView mine = AccountFlow.list(cards);
		assertTrue(AccountFlow.open(mine.getAdapter().getView(1, null, mine).findViewById(R.id.container)) instanceof CardShopActivity);
	}

	@Test
	public void giftIsExchangedForCoinsAndListedAmongMyExchanges() throws Exception {
		MainActivity main = AccountFlow.loggedIn("xiaoming", "123456");
		Activity mall = AccountFlow.open(main, R.id.exchange);
		// The mall shows 2 gifts, with a header holding the user's name and a balance of 120
		// coins.
		assertEquals(2, AccountFlow.rows(mall));
		String shown = AccountFlow.shows(mall);
		assertTrue(shown, shown.contains("xiaoming, 您拥有万家币: 120") && shown.contains("电影票一张"));
		ListView list = AccountFlow.list(mall);
		// Child 1 of the list is the gift whose server id is 1, with 10 left in stock.
		Activity gift = AccountFlow.open(list.getChildAt(1).findViewById(R.id.image1));
		assertTrue(AccountFlow.shows(gift).contains("剩余数量: 10"));
		Activity form = AccountFlow.open(gift, R.id.exchange);
		// The exchange form is prefilled with the account's real name.
		assertEquals("王小明", ((GJSubtitleEditor) form.findViewById(R.id.user_name)).getText());
		form.findViewById(R.id.exchange).performClick();
		AccountFlow.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming closes both the form and the gift detail. The balance drops from 120 to 20,
		// so the gift costs 100 coins, and the server's left count goes from 10 to 9.
		assertTrue(AccountFlow.waitUntil(() -> form.isFinishing() && gift.isFinishing()));
		assertTrue(AccountFlow.waitUntil(() -> AccountFlow.shows(mall).contains("您拥有万家币: 20")));
		assertEquals(9L, LbsServer.find("gifts", "id", 1).get("left"));

		// Tile 1 of the mall opens the user's exchanges, where the new one is listed as not yet
		// shipped.
		Activity mine = AccountFlow.open(AccountFlow.tile(mall, 1));
		assertEquals(2, AccountFlow.rows(mine));
		assertTrue(AccountFlow.shows(mine).contains("是否发货: 未发货"));
	}

	@Test
	public void myActivitiesShowDetailCommentsParticipantsAndWinnersAndDeleteEndedOnes() throws Exception {
		MainActivity main = AccountFlow.loggedIn("xiaoming", "123456");
		Activity mine = AccountFlow.open(main, R.id.action_container);
		// The user's activities open on the ongoing ones: one row, which the user has already
		// joined, so the join button only toasts.
		assertEquals(1, AccountFlow.rows(mine));
		ListView list = AccountFlow.list(mine);
		list.performItemClick(null, 1, 0);
		Activity detail = AccountFlow.next();
		assertTrue(AccountFlow.waitUntil(() -> AccountFlow.shows(detail).contains("期待开奖!")));
		detail.findViewById(R.id.btn2).performClick();
		assertEquals("您已经报过名了", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.post).performClick();
		TextInputDialog input = (TextInputDialog) ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.editor)).setText("一起去!");
		input.findViewById(R.id.submit).performClick();
		// Posting a comment raises the detail's comment count to 2, and the comments screen then
		// lists 2 rows that include the new text.
		assertTrue(AccountFlow.waitUntil(() -> "2".equals(text(detail, R.id.comment_count))));
		Activity comments = AccountFlow.open(detail, R.id.comment_count);
		assertEquals(2, AccountFlow.rows(comments));
		assertTrue(AccountFlow.shows(comments).contains("一起去!"));
		Activity users = AccountFlow.open(detail, R.id.btn1);
		assertEquals(1, AccountFlow.rows(users));

		// The 已结束 tag switches the same list to ended activities, so the list reference taken
		// above now reaches the ended activity at position 1.
		mine.findViewById(R.id.hnav).findViewWithTag("已结束").performClick();
		assertTrue(AccountFlow.waitUntil(() -> AccountFlow.shows(mine).contains("春季观影团")));
		list.performItemClick(null, 1, 0);
		Activity ended = AccountFlow.next();
		// On an ended activity the second button becomes the winners list.
		assertTrue(AccountFlow.waitUntil(() -> "中奖名单".equals(text(ended, R.id.btn2))));
		Activity winners = AccountFlow.open(ended, R.id.btn2);
		assertEquals(1, AccountFlow.rows(winners));
		assertTrue(AccountFlow.shows(winners).contains("本次活动中奖名单"));

		// Delete mode: the row's checkbox is ticked and the delete confirmed, after which the list
		// is empty and the user's activity count falls to 1.
		AccountFlow.clickItem(mine, "删除");
		list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox).performClick();
		mine.findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AccountFlow.waitUntil(() -> AccountFlow.count(list) == 0));
		assertEquals(1, AppContext.getCurrentUser().actionCount);
	}

	@Test
	public void activitiesTabListsTheServersActivitiesAndOneIsJoinedFromIt() throws Exception {
		MainActivity main = AccountFlow.loggedIn("xiaoming", "123456");
		// Tab 5 lists 4 activities; position 3 holds the cycling group the user has not joined, so
		// its button offers to join.
		main.selectTab(5);
		assertEquals("活动信息", text(main, R.id.gd_action_bar_title));
		assertEquals(4, AccountFlow.rows(main));
		ListView list = AccountFlow.list(main);
		assertEquals("周末骑行团", ((Action) list.getItemAtPosition(3)).getTitle());
		list.performItemClick(null, 3, 0);
		Activity detail = AccountFlow.next();
		assertTrue(AccountFlow.waitUntil(() -> "我要参加".equals(text(detail, R.id.btn2))));
		detail.findViewById(R.id.btn2).performClick();
		assertTrue(AccountFlow.waitUntil(() -> "已参加".equals(text(detail, R.id.btn2))));
		assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
		// The server's record for activity 4 now holds exactly one participant.
		assertEquals(1, ((List<?>) LbsServer.find("actions", "id", 4).get("participants")).size());
	}

	@Test
	public void joiningAnActivityAsksForLoginThenForAPhone() throws Exception {
		// Opens activity 4 through its app link with nobody logged in, as an outside link would.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lsapp://cn.dordator.lbs/action?id=4"));
		Activity detail = Robolectric.buildActivity(ActionDetailActivity.class,
				link.setClass(RuntimeEnvironment.getApplication(), ActionDetailActivity.class)).setup().get();
		assertTrue(AccountFlow.waitUntil(() -> "我要参加".equals(text(detail, R.id.btn2))));
		detail.findViewById(R.id.btn2).performClick();
		// Joining while logged out asks for a login first; after it, the phone bind screen
		// follows.
		AccountFlow.login("lili", "abc123");
		Activity bind = AccountFlow.next();
		assertTrue(bind instanceof PhoneBindActivity);
		// Captures the intent that detail started for a result so the result can be handed back by
		// hand, because Robolectric does not deliver a finished activity's result to its caller on
		// its own.
		Intent bindIntent = AccountFlow.startedForResult(detail, null);
		AccountFlow.type(bind, R.id.phone, "13912345678");
		bind.findViewById(R.id.get_checkcode).performClick();
		assertTrue(AccountFlow.waitUntil(() -> LbsServer.list("mobile_codes").size() == 1));
		// The check code is read from the server's mobile_codes table, where the get-code click
		// put exactly one entry.
		AccountFlow.type(bind, R.id.checkcode, (String) LbsServer.list("mobile_codes").get(0).get("code"));
		bind.findViewById(R.id.submit).performClick();
		assertTrue(AccountFlow.waitUntil(() -> bind.isFinishing()));
		// Once RESULT_OK is delivered, detail completes the join: the toast confirms it and the
		// user's activity count reaches 2.
		shadowOf(detail).receiveResult(bindIntent, Activity.RESULT_OK, null);
		assertTrue(AccountFlow.waitUntil(() -> "已参加".equals(text(detail, R.id.btn2))));
		assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, AppContext.getCurrentUser().actionCount);
	}

	static String text(Activity activity, int id) {
		// Throws ClassCastException when the view is not a TextView, and NullPointerException when
		// the id is absent from the activity.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the card screen's action bar menu and picks an item. */
	private static void menu(Activity card, int position) {
		((BaseActivity) card).q_().getItem(0).c().performClick();
		// The popup is found through the application's shadow, which records the latest popup
		// window shown.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		((ListView) popup.getContentView()).performItemClick(null, position, 0);
		// AccountFlow.idle() is called so the pick's posted work has run before the caller
		// asserts.
		AccountFlow.idle();
	}
}
