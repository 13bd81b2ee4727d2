/*
 * Shows the details of one discount, fetched by the id taken from the launching URI. onCreate
 * scales the two recommend drawables, shows the loading screen and runs GetDiscountTask. Its
 * onResult either shows the error text or hands the payload map to bindData, which fills the
 * views, hides empty rows and stores the map in discountData. doMap, doDial and the shop action
 * read discountData later, so doMap and doDial do nothing until a successful load. doVote maps the
 * tapped label to a vote type from 1 to 3 and runs DiscountVoteTask, which writes the returned
 * count back into that label.
 */
package cn.dordator.lbs.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.dordator.http.JSONMessage;
import cn.dordator.inject.InjectSection;
import cn.dordator.inject.InjectUri;
import cn.dordator.lbs.Api;
import cn.dordator.lbs.R;
import cn.dordator.lbs.section.DiscountList;
import cn.dordator.section.InfoScreen;
import cn.dordator.section.LoadingScreen;
import cn.dordator.task.ApiTask;
import cn.dordator.util.Utils;

import com.markupartist.android.widget.ActionBar;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView(R.layout.discount)
public class DiscountActivity extends BaseActivity {
	@InjectUri("id")
	private long discountId;
	@InjectSection(R.id.loading)
	LoadingScreen loading;
	@InjectSection(R.id.info)
	InfoScreen info;
	@InjectView(R.id.title)
	private TextView titleView;
	@InjectView(R.id.img)
	private TextView imageView;
	@InjectView(R.id.expire)
	private TextView expireView;
	@InjectView(R.id.type)
	private TextView typeView;
	@InjectView(R.id.name)
	private TextView nameView;
	@InjectView(R.id.phone1)
	private TextView phoneView;
	@InjectView(R.id.address1)
	private TextView addressView;
	@InjectView(R.id.stars)
	private TextView starsView;
	@InjectView(R.id.distance)
	private TextView distanceView;
	@InjectView(R.id.recommend_desc)
	private TextView recommendDescView;
	@InjectView(R.id.vote1)
	TextView vote1Text;
	@InjectView(R.id.vote2)
	TextView vote2Text;
	@InjectView(R.id.vote3)
	TextView vote3Text;
	@InjectResource(R.drawable.recommend)
	private Drawable recommendDrawable;
	@InjectResource(R.drawable.recommend_1)
	private Drawable recommendDrawable1;
	Map<String, Object> discountData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ImageSpan sizes itself from the drawable bounds, so both star images are shrunk to 45%
		// of their intrinsic size before bindData uses them. For example, a 40x40 image becomes
		// 18x18 after int truncation.
		recommendDrawable.setBounds(
				0,
				0,
				(int) (recommendDrawable.getIntrinsicWidth() * 0.45),
				(int) (recommendDrawable.getIntrinsicHeight() * 0.45));
		recommendDrawable1.setBounds(
				0,
				0,
				(int) (recommendDrawable1.getIntrinsicWidth() * 0.45),
				(int) (recommendDrawable1.getIntrinsicHeight() * 0.45));
		setTitle("折扣信息");

