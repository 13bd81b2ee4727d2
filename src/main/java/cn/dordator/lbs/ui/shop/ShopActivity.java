/*
 * Shows one shop's detail screen and keeps it in step with the server. onCreate takes the query
 * string from the launching intent's data URI and an optional serialized map, shows that map at
 * once if present, and always requests shop/get_shop. Every response is merged into shopData by
 * showShopDetails, which draws the page; shopData is the shared state that every click handler
 * reads. Favorite, image-list and share-image requests run through async callbacks that update
 * shopData and then re-enter the handler that started them. Comment screens opened with request
 * code 1 cause a reload and set dataChanged, which finish() reports to the caller as RESULT_OK.
 */
package cn.dordator.lbs.ui.shop;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.User;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.common.Utils.VoidCallback;
import cn.dordator.lbs.entity.ShopCard;
import cn.dordator.lbs.ui.base.BaseShopActivity;
import cn.dordator.lbs.widget.LsPreferenceButton;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import greendroid.widget.ActionBarItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 店铺信息
 *
 */
public class ShopActivity extends BaseShopActivity {

	/**
	 * Query string of the launching intent's data URI, plus the cached location code when one
	 * exists; every reload of shop/get_shop sends it again.
	 */
	String shopQuery;
	/**
	 * Merged shop map: either the intent extra or the first response, with later responses merged
	 * in by putAll. Handlers also store their own keys here: "favorited", and the parallel lists
	 * "_images", "_time" and "_totil".
	 */
	Map<String, Object> shopData;
	private ViewPager viewPager;
	/**
	 * Set after a comment screen returns OK or a favorite is added or dropped; finish() turns it
	 * into RESULT_OK so the opening screen can refresh.
	 */
	boolean dataChanged = false;
	/**
	 * Set when the shop image could not be downloaded for sharing, so the share goes on without it.
	 */
	boolean shareImageFailed = false;

	/**
	 * initStarDrawables must run before any showShopDetails call, because the star rating is built
	 * from those drawables.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String name = "店铺信息";
		this.setTitle(name);

		setContentLayout(R.layout.activity_shop);

		addItem2("纠错");

		// AQuery binds these handlers by method name at run time, so each name string must match a
		// public method of this class. The coupon and discount handlers take a View parameter so
		// they can read the button's tag.
		aQuery.find(R.id.btn_phone).clicked(this, "onHandlePhoneClicked");
		aQuery.find(R.id.btn_address).clicked(this, "onHandleMapClicked");

		aQuery.find(R.id.btn_post).clicked(this, "onHandlePostClicked");
		aQuery.find(R.id.btn_share).clicked(this, "onHandleShareClicked");
		aQuery.find(R.id.btn_map).clicked(this, "onHandleMapClicked");
		aQuery.find(R.id.btn_favorite).clicked(this, "onHandleFavoriteClicked");
		aQuery.find(R.id.btn_card).clicked(this, "onHandleCardClicked");
		aQuery.find(R.id.btn_coupon).clicked(this, "onHandleCouponClicked");
		aQuery.find(R.id.btn_discount).clicked(this, "onHandleDiscountClicked");
		aQuery.find(R.id.reltitle).clicked(this, "onHandleactionClicked");
		aQuery.find(R.id.action).clicked(this, "onHandleactionClicked");
		// The shop image gets a click target so that tapping it opens the photo gallery.
		aQuery.find(android.R.id.icon1).clickable(true).clicked(this,
				"onHandleGalleryClicked");

		initStarDrawables();

		// load data
		shopQuery = this.getIntent().getData().getQuery();
		// Appends the location, so a query of "id=42" becomes "id=42&location=" followed by the
		// cached code.
		if (AppContext.hasCache("app.data.last_location_code"))
			shopQuery += "&location="
					+ AppContext.getConfigValue("app.data.last_location_code");

		// With data passed in, the page is drawn at once without the loading view; the request
		// further down still replaces it with fresh values.
		shopData = Q.cast(this.getIntent()
				.getSerializableExtra("data"));
		if (shopData != null) {
			UIHelper.hideLoadingView(this.getActivity());
			showShopDetails(shopData);
		} else
			UIHelper.showLoadingView(this.getActivity());
		// Ordering requires a signed-in user: the page opens only once runAfterLogin invokes the
		// callback. The shop id goes into the fragment, e.g. id 42 gives "#/dingcan/homepage/42".
		aQuery.find(R.id.dingcan_diancan).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runAfterLogin(new VoidCallback() {
					@Override
					public void onInvoke() {
						Q.openWebModule(ShopActivity.this.getActivity(), "dingcan",
								"#/dingcan/homepage/"
										+ ShopActivity.this.shopData.get("id"));
					}
				});
			}
		});
		aQuery.find(R.id.dingcan_seat).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runAfterLogin(new VoidCallback() {
					@Override
					public void onInvoke() {
						Q.openWebModule(ShopActivity.this.getActivity(), "dingcan",
								"#/dingzuo/form/"
										+ ShopActivity.this.shopData.get("id"));
					}
				});
			}
		});

		// This request is sent even when cached data was shown. Its result reaches
		// onHandleProfileCallback, which merges it over what is on screen.
		Q.ajax(this.aQuery,
				URLs.apiUrl("shop/get_shop"),
				shopQuery, this, "onHandleProfileCallback");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is used only for the comment-list and post-comment screens in this class.
		// When one returns OK, the shop is reloaded so its comments and counts reflect the change.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			dataChanged = true;
			Q.ajax(this.aQuery,
					URLs.apiUrl("shop/get_shop"),
					shopQuery, this, "onHandleProfileCallback");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		if (dataChanged)
			setResult(RESULT_OK);
		super.finish();
	}

	Drawable starEmptyDrawable;
	Drawable starFilledDrawable;

	/**
	 * Scales both star icons to half their intrinsic size, e.g. 32×32 becomes 16×16. ImageSpan
	 * draws a drawable at its bounds, so these must be set before the spans are built.
	 */
	private void initStarDrawables() {
		Resources res = this.getResources();
		starEmptyDrawable = res.getDrawable(R.drawable.ico_star_03);
		starFilledDrawable = res.getDrawable(R.drawable.ico_star_04);
		starEmptyDrawable.setBounds(0, 0,
				(int) (starEmptyDrawable.getIntrinsicWidth() * 0.5),
				(int) (starEmptyDrawable.getIntrinsicHeight() * 0.5));
		starFilledDrawable.setBounds(0, 0,
				(int) (starFilledDrawable.getIntrinsicWidth() * 0.5),
				(int) (starFilledDrawable.getIntrinsicHeight() * 0.5));
	}

