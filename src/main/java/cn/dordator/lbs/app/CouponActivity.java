/*
 * Shows one coupon loaded from the id query parameter of the launching or new intent. onNewIntent
 * parses the id, shows the loading screen and runs GetCouponTask, whose result goes to bind. bind
 * fills the text fields and the picture, and lists up to three related coupons and shops, each
 * list followed by a "more" row when it is longer. The coupon map in a field is shared by
 * doFavorite, doDownload and ShareTask; the favorite state is written both into that map and onto
 * the button. The loading screen is hidden on the result if the image is not loading, otherwise in
 * onImageLoad.
 */
package cn.dordator.lbs.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dordator.Configuration;
import cn.dordator.http.JSONMessage;
import cn.dordator.inject.InjectSection;
import cn.dordator.lbs.Api;
import cn.dordator.lbs.CommonTask;
import cn.dordator.lbs.R;
import cn.dordator.section.InfoScreen;
import cn.dordator.section.LoadingScreen;
import cn.dordator.task.ApiTask;
import cn.dordator.task.TaskCallback;
import cn.dordator.task.TaskResult;
import cn.dordator.util.Utils;
import cn.dordator.util.Utils.Pref;
import cn.dordator.widget.RemoteImageView;

import com.androidquery.AQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView(R.layout.coupon)
public class CouponActivity extends BaseActivity implements RemoteImageView.OnImageLoadListener {
	/**
	 * Last loaded coupon. It is null between onNewIntent and the fetch result, and doFavorite
	 * ignores taps while it is null.
	 */
	Map<String, Object> coupon;

	@InjectView(R.id.toolbar)
	LinearLayout toolbar;

	@InjectSection(R.id.info)
	InfoScreen info;

	@InjectView(R.id.scrollview)
	private ScrollView scrollView;

	@InjectSection(R.id.loading)
	LoadingScreen loading;

	@InjectView(R.id.img)
	protected RemoteImageView image;

	@InjectView(R.id.shop)
	private TextView shopView;

	@InjectView(R.id.name)
	private TextView nameView;

	@InjectView(R.id.expire)
	private TextView expireView;

	@InjectView(R.id.desc)
	private TextView descView;

	@InjectView(R.id.shops)
	private ViewGroup shopsContainer;

	@InjectView(R.id.coupons)
	private ViewGroup couponsContainer;

	/**
	 * The three icons are drawn as ImageSpans in the shop line by bind.
	 */
	@InjectResource(R.drawable.ico_coupon_tlimit)
	private Drawable timeLimitIcon;

	@InjectResource(R.drawable.ico_coupon_alimit)
	private Drawable amountLimitIcon;

	@InjectResource(R.drawable.ico_coupon_exchange)
	private Drawable exchangeIcon;

	private long couponId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An ImageSpan draws its drawable within the drawable's bounds, so each icon gets its
		// intrinsic size before bind uses it.
		exchangeIcon.setBounds(0, 0, exchangeIcon.getIntrinsicWidth(), exchangeIcon.getIntrinsicHeight());
		amountLimitIcon.setBounds(0, 0, amountLimitIcon.getIntrinsicWidth(), amountLimitIcon.getIntrinsicHeight());
		timeLimitIcon.setBounds(0, 0, timeLimitIcon.getIntrinsicWidth(), timeLimitIcon.getIntrinsicHeight());

		if (Pref.getBoolean(this, Pref.preferencesName, "disable_image", false)
				&& !Configuration.get("app.data.image_disable_notice", false)) {
			Configuration.put("app.data.image_disable_notice", true);
			Toast.makeText(this, "已开启屏蔽网络图片功能，如需关闭，请在设置中心修改", Toast.LENGTH_LONG).show();
		}

		this.setTitle("优惠券");