		loading.show();
		// discountId comes from the "id" query parameter of the launching URI and reaches
		// executeApi as params[0].
		new GetDiscountTask().execute(discountId);
	}

	class GetDiscountTask extends ApiTask<Api> {
		@Override
		protected void executeApi(Object... params) {
			message = api.fetchDiscount((Number) params[0]);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onResult(JSONMessage message) {
			// A nonzero status means failure, and the payload is then shown as plain error text
			// instead of a map.
			if (message.getStatus() != 0) {
				loading.hide();
				info.showText((String) message.getMessage());
				return;
			}
			bindData((Map<String, Object>) message.getMessage());
		}

	}

	@SuppressWarnings("unchecked")
	public void bindData(Map<String, Object> discount) {
		Map<String, Integer> votes = (Map<String, Integer>) discount
				.get("votes");
		titleView.setText((String) discount.get("title"));
		nameView.setText((String) discount.get("name"));
		distanceView.setText(Utils.convertTo(discount.get("distance"), "--"));
		// Each non-empty type is appended with a leading "/", and substring(1) drops the first
		// one. For example, discount_type "A" and news_type "B" give "/A/B", shown as "A/B"; if
		// both are empty the row is hidden.
		String type = "";
		if (!TextUtils.isEmpty((String) discount.get("discount_type")))
			type += "/" + discount.get("discount_type");
		if (!TextUtils.isEmpty((String) discount.get("news_type")))
			type += "/" + discount.get("news_type");
		if (TextUtils.isEmpty(type))
			typeView.setVisibility(View.GONE);
		else
			typeView.setText(type.substring(1));
		expireView.setText((String) discount.get("expire"));
		phoneView.setText(Utils.convertTo(discount.get("publisher_contact"),
				"--"));
		addressView.setText(Utils.convertTo(discount.get("publisher_address"),
				"--"));
		recommendDescView.setText("点评: "
				+ (String) discount.get("recommend_desc"));
		// A missing recommend value counts as 0, so all five stars are drawn empty (that row is
		// hidden further down anyway).
		int recommend = discount.get("recommend") == null ? 0
				: ((Number) discount.get("recommend")).intValue();
		// "指数: " takes indices 0–3, and each of the five dots at 4–8 is covered by one image span.
		// With recommend 3, indices 4–6 get the filled image and 7–8 the empty one; values of 5 or
		// more fill all five.
		SpannableString spannableRecommend = new SpannableString("指数: ..... ");
		for (int x = 0; x < 5; x++) {
			if (x < recommend)
				spannableRecommend.setSpan(new ImageSpan(recommendDrawable,
						ImageSpan.ALIGN_BASELINE), 4 + x, 4 + x + 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			else
				spannableRecommend.setSpan(new ImageSpan(recommendDrawable1,
						ImageSpan.ALIGN_BASELINE), 4 + x, 4 + x + 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		starsView.setText(spannableRecommend);
		// Each label shows the count from the votes map; DiscountVoteTask later rewrites one label
		// with the same prefix.
		vote1Text.setText("不划算(" + votes.get("vote1") + ")");
		vote2Text.setText("一般般(" + votes.get("vote2") + ")");
		vote3Text.setText("很实惠(" + votes.get("vote3") + ")");
		loading.hide();
		info.hide();
		// The "strenth" key is read as it stands. Text matching DiscountList.strengthPattern gets
		// the second background and a larger 34 size, and anything else gets 28.
		String strength = (String) discount.get("strenth");
		if (strength.matches(DiscountList.strengthPattern)) {
			imageView.setBackgroundResource(R.drawable.bg_discount_2);
			imageView.setTextSize(34);
		} else {
			imageView.setBackgroundResource(R.drawable.bg_discount_1);
			imageView.setTextSize(28);
		}
		imageView.setText(strength);
		// The map is stored only after the views are bound; from here on doMap, doDial and the
		// shop action can read it.
		discountData = discount;
		if (TextUtils.isEmpty((String) discount.get("name")))
			nameView.setVisibility(View.GONE);

		// The parent row is hidden rather than the TextView, so any label beside the value
		// disappears with it.
		if (TextUtils.isEmpty((String) discount.get("expire")))
			((View) expireView.getParent()).setVisibility(View.GONE);
		if (discount.get("recommend") == null) {
			((View) starsView.getParent()).setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty((String) discount.get("recommend_desc")))
			((View) recommendDescView.getParent()).setVisibility(View.GONE);

		// Only discounts of the shop type with a positive shop_id get the extra action. Its
		// handler reads shop_id from discountData at tap time and opens the app "shop" URI with
		// that id.
		if ("店铺".equals(discount.get("type"))
				&& discount.get("shop_id") != null
				&& ((Number) discount.get("shop_id")).intValue() > 0) {
			final DiscountActivity activity = this;
			actionBar.a(new ActionBar.a_2(
					R.drawable.action_bar_shop_detail) {
				@Override
				public final void a() {
					String shopId = activity.discountData.get("shop_id")
							.toString();
					Intent intent = new Intent(Intent.ACTION_VIEW, Utils
							.appUriBuilder("shop").appendQueryParameter("id",
									shopId).build());
					activity.startActivity(intent);
				}

			});
		}

	}

	/**
	 * Copies the name, address and both point fields into a HashMap, which is serializable, and
	 * passes it as the "data" extra to the app "map" URI.
	 */
	public void doMap(View v) {
		if (discountData != null) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", discountData.get("name"));
			item.put("address", discountData.get("address"));
			item.put("point", discountData.get("point"));
			item.put("gg_point", discountData.get("gg_point"));
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Utils.buildAppUri("map"));
			intent.putExtra("data", item);
			startActivity(intent);
		}
	}

	/**
	 * params[0] is the discount id and params[1] the vote type. executeApi keeps the type so that
	 * onResult knows which label to update.
	 */
	class DiscountVoteTask extends ApiTask<Api> {
		private DiscountActivity activity;

		private DiscountVoteTask() {
			activity = DiscountActivity.this;
		}

		private int voteType;

		@Override
		protected void executeApi(Object... params) {
			voteType = ((Number) params[1]).intValue();
			message = api.voteDiscount((Number) params[0],
					(Number) params[1]);
		}

		@Override
		protected void onResult(JSONMessage message) {
			if (message.getStatus() != 0) {
				Toast.makeText(activity, (String) message.getMessage(),
						Toast.LENGTH_LONG).show();
				return;
			}
			// On success the payload is the new count for that vote type. Types outside 1–3 leave
			// textView null, so no label changes and no thanks toast is shown.
			TextView textView = null;
			String hint = null;
			switch (voteType) {
			case 1:
				textView = activity.vote1Text;
				hint = "不划算(";
				break;
			case 2:
				textView = activity.vote2Text;
				hint = "一般般(";
				break;
			case 3:
				textView = activity.vote3Text;
				hint = "很实惠(";
				break;
			}
			if (textView != null) {
				textView.setText(hint + message.getMessage() + ")");
				Toast.makeText(activity, "谢谢您的评分!", Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Matches by view identity: only the three vote labels map to types 1–3, and any other view
	 * leaves voteId 0 and starts no task.
	 */
	public void doVote(View v) {
		int voteId = 0;
		if (v == vote1Text)
			voteId = 1;
		else if (v == vote2Text)
			voteId = 2;
		else if (v == vote3Text)
			voteId = 3;
		if (voteId > 0) {
			DiscountVoteTask task = new DiscountVoteTask();
			task.attachProgressDialog(ProgressDialog.show(this, null, "正在提交评分"));
			task.execute(discountId, voteId);
		}
	}

	/**
	 * publisher_contact is split on "; ". "123; 456" yields two choices in a list dialog whose
	 * tapped index selects the number to dial, while a single number is dialed straight away.
	 */
	public void doDial(View v) {
		if (discountData != null && discountData.get("publisher_contact") != null) {
			final DiscountActivity activity = this;
			final String[] phones = ((String) discountData
					.get("publisher_contact")).split("; ");
			if (phones.length == 1) {
				dial(phones[0]);
				return;
			}
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.dial(phones[which]);
				}
			};
			new AlertDialog.Builder(this).setItems(phones, onClickListener).create()
					.show();
		}
	}

	public void dial(String phone) {
		// 拨打电话
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + phone));
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, "您的设备不支持电话功能", Toast.LENGTH_LONG).show();
		}
	}
}
