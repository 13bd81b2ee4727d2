/*
 * Shows one coupon's detail screen: its name, shop, limit icon, description, validity, picture, up
 * to three applicable shops, up to three other coupons and comments. onCreate sets up views and
 * calls onNewIntent, which builds the detail query, binds any map passed in the intent and always
 * requests fresh detail from the server. onHandleAPICallback hands the reply to bindCoupon, which
 * merges it into couponData. The click handlers for favorite, download, share, post and the list
 * rows all read that shared map. Requests launched for a result all use REQUEST_CODE, and an OK
 * result triggers the same detail request again.
 */
package cn.dordator.lbs.ui.coupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.User;
import cn.dordator.lbs.common.ImageUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.Shop;
import cn.dordator.lbs.ui.base.BaseShopActivity;
import cn.dordator.lbs.ui.shop.CommentListActivity;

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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CouponActivity extends BaseShopActivity {

	/**
	 * Shared by the download, post-comment and comment-list launches, so onActivityResult
	 * refreshes the detail after any of them returns OK.
	 */
	public static final int REQUEST_CODE = 1;
	/**
	 * Query string for the coupon/detail call, kept so onActivityResult can repeat the same
	 * request.
	 */
	String detailQuery;
	Drawable timeLimitIcon;
	Drawable amountLimitIcon;
	Drawable exchangeIcon;
	/**
	 * Current coupon fields; bindCoupon merges every reply into it, and all click handlers read
	 * id, favorited, shops and others from it.
	 */
	Map<String, Object> couponData;
	/**
	 * URL of the picture last loaded, so a refresh with the same picture does not reload the
	 * image.
	 */
	String lastPicture;
	float screenWidth;
	float imageHeight;
	/**
	 * Set by either favorite callback; finish then returns RESULT_OK so the caller can see
	 * favorites changed.
	 */
	boolean favoriteChanged = false;
	Uri imageUri;

	@Override
	public void finish() {
		// Without a change, no result is set and the caller sees the default result.
		if (favoriteChanged) {
			setResult(Activity.RESULT_OK);
		}
		super.finish();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onNewIntent(Intent intent) {
		// Needs a data Uri on the intent; its query, such as id=12, becomes the request
		// parameters.
		detailQuery = intent.getData().getQuery();
		if (AppContext.hasCache("app.data.last_location_code")) {
			// With a cached location code 5, the query becomes id=12&location=5.
			detailQuery += "&location=" + AppContext.getConfigValue("app.data.last_location_code");
		}
		couponData = Q.cast(intent.getSerializableExtra("data"));
		// 如果Intent包含data字段，则直接使用
		if (couponData != null) {
			UIHelper.hideLoadingView(getContext2());
			bindCoupon(couponData);
		} else {
			// No map arrived with the intent, so a loading view covers the page until the reply is
			// bound.
			UIHelper.showLoadingView(getContext2());
		}
		// Runs even when the intent carried a map, so passed-in list data is replaced with the
		// full detail once it comes back.
		Q.ajax(aQuery, URLs.apiUrl("coupon/detail"), detailQuery, this, "onHandleAPICallback");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any of the three launches returning OK means the coupon's favorites, downloads or
		// comments may have changed.
		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// refresh coupon detail.
			Q.ajax(aQuery, URLs.apiUrl("coupon/detail"), detailQuery, this, "onHandleAPICallback");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("优惠券信息");
		setContentLayout(R.layout.activity_coupon);
		initDrawables();
		aQuery.find(R.id.btn_favorite).clicked(this, "onHandleFavoriteClicked");
		aQuery.find(R.id.btn_download).clicked(this, "onHandleDownloadClicked");
		aQuery.find(R.id.btn_share).clicked(this, "onHandleShareClicked");
		aQuery.find(R.id.btn_post).clicked(this, "onHandlePostClicked");
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// Picture height is the width times 0.4942, truncated; a 720 px screen gives 355.
		imageHeight = (int) (screenWidth * 0.4942f);
		// Shows a square placeholder the width of the screen until bindCoupon loads the real
		// picture.
		aQuery.find(android.R.id.icon).image(ImageUtils.getNinePatchBitmap(R.drawable.noimg1, (int) screenWidth, (int) screenWidth));
		// Reuses the onNewIntent path so the first launch and later intents are handled the same
		// way.
		onNewIntent(getIntent());
	}

	private void initDrawables() {
		exchangeIcon = getResources().getDrawable(R.drawable.ico_coupon_exchange);
		timeLimitIcon = getResources().getDrawable(R.drawable.ico_coupon_tlimit);
		amountLimitIcon = getResources().getDrawable(R.drawable.ico_coupon_alimit);
		// An ImageSpan draws its drawable within its bounds, so each icon is given its intrinsic
		// size here.
		exchangeIcon.setBounds(0, 0, exchangeIcon.getIntrinsicWidth(), exchangeIcon.getIntrinsicHeight());
		amountLimitIcon.setBounds(0, 0, amountLimitIcon.getIntrinsicWidth(), amountLimitIcon.getIntrinsicHeight());
		timeLimitIcon.setBounds(0, 0, timeLimitIcon.getIntrinsicWidth(), timeLimitIcon.getIntrinsicHeight());
	}

	@SuppressWarnings("unchecked")
	public void onHandleAPICallback(String url, Result ret) {
		// On failure the user is told why and sent to the main screen's coupon tab.
		if (!ret.isSuccess()) {
			UIHelper.showShortToast(this, ret.getMessageString());
			Q.openUri(getContext2(), Q.buildUri("main", "tab=coupon"));
		} else {
			bindCoupon(ret.getMap());
			UIHelper.hideLoadingView(getContext2());
		}
	}

	public void onHandleAddFavoriteCallback(String url, Result ret) {
		if (!ret.isSuccess()) {
			UIHelper.showShortToast(this, ret.getMessageString());
		} else {
			// The local user record is only updated for a logged-in user and a positive id; the
			// button label changes either way.
			Number idn = Q.cast(couponData.get("id"));
			if (AppContext.isLoggedIn() && idn != null && idn.intValue() > 0) {
				User user = AppContext.getCurrentUser();
				// Keeps the cached favorite list and count in line with the server so bindCoupon
				// and onHandleFavoriteClicked decide correctly later.
				user.favCouponsList.add(idn.intValue());
				user.amountFavCoupons = user.favCouponsList.size();
				// Writing the flag into couponData makes the next favorite click send a drop
				// request.
				couponData.put("favorited", true);
				AppContext.setUser(user);
			}

			aQuery.find(R.id.btn_favorite).text("已收藏");
			favoriteChanged = true;
		}
	}

	public void onHandleDropFavoriteCallback(String url, Result ret) {
		if (!ret.isSuccess()) {
			UIHelper.showShortToast(this, ret.getMessageString());
		} else {
			Number idn = Q.cast(couponData.get("id"));
			if (AppContext.isLoggedIn() && idn != null && idn.intValue() > 0) {
				User user = AppContext.getCurrentUser();
				user.favCouponsList.remove(idn.intValue());
				user.amountFavCoupons = user.favCouponsList.size();
				couponData.put("favorited", false);
				AppContext.setUser(user);
			}

			aQuery.find(R.id.btn_favorite).text("收藏");
			favoriteChanged = true;
		}
	}

	@SuppressWarnings("unchecked")
	private void bindCoupon(Map<String, Object> data) {
		// The first call adopts the map; later calls keep fields absent from the new reply, such
		// as a favorited flag set locally.
		if (couponData == null) {
			couponData = data;
		} else {
			couponData.putAll(data);
		}
		aQuery.find(R.id.name).text((String) data.get("name"));
		aQuery.find(R.id.shop).text((String) data.get("shop"));
		Number climitn = Q.cast(data.get("climit"));
		// Only limit types 1 to 3 get an icon; any other value leaves the plain shop name shown
		// just above.
		if (climitn != null && climitn.intValue() > 0 && climitn.intValue() <= 3) {
			// The leading dot is a placeholder character that the ImageSpan on range 0 to 1 draws
			// as the icon.
			SpannableString ss = new SpannableString(". " + data.get("shop"));
			switch (climitn.intValue()) {
			case 1:
				ss.setSpan(new ImageSpan(timeLimitIcon, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				aQuery.find(R.id.shop).text(ss);
				break;
			case 2:
				ss.setSpan(new ImageSpan(amountLimitIcon, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				aQuery.find(R.id.shop).text(ss);
				break;
			case 3:
				ss.setSpan(new ImageSpan(exchangeIcon, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				aQuery.find(R.id.shop).text(ss);
				break;
			default:
				break;
			}
		}
		String climitLabelStr = Q.cast(data.get("climit_label"));
		if (!TextUtils.isEmpty(climitLabelStr)) {
			// The label is parsed as HTML, so server markup is rendered as styled text.
			aQuery.find(R.id.other).visible().text(Html.fromHtml(climitLabelStr));
		} else {
			aQuery.find(R.id.other).gone();
		}
		String desc = Q.cast(data.get("desc2"));
		if (!TextUtils.isEmpty(desc)) {
			aQuery.find(R.id.desc).text(desc.trim());
		} else {
			aQuery.find(R.id.desc).text("暂无介绍");
		}
		// The validity line is shown only when both dates are present; otherwise the view is
		// hidden.
		if (!TextUtils.isEmpty((String) data.get("fromdate")) && !TextUtils.isEmpty((String) data.get("todate"))) {
			aQuery.find(R.id.expire).visible().text("有效期: " + data.get("fromdate") + "至" + data.get("todate"));
		} else {
			aQuery.find(R.id.expire).gone();
		}
		String picture = Q.cast(data.get("picture"));
		// Loads the picture only when it differs from the last one, so a refresh after download or
		// comment does not reload it.
		if (!TextUtils.isEmpty(picture) && !picture.equals(lastPicture)) {
			lastPicture = picture;
			UIHelper.loadImageWithNinePatch(aQuery.find(android.R.id.icon), picture, UIHelper.pixelToDip(screenWidth),
					UIHelper.pixelToDip(imageHeight), -2, true);
		}

		LinearLayout shopsWrapper = Q.cast(aQuery.find(R.id.layout1).getView());
		List<Map<String, Object>> shops = Q.cast(data.get("shops"));
		Number shopAmountObj;
		if (shops != null && shops.size() > 0) {
			Q.query(shopsWrapper).visible();
			// The first child of the wrapper is kept; rows from an earlier bind are removed so a
			// refresh does not duplicate them.
			if (shopsWrapper.getChildCount() > 1)
				shopsWrapper.removeViews(1, shopsWrapper.getChildCount() - 1);
			// Total count is taken before truncating to three so the view-all button can show it:
			// 5 shops give 3 rows and a button for all 5.
			shopAmountObj = shops.size();
			if (shops.size() > 3) {
				shops = shops.subList(0, 3);
			}

			View lastItem = null;
			for (Map<String, Object> shop : shops) {
				lastItem = addShopItem(shopsWrapper, shop);
			}

			// If nothing was cut, the last row gets the closing background instead of a button.
			if (shopAmountObj.intValue() > shops.size()) {
				Button btnViewShops = new Button(this);
				shopsWrapper.addView(btnViewShops);
				// The button goes to onHandleShopClicked, whose Button branch opens the full list.
				Q.query(btnViewShops).text("查看全部" + shopAmountObj.intValue() + "家").clicked(this, "onHandleShopClicked");
				btnViewShops.setBackgroundResource(R.drawable.sic_preference_last);
			} else {
				lastItem.setBackgroundResource(R.drawable.sic_preference_last);
			}
		} else {
			Q.query(shopsWrapper).gone();
		}

		final LinearLayout couponsWrapper = Q.cast(aQuery.find(R.id.layout2).getView());
		List<Map<String, Object>> coupons = Q.cast(data.get("others"));
		if (coupons != null && coupons.size() > 0) {
			Q.query(couponsWrapper).visible();
			if (couponsWrapper.getChildCount() > 1)
				couponsWrapper.removeViews(1, couponsWrapper.getChildCount() - 1);
			// Same pattern as shops: the other coupons total is kept before trimming to three
			// rows.
			shopAmountObj = coupons.size();
			if (coupons.size() > 3) {
				coupons = coupons.subList(0, 3);
			}

			View lastItem = null;
			for (Map<String, Object> coupon : coupons) {
				lastItem = addCouponItem(couponsWrapper, coupon);
			}

			if (shopAmountObj.intValue() > coupons.size()) {
				Button btnViewCoupons = new Button(this);
				couponsWrapper.addView(btnViewCoupons);
				Q.query(btnViewCoupons).text("查看全部" + shopAmountObj.intValue() + "张").clicked(this, "onHandleCouponClicked");
				btnViewCoupons.setBackgroundResource(R.drawable.sic_preference_last);
			} else {
				lastItem.setBackgroundResource(R.drawable.sic_preference_last);
			}
		} else {
			Q.query(couponsWrapper).gone();
		}
		// The favorite label is only set for a logged-in user; otherwise it keeps whatever text it
		// had.
		if (AppContext.isLoggedIn()) {
			Number id = Q.cast(data.get("id"));
			if (id != null) {
				// A favorited flag in the data wins; without one, the user's cached favorite list
				// decides.
				Boolean favorited = Q.cast(data.get("favorited"));
				if (favorited != null) {
					if (favorited) {
						aQuery.find(R.id.btn_favorite).text("已收藏");
					} else {
						aQuery.find(R.id.btn_favorite).text("收藏");
					}
				} else {
					if (AppContext.getCurrentUser().favCouponsList.contains(id.intValue())) {
						aQuery.find(R.id.btn_favorite).text("已收藏");
					} else {
						aQuery.find(R.id.btn_favorite).text("收藏");
					}
				}
			}
		}
		// Comment total and list go to the inherited comment block; getCommentClickListener below
		// supplies its click behavior.
		showComments(R.id.layout_comments, data.get("comment_total"), data.get("comments"));
	}

	private View addShopItem(ViewGroup wrapper, Map<String, Object> data) {
		View view = getLayoutInflater().inflate(R.layout.item_double_line, wrapper, false);
		wrapper.addView(view);
		AQuery v = Q.query(view);
		view.setClickable(true);
		// The row's map is stored as the tag so onHandleShopClicked can open that shop.
		view.setTag(data);
		view.setBackgroundResource(R.drawable.sic_preference);
		v.clicked(this, "onHandleShopClicked");
		v.find(android.R.id.text1).text((String) data.get("name"));
		v.find(android.R.id.text2).text((String) data.get("address"));
		String distance = (String) data.get("distance");
		// The distance line is shown only when the shop has one.
		if (!TextUtils.isEmpty(distance)) {
			v.find(R.id.text3).text("距离: " + data.get("distance")).visible();
		}
		return view;
	}

	private View addCouponItem(ViewGroup wrapper, Map<String, Object> data) {
		View view = getLayoutInflater().inflate(R.layout.item_double_line, wrapper, false);
		wrapper.addView(view);
		AQuery v = Q.query(view);
		view.setClickable(true);
		view.setTag(data);
		view.setBackgroundResource(R.drawable.sic_preference);
		v.clicked(this, "onHandleCouponClicked");
		v.find(android.R.id.text1).text((String) data.get("name"));
		// Dates are joined as given; a missing date prints as null.
		v.find(android.R.id.text2).text("有效期: " + data.get("fromdate") + "至" + data.get("todate"));
		return view;
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// Reports every action bar item click as handled and does nothing with it.
		return true;
	}

	public void onHandleFavoriteClicked() {
		// runAfterLogin runs the callback once a user is logged in, so the favorite list read
		// below belongs to a user.
		runAfterLogin(new Utils.VoidCallback() {
			@Override
			public void onInvoke() {
				Boolean favorited = Q.cast(couponData.get("favorited"));
				Number idn = Q.cast(couponData.get("id"));
				if (idn != null) {
					// Without a flag in the data, membership in the user's cached favorite list
					// decides which request to send.
					if (favorited == null) {
						if (AppContext.getCurrentUser().favCouponsList.contains(idn.intValue())) {
							favorited = true;
						} else {
							favorited = false;
						}
					}

					// Not favorited sends add_favorite, otherwise drop_favorite, each with a
					// progress dialog and its own callback.
					if (!favorited) {
						Q.ajax(Q.query(getContext2()).progress(UIHelper.createProgressDialog(getContext2(), "请稍后...")),
								URLs.apiUrl("coupon/add_favorite"), "id=" + idn.intValue(), CouponActivity.this,
								"onHandleAddFavoriteCallback");
					} else {
						Q.ajax(Q.query(getContext2()).progress(UIHelper.createProgressDialog(getContext2(), "请稍后...")),
								URLs.apiUrl("coupon/drop_favorite"), "id=" + idn.intValue(), CouponActivity.this,
								"onHandleDropFavoriteCallback");
					}
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void onHandleCouponClicked(View view) {
		// A Button is the view-all button; any other view is a coupon row whose tag holds its map.
		if (view instanceof Button) {
			if (couponData != null) {
				List<Map<String, Object>> coupons = Q.cast(couponData
						.get("others"));
				if (coupons != null && coupons.size() != 0) {
					// Builds one entry per other coupon with two text lines, a coupon Uri and a
					// bundle with the coupon map for the list screen.
					LinkedList<HashMap<String, Object>> data = new LinkedList<HashMap<String, Object>>();
					for (Map<String, Object> coupon : coupons) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("text1", coupon.get("name"));
						item.put("text2", "有效期: " + coupon.get("fromdate") + "至" + coupon.get("todate"));
						// Each coupon needs a numeric id, or the cast and intValue fail.
						item.put("uri", Q.buildUri("coupon", "id=" + ((Number) coupon.get("id")).intValue()));
						Bundle bundle = new Bundle();
						bundle.putSerializable("data", Q.toSerializable(coupon));
						item.put("bundle", bundle);
						data.add(item);
					}
					Intent i = new Intent();
					i.setComponent(Q.componentName(".ui.DoubleLineListActivity"));
					i.putExtra("data", data);
					i.putExtra("title", "其他优惠券");
					startActivity(i);
				}
			}
		} else {
			Map<String, Object> coupon = Q.cast(view.getTag());
			if (coupon != null) {
				// With couponData null, the next bindCoupon takes the incoming map as is instead
				// of merging it into this coupon's fields.
				couponData = null; // 再次进入此优惠券页面所以需要重载最新数据
				int couponId = ((Number) coupon.get("id")).intValue();
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", Q.toSerializable(coupon));
				// The coupon map travels in the bundle so the page can show it before its own
				// detail request returns.
				Q.openPage(this, "coupon", "id=" + couponId, bundle);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void onHandleShopClicked(View view) {
		// Same split as onHandleCouponClicked: the button lists all shops, a row opens one shop.
		if (view instanceof Button) {
			if (couponData != null) {
				List<Map<String, Object>> shops = Q.cast(couponData.get("shops"));
				if (shops != null && shops.size() != 0) {
					LinkedList<HashMap<String, Object>> data = new LinkedList<HashMap<String, Object>>();
					for (Map<String, Object> shop : shops) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("text1", shop.get("name"));
						item.put("text2", shop.get("address"));
						// The distance line is always added here, even for a shop without one.
						item.put("text3", "距离: " + shop.get("distance"));
						item.put("uri", Q.buildUri("shop", "id=" + ((Number) shop.get("id")).intValue()));
						Bundle bundle = new Bundle();
						bundle.putSerializable("data", Q.toSerializable(shop));
						item.put("bundle", bundle);
						data.add(item);
					}
					Intent i = new Intent();
					i.setComponent(Q.componentName(".ui.DoubleLineListActivity"));
					i.putExtra("data", data);
					i.putExtra("title", "适用商家");
					startActivity(i);
				}
			}
		} else {
			Map<String, Object> shop = Q.cast(view.getTag());
			if (shop != null) {
				int shopId = ((Number) shop.get("id")).intValue();
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", Q.toSerializable(shop));
				Q.openPage(this, "shop", "id=" + shopId, bundle);
			}
		}
	}

	public void onHandleDownloadClicked() {
		if (couponData != null) {
			Number id = Q.cast(couponData.get("id"));
			if (id != null && id.intValue() != 0) {
				Boolean downloadable = (Boolean) couponData.get("downloadable");
				Number climit = (Number) couponData.get("climit");
				String wkdNotice = (String) couponData.get("downloadable_notice");

				// A missing flag counts as not downloadable and a missing limit as 0.
				if (downloadable == null)
					downloadable = false;
				if (climit == null)
					climit = 0;

				// Limit type 3 needs login before any download; other types skip this check.
				if (climit.intValue() == 3 && !AppContext.isLoggedIn()) {
					UIHelper.showLoginDialogDefault(this);
				} else if (!downloadable) {
					// A coupon that can't be downloaded shows the server's notice, or nothing if
					// there is none.
					if (!TextUtils.isEmpty(wkdNotice)) {
						UIHelper.showShortToast(this, wkdNotice);
					}
				} else {
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", Q.toSerializable(couponData));
					// Opened for a result so an OK return refreshes the detail through
					// onActivityResult.
					Q.openForResult(REQUEST_CODE, this, "coupon_download", "id=" + id.intValue(), bundle);
				}
			}
		}
	}

	public void onHandleShareClicked() {
		// Read from the view, so it is the text bindCoupon last set, even when that view is
		// hidden.
		String expire = aQuery.find(R.id.expire).getText().toString();
		if (couponData != null) {
			Number id = Q.cast(couponData.get("id"));
			if (id != null && id.intValue() != 0) {
				String weibo = String.format("【%s】%s，http://coupon.example/show/%d.html【优惠通手机客户端】",
						couponData.get("shop"), couponData.get("name"), id.intValue());
				String msg = String.format("【%s】%s，%s", couponData.get("shop"), couponData.get("name"), expire);
				String url = String.format("http://coupon.example/show/%d.html", id.intValue());
				// Picture URL is built for the screen width in dip and 3000; the same URL is the
				// cache key for the file below.
				String picture = Q.imageUrl((String) Q.cast(couponData.get("picture")), new float[] {
						(int) AQUtility.pixel2dip(this, AppContext.displayMetrics.widthPixels), 3000 });
				File cacheFile = AQUtility.getCacheFile(AQUtility.getCacheDir(this), picture);
				// If the picture is not in the AQuery cache, it is downloaded there and this
				// method runs again from the callback once the file came. The second pass finds
				// the file and shares.
				if (cacheFile == null || !cacheFile.exists()) {
					aQuery.progress(UIHelper.createProgressDialog(this, "正在载入数据, 请稍候...")).download(picture, cacheFile,
							new AjaxCallback<File>() {
								@Override
								public void callback(String url, File object, AjaxStatus status) {
									super.callback(url, object, status);
									// Only a downloaded file triggers the second pass; a failed
									// download ends the share.
									if (object != null)
										onHandleShareClicked();
								}
							});
				} else {
					Uri uri;
					if (cacheFile.exists())
						uri = Uri.fromFile(cacheFile);
					else
						uri = null;
					if (uri == null) {
						String id2 = getResources().getResourcePackageName(R.drawable.ic_launcher) + ".drawable."
								+ R.drawable.ic_launcher;
						Cursor c = MediaStore.Images.Media.query(getContentResolver(),
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, "title=?",
								new String[] { id2 }, null);
						int origId = 0;
						if (c != null && c.moveToNext()) {
							origId = c.getInt(0);
							c.close();
						}
						if (origId > 0) {
							uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
									.appendPath(String.valueOf(origId)).build();
						} else {
							Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
							try {
								FileOutputStream fs = openFileOutput(id2, Context.MODE_PRIVATE);
								icon.compress(Bitmap.CompressFormat.PNG, 100, fs);
								fs.flush();
								fs.close();
								File origFile = getFileStreamPath(id2);
								String uriStr = MediaStore.Images.Media.insertImage(getContentResolver(),
										origFile.getAbsolutePath(), id2, "");
								if (!TextUtils.isEmpty(uriStr))
									uri = Uri.parse(uriStr);
							} catch (FileNotFoundException e) {
								Utils.reportError(AQUtility.getContext(), e);
							} catch (IOException e) {
								Utils.reportError(AQUtility.getContext(), e);
							}
						}
					}

					// Needs a non-null name; the popup is anchored to the share button and gets
					// the local picture Uri.
					UIHelper.showSharePopupWithUrl(this, couponData.get("name").toString(), msg, weibo, url, uri, "coupon", id.intValue(),
							aQuery.find(R.id.btn_share).getView());
				}
			}
		}
	}

	public void onHandlePostClicked() {
		// Posting requires login; the callback runs only after a user is logged in.
		runAfterLogin(new Utils.VoidCallback() {
			@Override
			public void onInvoke() {
				if (couponData != null) {
					Number id = Q.cast(couponData.get("id"));
					if (id != null && id.intValue() != 0) {
						Bundle bundle = new Bundle();
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> shopItems = Q.cast(couponData
								.get("shops"));
						// The coupon's shop maps are converted to Shop objects so the comment
						// screen can list them.
						bundle.putSerializable("shops", new ArrayList<Shop>(Shop.create(shopItems)));
						// Launched for a result so a posted comment refreshes the detail and
						// comment block.
						Q.openForResult(REQUEST_CODE, getActivity(), "post_comment", "type="
								+ CommentListActivity.COMMENT_TYPE.COUPON.toString() + "&id=" + id.intValue() + "&coupon_id="
								+ Utils.toLong(couponData.get("id")), bundle);
					}
				}
			}
		});
	}

	@Override
	protected View.OnClickListener getCommentClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (couponData != null) {
					Number id = Q.cast(couponData.get("id"));
					if (id != null && id.intValue() != 0) {
						Bundle extras = new Bundle();
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> shopItems = Q.cast(couponData
								.get("shops"));
						extras.putSerializable("shops", new ArrayList<Shop>(Shop.create(shopItems)));
						// Uses the same query shape as posting, with the coupon id both as id and
						// coupon_id.
						Q.openForResult(REQUEST_CODE, (Activity) getContext2(), "comment_list", "type="
								+ CommentListActivity.COMMENT_TYPE.COUPON.toString() + "&id=" + id.intValue() + "&coupon_id="
								+ Utils.toLong(couponData.get("id")), extras);
					}
				}
			}
		};
	}
}