		image.setOnImageLoadListener(this);
		// The first load goes through onNewIntent, so both entry paths read the id the same way.
		this.onNewIntent(getIntent());
	}

	/**
	 * Cache of the MediaStore image inserted for sharing. bind clears it so a newly bound coupon
	 * inserts its own picture.
	 */
	Uri shareImageUri;

	public void bind(Map<String, Object> coupon) {
		this.coupon = coupon;
		this.shareImageUri = null;

		SpannableString spannable;
		// The leading "." is a placeholder that the ImageSpan over range 0..1 replaces. For shop
		// "A" the text ". A" shows as the icon, a space, then "A".
		spannable = new SpannableString(". " + coupon.get("shop"));
		spannable.setSpan(new ImageSpan(exchangeIcon, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		Number climit = (Number) coupon.get("climit");
		// A missing climit counts as 0 and takes the default branch: plain shop name, no icon.
		// Values 1, 2 and 3 add the time-limit, amount-limit or exchange icon span.
		switch (climit == null ? 0 : climit.intValue()) {
		case 1:
			spannable.setSpan(new ImageSpan(timeLimitIcon, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			shopView.setText(spannable);
			break;
		case 2:
			spannable.setSpan(new ImageSpan(amountLimitIcon, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			shopView.setText(spannable);
			break;
		case 3:
			spannable.setSpan(new ImageSpan(exchangeIcon, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			shopView.setText(spannable);
			break;
		default:
			shopView.setText((String) coupon.get("shop"));
		}

		nameView.setText((String) coupon.get("name"));
		expireView.setText(String.format("有效期: %s至%s", coupon.get("fromdate"), coupon.get("todate")));
		String climitLabel = (String) coupon.get("climit_label");
		// climit_label is rendered as HTML. When it is empty or null the row is hidden.
		if (TextUtils.isEmpty(climitLabel)) {
			otherView.setVisibility(View.GONE);
		} else {
			otherView.setVisibility(View.VISIBLE);
			otherView.setText(Html.fromHtml(climitLabel));
		}
		descView.setText((String) coupon.get("desc2"));
		// The whole parent container of the description is hidden when desc2 gives empty text.
		if(TextUtils.isEmpty(descView.getText())) {
			((View)descView.getParent()).setVisibility(View.GONE);
		}else{
			((View)descView.getParent()).setVisibility(View.VISIBLE);
		}
		boolean disableImage = Pref.getBoolean(this, Pref.preferencesName, "disable_image", false);
		String picture = (String) coupon.get("picture");
		// The picture is hidden when the user turned off network images or the coupon has none.
		// setImageRemote(null) drops the previous coupon's image.
		if (disableImage || TextUtils.isEmpty(picture)) {
			image.setImageRemote(null);
			image.setVisibility(View.GONE);
		} else {
			image.setImageRemote((String) coupon.get("picture"));
			image.setVisibility(View.VISIBLE);
		}

		List<Map<String, Object>> others = (List<Map<String, Object>>) coupon.get("others");
		List<Map<String, Object>> shops = (List<Map<String, Object>>) coupon.get("shops");
		
		// At most three related coupons are listed. subList(0, 3) is used when there are more, and
		// a "more" row is then appended.
		int size = others.size();
		if (size == 0) {
			couponsContainer.setVisibility(View.GONE);
		} else {
			// The first child of the container is kept and everything after it is removed, so
			// rebinding does not stack rows from an earlier coupon.
			if (couponsContainer.getChildCount() > 1) {
				couponsContainer.removeViews(1, couponsContainer.getChildCount() - 1);
			}
			View child = null;
			for (Map<String, Object> item : others.subList(0, size > 3 ? 3 : size)) {
				child = getLayoutInflater().inflate(R.layout.double_line_item2, null, false);
				couponsContainer.addView(child);
				AQuery util = new AQuery(child);
				util.id(R.id.row).tag(item).visible().clicked(this, "onCouponClicked");
				util.id(android.R.id.text1).text((String) item.get("name"));
				util.id(android.R.id.text2).text(String.format("有效期: %s至%s", item.get("fromdate"), item.get("todate")));
			}
			if (size > 3) {
				child = getLayoutInflater().inflate(R.layout.more_item2, null, false);
				couponsContainer.addView(child);
				StringBuilder params = new StringBuilder();
				// The query carries every related id, not just the three shown. Ids 5, 7, 9, 11
				// build "&id=5&id=7&id=9&id=11", and substring(1) drops the leading & before the
				// result is stored as the tag.
				for (Map<String, Object> item : others) {
					params.append("&id=" + item.get("id"));
				}
				// the id query is stored as the row's tag
				new AQuery(child).id(R.id.row).tag(params.length() > 0 ? (Object) params.substring(1) : "").visible().clicked(this, "onMoreCouponClicked");
			}
			// The last row added, which is the "more" row when present, gets the last-item
			// background.
			if (child != null) {
				child.findViewById(R.id.row).setBackgroundResource(R.drawable.preference_last_item);
			}
			couponsContainer.setVisibility(View.VISIBLE);

		}

		size = shops.size();
		if (size == 0) {
			shopsContainer.setVisibility(View.GONE);
		} else {
			if (shopsContainer.getChildCount() > 1) {
				shopsContainer.removeViews(1, shopsContainer.getChildCount() - 1);
			}
			View child = null;
			for (Map<String, Object> item : shops.subList(0, size > 3 ? 3 : size)) {
				child = getLayoutInflater().inflate(R.layout.double_line_item2, null, false);
				shopsContainer.addView(child);
				AQuery util = new AQuery(child);
				util.id(R.id.row).tag(item).visible().clicked(this, "onShopClicked");
				util.id(android.R.id.text1).text((String) item.get("name"));
				util.id(android.R.id.text2).text((String) item.get("address"));
				// The distance line is shown only for a non-empty distance string.
				if (!TextUtils.isEmpty((String) item.get("distance"))) {
					util.id(R.id.text3).text("距离: " + item.get("distance")).visible();
				}
			}
			if (size > 3) {
				child = getLayoutInflater().inflate(R.layout.more_item2, null, false);
				shopsContainer.addView(child);
				StringBuilder params = new StringBuilder();
				for (Map<String, Object> item : shops) {
					params.append("&id=" + item.get("id"));
				}
				new AQuery(child).id(R.id.row).tag(params.length() > 0 ? (Object) params.substring(1) : "").visible().clicked(this, "onMoreShopClicked");
			}
			if (child != null) {
				child.findViewById(R.id.row).setBackgroundResource(R.drawable.preference_last_item);
			}
			shopsContainer.setVisibility(View.VISIBLE);

		}
		// Returns to the top so a coupon opened through onNewIntent is not shown at the old scroll
		// position.
		scrollView.scrollTo(0, 0);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		this.setIntent(intent);
		Uri uri = intent.getData();
		// Long.parseLong throws NumberFormatException if the id parameter is missing or not
		// numeric.
		this.couponId = Long.parseLong(uri.getQueryParameter("id"));
		// Cleared so that favorite taps are ignored until the new fetch finishes.
		this.coupon = null;
		loading.show();
		new GetCouponTask().execute(couponId);
	}

	class GetCouponTask extends ApiTask<Api> {
		private CouponActivity activity;

		private GetCouponTask() {
			activity = CouponActivity.this;
		}

		@Override
		protected final void executeApi(Object... params) {
			message = api.fetchCoupon((Number) params[0]);
		}

		@Override
		protected final void onResult(JSONMessage message) {
			if (message.getStatus() != 0) {
				activity.info.showText((String) message.getMessage());
				activity.loading.hide();
			} else {
				Map<String, Object> coupon = (Map<String, Object>) message.getMessage();
				activity.bind(coupon);
				// A missing or unconvertible favorited value counts as false.
				boolean favorited = Utils.convertTo(coupon.get("favorited"), false);
				activity.favoriteButton.setSelected(favorited);
				if(favorited)
					activity.favoriteButton.setText("已收藏");
				else{
					activity.favoriteButton.setText("收藏");
				}
				// If the picture is still downloading, the loading screen stays until onImageLoad
				// hides it.
				if (!activity.image.isLoading())
					activity.loading.hide();
				activity.toolbar.setVisibility(View.VISIBLE);
			}

		}
	}

	@InjectView(R.id.btn_favorite)
	TextView favoriteButton;

	@InjectView(R.id.other)
	private TextView otherView;

	/**
	 * 收藏优惠券
	 * 
	 * @param view
	 */
	public void doFavorite(View view) {
		// Same login rule as elsewhere: with no user.uid, dialog 1 and a toast are shown.
		if (!Configuration.containsKey("user.uid")) {
			showDialog(1);
			Toast.makeText(this, "本操作需要登录", Toast.LENGTH_LONG).show();
		} else if (coupon != null) {
			// Toggles the favorite. An already favorited coupon runs the drop task, otherwise the
			// add task runs. Each callback, on status 0, updates the button, the map's favorited
			// flag and shows a toast, then returns false; any other status returns true.
			if (Utils.convertTo(coupon.get("favorited"), false)) {
				final CouponActivity activity = this;
				new CommonTask.DropFavoriteCouponTask(new TaskCallback() {
					@Override
					public boolean shouldProcess(JSONMessage threadMessage) {
						if (threadMessage.getStatus() == 0) {
							activity.favoriteButton.setSelected(false);
							activity.favoriteButton.setText("收藏");
							activity.coupon.put("favorited", false);
							Toast.makeText(activity, "已取消收藏: " + activity.coupon.get("name"), Toast.LENGTH_LONG).show();
							return false;
						} else {
							return true;
						}
					}
				}).execute(couponId);
			} else {
				final CouponActivity activity = this;
				new CommonTask.AddFavoriteCouponTask(new TaskCallback() {
					@Override
					public boolean shouldProcess(JSONMessage threadMessage) {
						if (threadMessage.getStatus() == 0) {
							activity.favoriteButton.setSelected(true);
							activity.favoriteButton.setText("已收藏");
							activity.coupon.put("favorited", true);
							Toast.makeText(activity, "收藏成功: " + activity.coupon.get("name"), Toast.LENGTH_LONG).show();
							return false;
						} else {
							return true;
						}
					}

				}).execute(couponId);
			}
		}
	}

	/**
	 * 分享给朋友
	 * 
	 * @param view
	 */
	public void doSend(View view) {
		// The progress dialog is attached to the task, which then controls it while the share
		// runs.
		ShareTask task = new ShareTask();
		ProgressDialog dialog = ProgressDialog.show(this, "", "请稍候...");
		task.attachProgressDialog(dialog);
		task.execute();
	}

	class ShareTask extends ApiTask<Api> {
		private CouponActivity activity;

		private ShareTask() {
			activity = CouponActivity.this;
		}

		@Override
		protected final void executeApi(Object... params) {
			try {
				// %d needs the id to be an integral number. Otherwise String.format throws, the
				// outer catch runs and the result becomes FAILED.
				String url = String.format("【%s】%s—城市生活优惠券 http://deals.example/show/%d.html", activity.coupon.get("shop"),
						activity.coupon.get("name"), activity.coupon.get("id"));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra("sms_body", url);
				intent.putExtra(Intent.EXTRA_SUBJECT, "城市生活优惠券");
				intent.putExtra(Intent.EXTRA_TEXT, url);
				intent.setType("text/plain");
				try {
					// The picture is attached only when network images are enabled, the image has
					// finished loading and it is visible. The inner catch swallows any failure
					// here, so a text-only share still goes ahead.
					if (!Pref.getBoolean(activity, Pref.preferencesName, "disable_image", false)&&!activity.image.isLoading() && activity.image.getVisibility() == View.VISIBLE) {
						// The bitmap is inserted into MediaStore once per bound coupon and reused
						// on later shares.
						if (activity.shareImageUri == null) {
							BitmapDrawable drawable = (BitmapDrawable) activity.image.getDrawable();
							String imgPath = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
									drawable.getBitmap(), "", "");
							activity.shareImageUri = Uri.parse(imgPath);
						}
						intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
						intent.setType("image/jpeg");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				} catch (Exception e) {
				}
				activity.startActivity(intent);
				defaultResult = TaskResult.OK;
			} catch (Exception e) {
				e.printStackTrace();
				defaultResult = TaskResult.FAILED;
			}
		}
		@Override
		protected final boolean shouldShowErrorToast() {
			// Shows its own toast when sharing failed and returns false so no other error toast is
			// shown.
			if (defaultResult == TaskResult.FAILED) {
				Toast.makeText(activity, "您的手机不支持分享功能", Toast.LENGTH_LONG).show();
			}
			return false;
		}

	}

	public void doDownload(View view) {
		// A missing downloadable flag counts as not downloadable.
		Boolean downloadable = (Boolean) coupon.get("downloadable");
		Number climit = (Number) coupon.get("climit");
		String downloadableNotice = (String) coupon.get("downloadable_notice");
		if(downloadable == null) {
			downloadable = false;
		}
		// climit 3 requires login. Otherwise, a coupon that is not downloadable shows only its
		// notice, when it has one.
		if ((climit == null ? 0 : climit.intValue()) == 3 && !Configuration.containsKey("user.uid")) {
			showDialog(1);
		} else if (!downloadable) {
			if (!TextUtils.isEmpty(downloadableNotice)) {
				Toast.makeText(this, downloadableNotice, Toast.LENGTH_LONG).show();
			}
		} else {
			// The map is copied into a HashMap so it can go into the intent as a Serializable
			// extra. The download screen uses request code 1.
			HashMap<String, Object> itemData = new HashMap<String, Object>(this.coupon);
			Intent intent = new Intent(Intent.ACTION_VIEW, Utils.buildAppUri("coupon_download"));
			intent.putExtra("coupon", itemData);
			startActivityForResult(intent, 1);
		}
	}

	public void onShopClicked(View view) {
		// The tag is the shop's item map set in bind.
		Map<String, Object> params = (Map<String, Object>) view.getTag();
		Uri uri = Utils.appUriBuilder("shop").appendQueryParameter("id", params.get("id").toString()).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void onCouponClicked(View view) {
		Map<String, Object> params = (Map<String, Object>) view.getTag();
		Uri uri = Utils.appUriBuilder("coupon").appendQueryParameter("id", params.get("id").toString()).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void onMoreShopClicked(View view) {
		// The tag is the prebuilt "id=...&id=..." string, which becomes the encoded query as is.
		Uri uri = Utils.appUriBuilder("shop_list").encodedQuery(view.getTag().toString()).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void onMoreCouponClicked(View view) {
		Uri uri = Utils.appUriBuilder("coupon_list").encodedQuery(view.getTag().toString()).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// An OK result from coupon_download reloads the current coupon through onNewIntent.
			if (resultCode == RESULT_OK) {
				loading.show();
				onNewIntent(getIntent());
			}
			break;
		}
	}

	@Override
	public void onImageLoad(RemoteImageView r, String url, Bitmap bm) {
		loading.hide();
	}

}