	/**
	 * On failure it only shows a toast and leaves the loading view as it was. On success it merges
	 * the data and then hides the loading view.
	 */
	public void onHandleProfileCallback(String url, Result ret) {

		Log.i("shop", "onHandleProfileCretallback");
		Log.i("shop", "ret==" + ret.toString());
		if (!ret.isSuccess()) {
			UIHelper.showShortToast(this, ret.getMessageString());
		} else {
			showShopDetails(ret.getMap());
			UIHelper.hideLoadingView(this.getActivity());
		}
	}

	/**
	 * After the server confirms, the cached user's favorite list and count are updated and stored
	 * back. shopData is flagged "favorited" so that later renders and clicks use this flag ahead
	 * of the user's list. The button text and dataChanged are set whether or not the local update
	 * ran.
	 */
	public void onHandleAddFavoriteCallback(String url, Result ret) {
		if (!ret.isSuccess()) {
			UIHelper.showShortToast(this, ret.getMessageString());
		} else {
			Number shopId = Q.cast(shopData.get("id"));
			if (AppContext.isLoggedIn()) {
				if (shopId != null && shopId.intValue() > 0) {
					User user = AppContext.getCurrentUser();
					user.favShopsList.add(shopId.intValue());
					user.amountFavShops = user.favShopsList.size();
					shopData.put("favorited", true);
					AppContext.setUser(user);
				}
			}

			aQuery.find(R.id.btn_favorite).text("已收藏");
			dataChanged = true;
		}
	}

	/**
	 * Mirror of the add callback: updates the cached user, clears the "favorited" flag, resets the
	 * button label and marks the data as changed.
	 */
	public void onHandleDropFavoriteCallback(String url, Result ret) {
		if (!ret.isSuccess()) {
			UIHelper.showShortToast(this, ret.getMessageString());
		} else {
			Number shopId = Q.cast(shopData.get("id"));
			if (AppContext.isLoggedIn()) {

				if (shopId != null && shopId.intValue() > 0) {
					User user = AppContext.getCurrentUser();
					user.favShopsList.remove(shopId.intValue());
					user.amountFavShops = user.favShopsList.size();
					shopData.put("favorited", false);
					AppContext.setUser(user);
				}
			}

			aQuery.find(R.id.btn_favorite).text("收藏");
			dataChanged = true;
		}
	}

