/*
 * Shows one shop's membership card and lets the user join it, quit it, share it or file a
 * complaint about it. onCreate shows the passed ShopCard's name right away and sends the shop id
 * to card/get; the reply goes through bindResult. That same path handles the card/join reply.
 * bindResult copies the reply fields into shopCard and calls isNetworkConnected, which switches
 * the screen between member and non-member layouts. The popup menu is built once in onCreate, and
 * the menu key or the action bar toggles it. The quit handler updates shopCard and the user's card
 * count directly instead of going through bindResult.
 */
package cn.dordator.lbs.ui.card;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.User;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.Q.DefaultAjaxCallback;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.common.Utils.VoidCallback;
import cn.dordator.lbs.entity.ShopCard;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.ui.PopupMenu;
import cn.dordator.lbs.widget.ui.PopupMenu.Item;

import greendroid.widget.ActionBarItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CardShopActivity extends BaseActivity {

	/**
	 * Passed in as an extra and updated by each server reply; every view shows data from this
	 * object, so it must not be null.
	 */
	private ShopCard shopCard;
	/**
	 * Its c() view is shown only while shopCard has a card number, so non-members never reach the
	 * quit and complaint menu.
	 */
	private ActionBarItem actionBarItem;
	private PopupMenu popupMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("会员卡信息");
		setContentLayout(R.layout.activity_cardshop);

		shopCard = getExtraByType(ShopCard.class);

		actionBarItem = addItemWithId(R.drawable.icon_popupmenu);
		actionBarItem.c().setVisibility(View.GONE);
		showPopupMenu(actionBarItem.c());

		// Card number and discount text stay blank until the card/get reply reaches bindResult.
		aQuery.find(R.id.no).text("");
		aQuery.find(R.id.discount_desc).text("");
		aQuery.find(R.id.name).text(shopCard.getName());

		aQuery.find(R.id.shop_container).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Q.openPage(getContext2(), "shop", "id="
						+ shopCard.getShopId(), null);
			}
		});
		aQuery.find(R.id.join).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The join request needs a bound phone: without one, the phone-binding screen
				// opens with request code 1 and onActivityResult joins once it returns RESULT_OK;
				// otherwise showNoNetwork joins at once.
				runAfterLogin(new VoidCallback() {
					@Override
					public void onInvoke() {
						if (TextUtils.isEmpty(AppContext.getCurrentUser().mobilePhone)) {
							Q.startActivityForResult(getActivity(),
									".ui.user.PhoneBindActivity", 1);
						} else {
							showNoNetwork();
						}
					}
				});
			}
		});

		Q.ajax(aQuery, URLs.apiUrl("card/get"), "id="
				+ shopCard.getShopId(), new DefaultAjaxCallback(getContext2()) {
			@Override
			public void onHandleSuccess(String url, Result result) {
				bindResult(result.getMap());
			}
		});
	}

	/**
	 * Builds and wires the popup but does not show it; onKeyUp and onHandleActionBarItemClick
	 * toggle it later.
	 */
	private void showPopupMenu(View view) {
		popupMenu = new PopupMenu(this, view);

		final List<Item> menuItems = new ArrayList<Item>();
		menuItems.add(new Item(R.drawable.popupmenu_share, "分享好友"));
		menuItems.add(new Item(R.drawable.popupmenu_feedback, "消费投诉"));
		menuItems.add(new Item(R.drawable.popupmenu_quit, "退出会员"));
		popupMenu.setItems(menuItems);

		popupMenu.getListView().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Items are told apart by icon resource id, so each of the three entries needs its
				// own icon.
				switch (menuItems.get(pos).getIconResId()) {
				case R.drawable.popupmenu_share:
					// For example, a shop named A with discount 8.5 gives "A持电子会员卡享8.5折优惠"
					// followed by the shop page address built from its id.
					String content = String
							.format("%s持电子会员卡享%s优惠 -- 城市生活会员卡 %s", shopCard.getName(), formatDiscount(shopCard.getDiscount()), "http://cityguide.example/newshop/show/" + shopCard.getShopId());
					UIHelper.shareContent(getContext2(), "城市生活会员卡", content,
							null);
					break;
				case R.drawable.popupmenu_feedback:
					Intent intent = new Intent();
					// The shop id is passed under the key Long's class name.
					intent.putExtra(Long.class.getName(),
							shopCard.getShopId());
					Q.startActivity(getContext2(), intent,
							".ui.card.FeedbackActivity");
					break;
				case R.drawable.popupmenu_quit:
					UIHelper.createAlertDialogBuilder(getActivity())
							.setMessage("退出后将无法享受商家的会员折扣")
							.setTitle(R.string.app_name)
							.setNeutralButton(R.string.btn_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(R.string.btn_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();

											Q
													.ajax(
															aQuery.progress(UIHelper
																	.createProgressDialog(
																			getContext2(),
																			"正在提交信息, 请稍后...")),
															URLs.apiUrl("card/quit"),
															"id="
																	+ shopCard.getShopId(),
															new DefaultAjaxCallback(
																	getContext2()) {
																@Override
																public void onHandleSuccess(
																		String url,
																		Result result) {
																	UIHelper.showShortToast(
																			getContext2(),
																			"您已退出商家会员");
																	
																	/* update shop_card info */
																	shopCard.setIsCardNumber(false);
																	shopCard.setMemberTotal(Utils.toInt(result.getStringMap().get("total_number")));
																	
																	isNetworkConnected();
																	
																	/* update my card count */
																	User user = AppContext.getCurrentUser();
																	// Clamped at zero so the stored count never goes
																	// negative; AppContext.setUser is called with the
																	// changed user.
																	user.cardCount = Math.max(0, user.cardCount - 1);
																	AppContext.setUser(user);
																}
															});
										}
									}).create().show();
					break;
				}

				// Runs for every item, including the quit entry, whose dialog stays open on its
				// own.
				popupMenu.getPopupWindow().dismiss();
			}
		});
	}
	
	/**
	 * A discount of 0 gives "其它". A whole value such as 8.0 prints without decimals as "8折". Any
	 * other value, such as 8.5, prints as "8.5折".
	 */
	private String formatDiscount(float discount)
	{
		if (0.0f == discount)
		{
			return "其它";
		}
		
		return (discount == (int) discount ? String.format("%d", (int)discount) : String.format("%s", discount)) + "折";
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;

		// The hardware menu key opens or closes the same popup as the action bar item, and returns
		// true so the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			popupMenu.toggle();
			ret = true;
		} else {
			ret = super.onKeyUp(keyCode, event);
		}

		return ret;
	}

	// Handle the actionbar menu item click
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		popupMenu.toggle();
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, the phone-binding screen, is handled; other results are ignored and
		// super is not called.
		if (resultCode == RESULT_OK) {
			// bind phone successfully
			if (requestCode == 1) {
				showNoNetwork();
			}
		}
	}
	
	/**
	 * Sends the shop id to card/join behind a progress dialog, then shows the reply through
	 * bindResult, as the card/get reply does.
	 */
	private void showNoNetwork() {
		Q.ajax(aQuery.progress(UIHelper
			.createProgressDialog(getContext2(), "正在提交信息, 请稍后...")),
			URLs.apiUrl("card/join"), "id="
				+ shopCard.getShopId(), new DefaultAjaxCallback(
				getContext2()) {
			@Override
			public void onHandleSuccess(String url, Result result) {
				// The count and the toast change only when the reply marks is_new true, so a
				// repeat join does not add to the count.
				if (Utils.toBoolean(result.getMap().get("is_new")))
				{
					UIHelper.showShortToast(getContext2(), "加入成功");
					AppContext.getCurrentUser().cardCount++;
				}
				
				bindResult(result.getMap());
			}
		});
	}

	/**
	 * The discount is always overwritten, even when the key is missing. Membership depends only on
	 * whether card_no is present. Member total and description keep their old values when their
	 * keys are absent.
	 */
	private void bindResult(Map<String, Object> map) {
		// update net result
		shopCard.setDiscount(Utils.toFloat(map.get("discount")));
		
		if (map.containsKey("card_no"))
		{
			shopCard.setIsCardNumber(true);
			shopCard.setCardNo(Utils.toSafeString(Utils.toLong(map.get("card_no"))));
		}
		else
		{
			shopCard.setIsCardNumber(false);
		}

		if (map.containsKey("card_no_total"))
		{
			shopCard.setMemberTotal(Utils.toInt(map.get("card_no_total")));
		}

		if (map.containsKey("discount_desc"))
		{
			shopCard.setDiscountDesc(Utils.toSafeString(map.get("discount_desc")));
		}
		
		isNetworkConnected();
	}
	
	/**
	 * Shows either the card number with the prompt and the menu item, or the member count with the
	 * join button. The two branches set the same views to opposite states.
	 */
	private void isNetworkConnected() {
		aQuery.find(R.id.discount_desc).text(shopCard.getDiscountDesc());

		if (shopCard.isCardNumber()) {
			aQuery.find(R.id.no).text("NO: " + shopCard.getCardNo());
			aQuery.find(R.id.prompt).visible();
			aQuery.find(R.id.join).gone();
			actionBarItem.c().setVisibility(View.VISIBLE);
		} else {
			aQuery.find(R.id.no)
					.text(Html.fromHtml("已有<font color='#FF5C00'>"+shopCard.getMemberTotal()+"</font>名用户加入会员"));
			aQuery.find(R.id.prompt).gone();
			aQuery.find(R.id.join).visible();
			actionBarItem.c().setVisibility(View.GONE);
		}
	}
}