	/**
	 * Splits each image entry into three lists that share one index: image URL, time and title.
	 * They are stored only when at least one image came back. onHandleGalleryClicked is then
	 * called again; it now finds "_images" and opens the gallery. An empty result stores nothing
	 * and calls nothing, so the two methods cannot call each other in a loop.
	 */
	public void onHandleShopImageCallback(String url, Result ret) {

		Log.i("shop", "IMAGE====" + ret.toString());
		if (!ret.isSuccess()) {
			UIHelper.showShortToast(this, ret.getMessageString());
		} else {
			if (shopData == null)
				return;
			List<String> uials = new LinkedList<String>();
			List<String> t = new LinkedList<String>();
			List<String> totil = new LinkedList<String>();

			for (Map<String, String> image : ret.getStringMapList()) {
				Log.i("SHOP", "SHOPIm" + image.get("image"));
				Log.i("SHOP", "SHOPTi" + image.get("time"));
				Log.i("SHOP", "SHOPTitt" + image.get("title"));
				uials.add(image.get("image"));
				t.add(image.get("time"));
				totil.add(image.get("title"));

			}

			if (uials.size() != 0) {
				shopData.put("_images", uials);
				shopData.put("_time", t);
				shopData.put("_totil", totil);
				onHandleGalleryClicked();
			}
		}
	}

	/**
	 * The first call adopts the given map as shopData itself; later calls merge into it. The
	 * widgets are filled from data, the incoming map, so a field missing from it is treated as
	 * absent even when shopData still holds an older value.
	 */
	private void showShopDetails(Map<String, Object> data) {
		if (shopData == null)
			shopData = data;
		else
			shopData.putAll(data);
		aQuery.find(R.id.name).text((String) data.get("name"));
		UIHelper.loadImageWithNinePatch(aQuery.find(android.R.id.icon1),
				(String) data.get("image"), 80.0f, 60.0f,
				LayoutParams.WRAP_CONTENT, true);

		aQuery.find(R.id.distance).text((String) data.get("distance"));

		// A shop flagged noprice_cata never shows a price, whatever its price field says.
		Boolean noPriceCata = Q.cast(data.get("noprice_cata"));
		if (noPriceCata != null && noPriceCata.booleanValue() == true) {
			aQuery.find(R.id.price).gone();
		} else {
			Number price = Q.cast(data.get("price"));
			// The price is truncated by intValue, so 35.6 shows "人均: 35元". A zero or missing price
			// hides the row.
			if (price != null && price.intValue() > 0) {
				aQuery.find(R.id.price).visible()
						.text("人均: " + price.intValue() + "元");
			} else
				aQuery.find(R.id.price).gone();
		}
		String distance = Q.cast(data.get("distance"));
		if (distance != null && !TextUtils.isEmpty(distance)) {
			aQuery.find(R.id.distance).visible()
					.text("距离: " + distance);
		} else {
			aQuery.find(R.id.distance).gone();
		}

		Number star = Q.cast(data.get("star"));
		if (star == null) {
			star = 0;
		}
		// Five placeholder characters each receive a star ImageSpan; the trailing space stays
		// plain. For example, star 3 gives three filled and two empty stars. Values above 5 fill
		// all five, and zero or negative values fill none.
		SpannableString spanStr = new SpannableString("..... ");
		int i = 0;
		while (i < 5) {
			if (i < star.intValue()) {
				spanStr.setSpan(new ImageSpan(starFilledDrawable,
						ImageSpan.ALIGN_BASELINE), i, i + 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				spanStr.setSpan(new ImageSpan(starEmptyDrawable,
						ImageSpan.ALIGN_BASELINE), i, i + 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			++i;
		}
		aQuery.find(R.id.stars).text(spanStr);

		processActions(R.id.frameLayout, data.get("food_actions"),
				Q.cast(data.get("name")).toString());

		// Top5 Comments
		showComments(R.id.layout_comments, data.get("comments"),
				data.get("top5_comments"));

		// Collects the buttons that are visible in a group, so that border types and margins can
		// be assigned by position once the group is known.
		LinkedList<LsPreferenceButton> buttons = new LinkedList<LsPreferenceButton>();

		// 会员卡
		Boolean isCard = Q.cast(data.get("is_card"));
		// The card button is shown only when the card number is non-empty. If is_card is true but
		// the number is empty, the button keeps whatever visibility it already had.
		if (isCard != null && isCard.booleanValue()) {
			String cardNumber = Q.cast(data.get("card_number"));
			if (!TextUtils.isEmpty(cardNumber)) {
				LsPreferenceButton btn = Q.cast(aQuery
						.find(R.id.btn_card).visible().getView());
				buttons.add(btn);
				btn.setText(cardNumber);
				aQuery.find(android.R.id.icon2).visible();
			}
		} else {
			aQuery.find(R.id.btn_card).gone();
			aQuery.find(android.R.id.icon2).gone();
		}

		// 特惠
		Boolean hasDiscount = Q.cast(data.get("has_discount"));
		// A discount is shown only when the flag is set, the count is positive and the latest
		// title is non-empty. The button's tag holds the URI that onHandleDiscountClicked opens.
		if (hasDiscount != null && hasDiscount.booleanValue()) {
			Number discountCnt = Q.cast(data
					.get("discount_count"));
			if (discountCnt != null && discountCnt.intValue() > 0) {
				String title = Q.cast(data.get("discount_last_title"));
				if (!TextUtils.isEmpty(title)) {
					LsPreferenceButton btn = Q.cast(aQuery
							.find(R.id.btn_discount).visible().getView());
					buttons.add(btn);

					Number discountId = Q.cast(data
							.get("discount_id"));
					// A single discount with a valid id links straight to it. Otherwise the button
					// links to the shop's list and shows the count, e.g. title "A" and count 3
					// give "A [共3条]". If the shop id is missing in that case, the button's text
					// and tag are left as they were.
					if (discountCnt.intValue() == 1 && discountId != null
							&& discountId.intValue() > 0) {
						Q.query(btn).text(title)
								.tag(Q.buildUri("discount", "id="+discountId.intValue()));
					} else {
						Number shopId = Q.cast(data.get("id"));
						if (shopId != null && shopId.intValue() > 0) {
							Q
									.query(btn)
									.text(title + " [共"
											+ discountCnt.intValue() + "条]")
									.tag(Q.buildUri("discount_list", "shop_id="+shopId.intValue()));
						}
					}
				} else {
					// Clearing the tag makes a later click on the hidden button open nothing.
					aQuery.find(R.id.btn_discount).gone().tag(null);
				}
			} else {
				aQuery.find(R.id.btn_discount).gone().tag(null);
			}
		} else {
			aQuery.find(R.id.btn_discount).gone().tag(null);
		}

		// 优惠券
		Boolean hasCoupon = Q.cast(data.get("has_coupon"));
		// Coupons follow the same rules as discounts, but their hidden button keeps its old tag.
		if (hasCoupon != null && hasCoupon.booleanValue()) {
			Number couponCnt = Q.cast(data.get("coupon_count"));
			if (couponCnt != null && couponCnt.intValue() > 0) {
				String title = Q.cast(data.get("coupon_last_title"));
				if (!TextUtils.isEmpty(title)) {
					LsPreferenceButton btn = Q.cast(aQuery
							.find(R.id.btn_coupon).visible().getView());
					buttons.add(btn);

					Number couponId = Q.cast(data.get("coupon_id"));
					if (couponCnt.intValue() == 1 && couponId != null
							&& couponId.intValue() > 0) {
						Q.query(btn).text(title)
								.tag(Q.buildUri("coupon", "id="+couponId.intValue()));
					} else {
						Number shopId = Q.cast(data.get("id"));
						if (shopId != null && shopId.intValue() > 0) {

							Q
									.query(btn)
									.text(title + " [共"
											+ couponCnt.intValue() + "条]")
									.tag(Q.buildUri("coupon_list", "shop_id="+shopId.intValue()));
						}
					}
				} else {
					aQuery.find(R.id.btn_coupon).gone();
				}
			} else {
				aQuery.find(R.id.btn_coupon).gone();
			}
		} else {
			aQuery.find(R.id.btn_coupon).gone();
		}

		// Styles the group by position: a lone button gets border type 3 and 10 margin above and
		// below. With two or more, every button is first reset to type 0 with no margin; then the
		// first gets type 1 with 10 on top and the last gets type 2 with 10 below.
		if (buttons.size() == 0) {
			aQuery.find(R.id.layout2).gone();
		} else if (buttons.size() == 1) {
			aQuery.find(R.id.layout2).visible();
			LsPreferenceButton btn = buttons.getLast();
			btn.setBorderType(3);
			Q.query(btn).margin(0, 10, 0, 10);

		} else {
			aQuery.find(R.id.layout2).visible();

			for (LsPreferenceButton btn : buttons) {
				btn.setBorderType(0);
				Q.query(btn).margin(0, 0, 0, 0);
			}

			LsPreferenceButton btn = buttons.getFirst();
			btn.setBorderType(1);
			Q.query(btn).margin(0, 10, 0, 0);

			btn = buttons.getLast();
			btn.setBorderType(2);
			Q.query(btn).margin(0, 0, 0, 10);
		}

		// Recorded before the list is cleared: the phone and address group adds its own top margin
		// only when the group above is hidden.
		boolean noTopButtons = (buttons.size() == 0);

		buttons.clear();

		// 电话
		String phone = Q.cast(data.get("phone"));
		if (!TextUtils.isEmpty(phone)) {
			LsPreferenceButton btn = Q.cast(aQuery
					.find(R.id.btn_phone).visible().getView());
			buttons.add(btn);
			btn.setText(phone);
		} else {
			aQuery.find(R.id.btn_phone).gone();
		}

		// 地址
		String address = Q.cast(data.get("address"));
		if (!TextUtils.isEmpty(address)) {
			LsPreferenceButton btn = Q.cast(aQuery
					.find(R.id.btn_address).visible().getView());
			buttons.add(btn);
			btn.setText(address);
		} else {
			aQuery.find(R.id.btn_address).gone();
		}

		if (buttons.size() == 0) {
			aQuery.find(R.id.layout3).gone();
		} else if (buttons.size() == 1) {
			aQuery.find(R.id.layout3).visible();
			LsPreferenceButton btn = buttons.getLast();
			btn.setBorderType(3);
			// For example, with the card, discount and coupon buttons all hidden and only a phone
			// number shown, the phone button gets margin(0, 10, 0, 10).
			Q.query(btn).margin(0, noTopButtons? 10: 0, 0, 10);

		} else {
			aQuery.find(R.id.layout3).visible();
			for (LsPreferenceButton btn : buttons) {
				btn.setBorderType(0);
				Q.query(btn).margin(0, 0, 0, 0);
			}

			LsPreferenceButton btn = buttons.getFirst();
			btn.setBorderType(1);
			// When the upper group is visible, the first button keeps the zero top margin set by
			// the loop above.
			if (noTopButtons)
				Q.query(btn).margin(0, 10, 0, 0);

			btn = buttons.getLast();
			btn.setBorderType(2);
			Q.query(btn).margin(0, 0, 0, 10);
		}

		// favorites
		if (AppContext.isLoggedIn()) {
			Number shopId = Q.cast(data.get("id"));
			if (shopId != null) {
				Boolean favorited = Q.cast(data
						.get("favorited"));
				if (favorited != null) {
					if (favorited)
						aQuery.find(R.id.btn_favorite).text("已收藏");
					else
						aQuery.find(R.id.btn_favorite).text("收藏");
				} else {
					if (AppContext.getCurrentUser().favShopsList.contains(shopId
							.intValue()))
						aQuery.find(R.id.btn_favorite).text("已收藏");
					else
						aQuery.find(R.id.btn_favorite).text("收藏");
				}
			}
		}
		// The image count shows only when image display is enabled and the shop has more than one
		// image.
		if (AppContext.instance.shouldShowImage()
				&& 1 < Utils.toInt(data.get("images"))) {
			aQuery.find(R.id.image_count).text(Utils.toInt(data.get("images")) + "")
					.visible();
		} else {
			aQuery.find(R.id.image_count).gone();
		}

		// Without a discount text, the discount row is hidden and the two ordering buttons use the
		// left and right backgrounds. With one, they switch to the top-left and top-right
		// backgrounds and the row is shown.
		if (Utils.toBoolean(data.get("has_dingcan"))) {

			if (TextUtils.isEmpty(Utils.toSafeString(data
					.get("dingcan_discount")))) {
				aQuery.find(R.id.dingcan_discount_container).gone();
				aQuery.find(R.id.dingcan_seat).background(
						R.drawable.bg_clickable_btn_left);
				aQuery.find(R.id.dingcan_diancan).background(
						R.drawable.bg_clickable_btn_right);
			} else {
				aQuery.find(R.id.dingcan_discount).text(
						Utils.toSafeString(data.get("dingcan_discount")));
				aQuery.find(R.id.dingcan_seat).background(
						R.drawable.bg_clickable_btn_topleft);
				aQuery.find(R.id.dingcan_diancan).background(
						R.drawable.bg_clickable_btn_topright);
				aQuery.find(R.id.dingcan_discount_container).visible();
			}
			TextView diancanbtn = aQuery.find(R.id.dingcan_diancan).getTextView();
			// Each ordering button is enabled from its own flag and gets the matching normal or
			// disabled icon.
			if (Utils.toBoolean(data.get("is_dingcan"))) {
				diancanbtn.setEnabled(true);
				diancanbtn.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_diancan, 0, 0, 0);
			} else {
				diancanbtn.setEnabled(false);
				diancanbtn.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_diancan_disable, 0, 0, 0);
			}
			TextView zuobtn = aQuery.find(R.id.dingcan_seat).getTextView();
			if (Utils.toBoolean(data.get("is_seat"))) {
				zuobtn.setEnabled(true);
				zuobtn.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_seat, 0, 0, 0);
			} else {
				zuobtn.setEnabled(false);
				zuobtn.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_seat_disable, 0, 0, 0);
			}
			aQuery.find(R.id.dingcan_container).visible();
		} else {
			aQuery.find(R.id.dingcan_container).gone();
		}

	}

	/**
	 * Any action bar item opens the bug-report page for this shop, and only when the id is
	 * non-zero. The position is ignored, and true is always returned.
	 */
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		if (shopData != null) {
			Number shopId = Q.cast(shopData.get("id"));
			if (shopId != null && shopId.intValue() != 0) {
				Q.openPage(this, "shop_bug_report",
						"id=" + shopId.intValue());
			}
		}
		return true;
	}

	@Override
	protected OnClickListener getCommentClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shopData != null) {
					Number shopId = Q.cast(shopData.get("id"));
					if (shopId != null && shopId.intValue() != 0) {
						Q.openForResult(1, getActivity(),
								"comment_list",
								"id=" + shopId.intValue());
					}
				}
			}
		};
	}

	/**
	 * Runs only after login. noprice_cata is reduced to 1 or 0, with a missing value counting as
	 * 0. The other fields go into the query through toSafeString.
	 */
	public void onHandlePostClicked() {
		runAfterLogin(new VoidCallback() {
			@Override
			public void onInvoke() {
				if (shopData != null) {
					Number shopId = Q.cast(shopData.get("id"));
					if (shopId != null && shopId.intValue() != 0) {
						Boolean noPriceCata = Q.cast(shopData
								.get("noprice_cata"));
						noPriceCata = Boolean.valueOf(noPriceCata != null && noPriceCata.booleanValue());

						Q.openForResult(
								1,
								getActivity(),
								"post_comment",
								"name= "
										+ Utils.toSafeString(shopData
												.get("name")) + "&id="
										+ shopId.intValue() + "&is_adv="
										+ Utils.toSafeString(shopData
												.get("is_adv"))
										+ "&noprice=" + (noPriceCata ? 1 : 0)
										+ "&has_price="
										+ Utils.toSafeString(shopData
												.get("has_price")));
					}
				}
			}

		});
	}

	/**
	 * Builds two share texts that differ only in that contentWF begins with the shop name and a
	 * comma. The link path depends on is_adv. The method may run twice: once to start downloading
	 * the shop image, and again from the download callback.
	 */
	public void onHandleShareClicked() {
		if (shopData != null) {
			Number shopid = Q.cast(shopData.get("id"));
			if (shopid != null && shopid.intValue() != 0) {
				String shopName = Q.cast(shopData
						.get("name"));
				String phone = Q.cast(shopData
						.get("phone"));
				String addr = Q.cast(shopData
						.get("address"));

				Number price = Q.cast(shopData
						.get("price"));
				String url = "";
				Boolean isADV = Q.cast(
						shopData.get("is_adv"));
				if (Boolean.TRUE.equals(isADV)) {
					url = "http://portal.example/newshop/advShow/"
							+ shopid.intValue();
				} else {
					url = "http://portal.example/newshop/show/"
							+ shopid.intValue();
				}
				Log.i("SHARE", "shopName==" + shopName + "  phone==" + phone
						+ "  address==" + addr);
				String contentWF = "";
				String contentOweChar = "";
				if (shopData != null && !TextUtils.isEmpty(shopName)) {
					contentWF = shopName + "，";
					Boolean noPriceCata = Q.cast(shopData
							.get("noprice_cata"));
					if (noPriceCata != null && noPriceCata.booleanValue() == true) {
						contentWF += "人均： 暂无，";
						contentOweChar += "人均： 暂无，";
					} else {
						Number priceTmp = Q.cast(shopData
								.get("price"));
						if (priceTmp != null && priceTmp.intValue() > 0) {

							// Math.rint rounds to the nearest whole number, with ties going to the
							// even one: 35.6 gives 36, and 36.5 gives 36.
							contentWF += "人均：￥" + (int) Math.rint(priceTmp.doubleValue())
									+ "元/人，";
							contentOweChar += "人均：￥"
									+ (int) Math.rint(priceTmp.doubleValue()) + "元/人，";
						} else {
							contentWF += "人均： 暂无，";
							contentOweChar += "人均： 暂无，";
						}
					}

					if (!TextUtils.isEmpty(phone)) {
						Log.i("PHONE", "PHONE===" + phone);
						// Only the first of several numbers separated by ";" is shared, e.g.
						// "123;456" shares "123".
						if (phone.contains(";")) {
							String[] str = phone.split(";");
							contentWF += "电话：" + str[0];
							contentOweChar += "电话：" + str[0];
						} else {
							contentWF += "电话：" + phone;
							contentOweChar += "电话：" + phone;
						}

					}

					if (!TextUtils.isEmpty(addr)) {

						contentWF += "，地址：" + addr + "。";
						contentOweChar += "，地址：" + addr + "。";

					}
					contentWF += url + "【示例生活手机客户端】";
					contentOweChar += url + "【示例生活手机客户端】";

					Uri imageUri = null;
					// Requests the image sized to the screen width in dp, with a height limit of
					// 3000, and looks for the cache file AQuery would use for that URL.
					String imageURL = Q
							.imageUrl((String) Q.cast(shopData
									.get("image")), new float[] {
									(int) AQUtility.pixel2dip(this,
											AppContext.displayMetrics.widthPixels),
									3000.0F });
					File imageCache = AQUtility.getCacheFile(
							AQUtility.getCacheDir(this), imageURL);
					// Once a download fails, shareImageFailed stays true and later shares no
					// longer try to download. After a successful download, the second pass finds
					// the cache file.
					if ((imageCache == null || !imageCache.exists()) && !shareImageFailed) {
						// download the image first, then share again (without it when the download fails)
						this.aQuery.progress(
								UIHelper.createProgressDialog(this, "正在载入数据, 请稍候..."))
								.download(imageURL, imageCache,
										new AjaxCallback<File>() {
											@Override
											public void callback(String url,
													File object,
													AjaxStatus status) {
												onDownloaded(url, object,
														status);
											}

											public void onDownloaded(
													String url, File object,
													AjaxStatus status) {
												// Gives the result to AjaxCallback's own handling
												// first, then records whether a file arrived and
												// runs the share again.
												super.callback(url, object,
														status);
												shareImageFailed = object == null;
												onHandleShareClicked();
											}
										});
						return;
					} else {
						if (imageCache != null && imageCache.exists()) {
							imageUri = Uri.fromFile(imageCache);
						}
					}

					// Falls back to the launcher icon. It is looked up in MediaStore by a title
					// made from the package name, ".drawable." and the resource id.
					if (imageUri == null) {
						Resources resources = getResources();
						int drawableId = R.drawable.ic_launcher;

						String uriPath = resources
								.getResourcePackageName(drawableId)
								+ ".drawable."
								+ drawableId;

						int bitmapId = 0;
						Cursor cursor = MediaStore.Images.Media.query(
								getContentResolver(),
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { BaseColumns._ID },
								MediaStore.Images.ImageColumns.TITLE + "=?",
								new String[] { uriPath }, null);
						if (cursor != null) {
							if (cursor.moveToNext())
								bitmapId = cursor.getInt(0);
							cursor.close();
						}
						if (bitmapId > 0)
							imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
									.buildUpon()
									.appendPath(String.valueOf(bitmapId))
									.build();
						else {
							// If no such image exists yet, the icon is written as a PNG to a
							// private file and inserted into MediaStore under that same title, so
							// later shares find it with the query above. The PNG format ignores
							// the quality value of 100.
							Bitmap resBitmap = BitmapFactory.decodeResource(
									resources, drawableId);
							try {
								FileOutputStream os = openFileOutput(uriPath,
										MODE_PRIVATE);
								resBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
								os.flush();
								os.close();
								File f = getFileStreamPath(uriPath);
								String tmpInserted = android.provider.MediaStore.Images.Media
										.insertImage(
												getContentResolver(),
												f.getAbsolutePath(),
												uriPath,
												"");
								if (!TextUtils.isEmpty(tmpInserted))
									imageUri = Uri.parse(tmpInserted);
							} catch (FileNotFoundException e1) {
								Utils.reportError(
										AQUtility.getContext(), e1);
							} catch (IOException e2) {
								Utils.reportError(
										AQUtility.getContext(), e2);
							}
						}

					}

					// The share popup is anchored to the share button and receives both texts, the
					// link and the image URI, which may be null.
					UIHelper.showSharePopupWithUrl(this, shopName,
							contentOweChar, contentWF, url, imageUri, "shop",
							shopid.intValue(),
							this.aQuery.find(R.id.btn_share).getView());
				}
			}
		}
	}

	/**
	 * Builds the map link with six decimals and Locale.US, so a dot is always the decimal
	 * separator; for example, 31.2304 and 121.4737 give "loc=31.230400,121.473700". %f accepts
	 * only floating-point or BigDecimal values, so lat and lng must arrive as such. Nothing
	 * happens when "point" is missing.
	 */
	public void onHandleMapClicked() {
		if (shopData != null) {
			Map<String, Object> point = Q
					.cast(shopData.get("point"));
			if (point != null)
				Q.openUri(
						this,
						Q.buildUri("map", String.format(Locale.US, "loc=%.6f,%.6f",
								point.get("lat"), point.get("lng"))).buildUpon()
								.appendQueryParameter("name", String.valueOf(shopData.get("name")))
								.appendQueryParameter("address", String.valueOf(shopData.get("address")))
								.build());
		}
	}

	/**
	 * After login, works out the current state from the "favorited" flag, or from the cached
	 * user's list when the flag is absent. It then sends either add or drop; the matching callback
	 * updates the label and state.
	 */
	public void onHandleFavoriteClicked() {
		runAfterLogin(new VoidCallback() {
			@Override
			public void onInvoke() {
				Boolean favorited = Q.cast(shopData
						.get("favorited"));
				Number shopId = Q.cast(shopData.get("id"));
				if (shopId != null) {
					if (favorited == null) {
						if (AppContext.getCurrentUser().favShopsList.contains(shopId
								.intValue())) {
							favorited = true;
						} else {
							favorited = false;
						}
					}
					if (!favorited) {
						Q.ajax(
								Q.query(getActivity()).progress(
										UIHelper.createProgressDialog(getActivity(),
												"请稍后...")),
								URLs.apiUrl("shop/add_favorite"),
								"id=" + shopId.intValue(), ShopActivity.this,
								"onHandleAddFavoriteCallback");
					} else {
						Q.ajax(
								Q.query(getActivity()).progress(
										UIHelper.createProgressDialog(getActivity(),
												"请稍后...")),
								URLs.apiUrl("shop/drop_favorite"),
								"id=" + shopId.intValue(), ShopActivity.this,
								"onHandleDropFavoriteCallback");
					}
				}
			}
		});
	}

	/**
	 * Opens the card screen by class name, passing a ShopCard that carries the shop id and name.
	 */
	public void onHandleCardClicked() {
		ShopCard card = new ShopCard();
		card.setShopId(Utils.toLong(shopData.get("id")));
		card.setName(shopData.get("name") + "");
		Q.startActivity(this.getActivity(), ".ui.card.CardShopActivity",
				card);
	}

	/**
	 * The tag was set in showShopDetails; a null tag makes the click do nothing.
	 */
	public void onHandleCouponClicked(View v) {
		Uri uri = Q.cast(v.getTag());
		if (uri != null)
			Q.openUri(this, uri, null);
	}

	public void onHandleDiscountClicked(View v) {
		Uri uri = Q.cast(v.getTag());
		if (uri != null)
			Q.openUri(this, uri, null);
	}

	/**
	 * The dial picker gets the raw phone field, which may hold several numbers separated by ";".
	 */
	public void onHandlePhoneClicked() {
		if (shopData != null) {
			String phone = Q.cast(shopData
					.get("phone"));
			if (!TextUtils.isEmpty(phone)) {
				UIHelper.showDialPicker(this, phone);
			}
		}
	}

	/**
	 * Acts only when the shop reports a non-zero image count and image display is enabled. The
	 * first tap fetches the image list and returns; onHandleShopImageCallback stores it and calls
	 * this method again.
	 */
	public void onHandleGalleryClicked() {
		Log.i("shop", "onHandleGalleryClicked");
		if (shopData != null) {
			Number shopImages = Q.cast(shopData
					.get("images"));
			if (shopImages != null && shopImages.intValue() != 0) {
				Boolean shouldshowimage = AppContext.instance.shouldShowImage();
				if (!shouldshowimage) {

					Log.i("shop", "是否加载图片");
				} else {
					List<String> images = new ArrayList<String>();
					images = Q
							.cast(shopData.get("_images"));
					if (images == null || images.size() <= 0) {
						Number shopId = Q.cast(shopData
								.get("id"));
						if (shopId != null && shopId.intValue() != 0) {
							Q
									.ajax(Q.query(this).progress(
											UIHelper.createProgressDialog(this,
													"加载中, 请稍后...")),
											URLs.apiUrl("shop/get_images"),
											"id=" + shopId.intValue(),
											ShopActivity.this,
											"onHandleShopImageCallback");
						}
						return;
					}
					List<String> totils = Q
							.cast(shopData.get("_totil"));

					List<String> time = Q
							.cast(shopData.get("_time"));

					// The three arrays line up by index, as built in onHandleShopImageCallback,
					// and are passed to the gallery page with the title "店内实景".
					String[] strArray = images.toArray(new String[] {});
					String[] timeArray = time.toArray(new String[] {});
					String[] totilArray = totils.toArray(new String[] {});

					Bundle args = new Bundle();
					args.putStringArray("images", strArray);
					args.putStringArray("times", timeArray);
					args.putStringArray("totils", totilArray);
					Q.openPage(this, "gallery",
							"_title=" + "店内实景", args);
				}
			}

		}
	}
}
