/*
 * Shows the details of one discount. It can draw at once from a map passed in the intent's "data"
 * extra, and it always asks the "discount/detail" API for fresh details, merging the reply into
 * that same map through bindDiscount. The merged map in discountData is what the phone, map, vote
 * and action-bar handlers read later, so each of them does nothing until some data has arrived.
 * Vote buttons post to "discount/vote" and keep the clicked button in voteView so the callback can
 * update its count label.
 */
package cn.dordator.lbs.ui.discount;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.GJRowLabel;
import cn.dordator.lbs.widget.LsPreferenceButton;

import greendroid.widget.ActionBarItem;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class DiscountActivity extends BaseActivity {
	String detailQuery;
	Drawable emptyStarDrawable;
	Drawable filledStarDrawable;
	// strength texts starting with a digit or '>' get the larger badge
	String strengthPattern = "[0-9>].+";
	/**
	 * Shared by every handler: set or merged by bindDiscount, null until the intent extra or the
	 * first successful API reply supplies it.
	 */
	Map<String, Object> discountData;
	/**
	 * Holds the last clicked vote button; onHandleVoteCallback writes the returned count onto
	 * whichever button this holds when the reply arrives.
	 */
	View voteView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("折扣信息");
		setContentLayout(R.layout.activity_discount);
		// Loads and sizes the star drawables; it must run before any bindDiscount call, which puts
		// these drawables into ImageSpans.
		this.showNoNetwork();
		aQuery.find(R.id.btn_phone).clicked(this, "onHandlePhoneClicked");
		aQuery.find(R.id.btn_address).clicked(this, "onHandleMapClicked");
		aQuery.find(R.id.btn_discount_1).clicked(this, "onHandleVoteClicked");
		aQuery.find(R.id.btn_discount_2).clicked(this, "onHandleVoteClicked");
		aQuery.find(R.id.btn_discount_3).clicked(this, "onHandleVoteClicked");
		// The query string of the intent's data URI is reused as the request parameters, so the
		// intent must carry a data URI; the cached location code is appended when one exists.
		detailQuery = getIntent().getData().getQuery();
		if (AppContext.hasCache("app.data.last_location_code")) {
			detailQuery += "&location="
					+ AppContext.getConfigValue("app.data.last_location_code");
		}
		discountData = Q
				.cast(getIntent().getSerializableExtra("data"));
		// With data passed in, the page is drawn at once and the loading view is hidden; otherwise
		// it stays until the API answers.
		if (discountData != null) {
			UIHelper.hideLoadingView(getContext2());
			bindDiscount(discountData);
		} else {
			UIHelper.showLoadingView(getContext2());
		}
		// Sent even when intent data was shown, so the page is refreshed with the server's copy.
		Q
				.ajax(aQuery, URLs.apiUrl("discount/detail"), detailQuery, this,
						"onHandleAPICallback");
	}

	private void showNoNetwork() {
		emptyStarDrawable = getResources().getDrawable(R.drawable.ico_star_05);
		filledStarDrawable = getResources().getDrawable(R.drawable.ico_star_06);
		// An ImageSpan draws its drawable using these bounds, so they must be set; 45% of the
		// intrinsic size, e.g. a 40px wide star becomes 18px.
		emptyStarDrawable.setBounds(
				0,
				0,
				(int) (emptyStarDrawable.getIntrinsicWidth() * 0.45),
				(int) (emptyStarDrawable.getIntrinsicHeight() * 0.45));
		filledStarDrawable.setBounds(
				0,
				0,
				(int) (filledStarDrawable.getIntrinsicWidth() * 0.45),
				(int) (filledStarDrawable.getIntrinsicHeight() * 0.45));
	}

	/**
	 * On failure only a toast is shown; if no intent data was given, the loading view stays
	 * visible.
	 */
	public void onHandleAPICallback(String url, Result ret) {
		if (!ret.isSuccess()) {
			UIHelper.showShortToast(this, ret.getMessageString());
		} else {
			bindDiscount(ret.getMap());
			UIHelper.hideLoadingView(getContext2());
		}
	}
	
	public void onHandleVoteCallback(String url, Result ret) {
		if (!ret.isSuccess()) {
			UIHelper.showShortToast(this, ret.getMessageString());
		} else {
			// The server returns the new count as the message; the label is rebuilt from the
			// button's tag, e.g. tag "Good" and count 7 give "Good(7)".
			Number vote = ret.getMessage();
			Q.query(voteView).text(voteView.getTag() + "(" + vote.intValue() + ")");
		}
	}

	@SuppressWarnings("unchecked")
	private void bindDiscount(Map<String, Object> map) {
		// The first map is adopted as is; later maps are merged in, so keys only present in the
		// intent data survive the API refresh.
		if(discountData == null)
			discountData = map;
		else
			discountData.putAll(map);
		aQuery.find(android.R.id.text1).text(
				(String) map.get("title"));
		String strenth = Q.cast(map.get("strenth"));
		if (!TextUtils.isEmpty(strenth)) {
			aQuery.find(android.R.id.icon).visible();
			// The pattern needs at least two characters, so "85" or ">5" get the larger badge but
			// a lone "8" gets the smaller one.
			if (strenth.matches(strengthPattern)) {
				aQuery.find(android.R.id.icon).visible().textSize(20)
						.text(strenth)
						.background(R.drawable.bg_discount_2);
			} else {
				aQuery.find(android.R.id.icon).visible().textSize(16)
						.text(strenth)
						.background(R.drawable.bg_discount_1);
			}
		} else {
			aQuery.find(android.R.id.icon).gone();
		}
		((GJRowLabel) Q.cast(aQuery.find(R.id.expire).getView())).setText((String) map.get("expire"));
		GJRowLabel shopType = Q.cast(aQuery.find(R.id.shop).getView());
				shopType.setLabel((String) map.get("type"));
				shopType.setText((String) map.get("name"));
		// Cleared before adding so repeated binds (intent data, then API reply) never stack
		// duplicate action-bar items.
		this.clearActionBarItems();
		if ("店铺".equals(map.get("type"))) {
			addItem2((String)map.get("type"));
		}
		// Each part gets a leading slash and substring(1) drops the first, e.g. parts "A" and "B"
		// give "/A/B" then "A/B".
		String topic = "";
		String type = Q.cast(map.get("discount_type"));
		if (!TextUtils.isEmpty(type)) {
			topic += "/" + type;
		}
		type = Q.cast(map.get("news_type"));
		if (!TextUtils.isEmpty(type)) {
			topic += "/" + type;
		}
		if (!TextUtils.isEmpty(topic)) {
			((GJRowLabel) Q
					.cast(aQuery
							.find(R.id.category).visible().getView()))
					.setText(topic.substring(1));
		} else {
			aQuery.find(R.id.category).gone();
		}
		// Missing recommend counts as 0 stars; values above 5 fill all five and values below 1
		// fill none.
		int recommend = 0;
		Number n = Q.cast(map.get("recommend"));
		if (n != null) {
			recommend = n.intValue();
		}
		// Each of the five dots is replaced by a star ImageSpan aligned to the baseline (1); the
		// trailing space has no span.
		SpannableString charSequence = new SpannableString("..... ");
		for (int i = 0; i < 5; i++) {
			if (i < recommend) {
				charSequence.setSpan(new ImageSpan(filledStarDrawable, 1), i,
						i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				charSequence.setSpan(new ImageSpan(emptyStarDrawable, 1), i,
						i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		((GJRowLabel) Q
						.cast(aQuery
								.find(R.id.stars).getView()))
						.setText(charSequence);
		// With a description the stars row uses the middle-row background and no margin; without
		// one it becomes the last row with a bottom margin of 10.
		String desc = Q.cast(map.get("recommend_desc"));
		if (!TextUtils.isEmpty(desc)) {
			GJRowLabel rowLabel = Q.cast(aQuery.find(R.id.desc).visible().getView());
			rowLabel.setText(desc.trim());
			rowLabel.getTextView().setLineSpacing(0, 1.2f); 
			aQuery.find(R.id.stars).background(R.drawable.ic_preference_normal).margin(0, 0, 0, 0);
		} else {
			aQuery.find(R.id.desc).gone();
			aQuery.find(R.id.stars)
					.background(R.drawable.ic_preference_last_normal).margin(0, 0, 0, 10);
		}
		// Collects the visible buttons in the order phone, address, distance, so the first and
		// last can be given end borders below.
		LinkedList<LsPreferenceButton> rowbuttons = new LinkedList<LsPreferenceButton>();
		rowbuttons.clear();
		String phone = Q.cast(map.get("publisher_contact"));
		if (!TextUtils.isEmpty(phone)) {
			LsPreferenceButton btn = Q.cast(aQuery
					.find(R.id.btn_phone).visible().getView());
			rowbuttons.add(btn);
			btn.setText(phone);
		} else {
			aQuery.find(R.id.btn_phone).gone();
		}
		String address = Q.cast(map.get("publisher_address"));
		if (!TextUtils.isEmpty(address)) {
			LsPreferenceButton btn = Q.cast(aQuery
					.find(R.id.btn_address).visible().getView());
			rowbuttons.add(btn);
			btn.setText(address);
		} else {
			aQuery.find(R.id.btn_address).gone();
		}
		String distance = Q.cast(map.get("distance"));
		if (!TextUtils.isEmpty(distance)) {
			LsPreferenceButton btn = Q.cast(aQuery
					.find(R.id.btn_distance).visible().getView());
			rowbuttons.add(btn);
			btn.setText(distance);
		} else {
			aQuery.find(R.id.btn_distance).gone();
		}
		// Border types: a single button gets 3; with several, every button is first reset to 0
		// because an earlier bind may have set them, then the first gets 1 and the last 2. Only
		// the last gets the bottom margin.
		if (rowbuttons.size() == 0) {
			aQuery.find(R.id.layout2).gone();
		} else if (rowbuttons.size() == 1) {
			aQuery.find(R.id.layout2).visible();
			LsPreferenceButton btn = rowbuttons.getLast();
			btn.setBorderType(3);
			Q.query(btn).margin(0, 0, 0, 10);
		} else {
			aQuery.find(R.id.layout2).visible();
			for (LsPreferenceButton btn : rowbuttons) {
				btn.setBorderType(0);
				Q.query(btn).margin(0, 0, 0, 0);
			}
			LsPreferenceButton btn = rowbuttons.getFirst();
			btn.setBorderType(1);
			Q.query(btn).margin(0, 0, 0, 0);
			btn = rowbuttons.getLast();
			btn.setBorderType(2);
			Q.query(btn).margin(0, 0, 0, 10);
		}
		// vote1 to vote3 must be present as numbers when votes exists; each label is the button's
		// tag followed by its count.
		Map<String, Object> votes = Q.cast(map.get("votes"));
		if (votes != null) {
			aQuery.find(R.id.btn_discount_1)
					.text(aQuery.find(R.id.btn_discount_1).getTag() + "("+((Number)votes.get("vote1")).intValue() + ")");
			aQuery.find(R.id.btn_discount_2)
					.text(aQuery.find(R.id.btn_discount_2).getTag() + "("+((Number)votes.get("vote2")).intValue() + ")");
			aQuery.find(R.id.btn_discount_3)
					.text(aQuery.find(R.id.btn_discount_3).getTag() + "("+((Number)votes.get("vote3")).intValue() + ")");
		} else {
			// Concatenating with "" turns the tag object into the label text.
			aQuery.find(R.id.btn_discount_1)
					.text("" + aQuery.find(R.id.btn_discount_1).getTag());
			aQuery.find(R.id.btn_discount_2)
					.text("" + aQuery.find(R.id.btn_discount_2).getTag());
			aQuery.find(R.id.btn_discount_3)
					.text("" + aQuery.find(R.id.btn_discount_3).getTag());
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item,
			int position) {
		// Always returns true so the click is consumed; the shop page opens only when shop_id is a
		// non-zero number.
		if(discountData == null)
			return true;
		Number shopId = Q.cast(discountData.get("shop_id"));
		if(shopId == null || shopId.intValue() == 0)
			return true;
		Q.openPage(this, "shop", "id="+shopId.intValue());
		return true;
	}
	
	public void onHandlePhoneClicked(){
		if (discountData == null) {
			return;
		}
		// Only a non-empty contact reaches the dial picker.
		String contact = Q.cast(discountData.get("publisher_contact"));
		if (TextUtils.isEmpty(contact)) {
			return;
		}
		UIHelper.showDialPicker(this, contact);
	}
	
	public void onHandleMapClicked(){
		if (discountData == null) {
			return;
		}
		Map<String, Object> point = Q.cast(discountData.get("point"));
		if (point == null) {
			return;
		}
		// Locale.US keeps '.' as the decimal separator whatever the device locale; %.6f needs lat
		// and lng to be floating-point values.
		Q.openUri(this, Q.buildUri("map", String.format(Locale.US, "loc=%.6f,%.6f", point.get("lat"),point.get("lng"))).buildUpon()
				.appendQueryParameter("name", String.valueOf(discountData.get("name")))
				.appendQueryParameter("address", String.valueOf(discountData.get("publisher_address"))).build());
	}
	
	public void onHandleVoteClicked(View v){
		if (discountData == null) {
			return;
		}
		// Voting needs a non-zero discount id from the loaded data.
		Number id = Q.cast(discountData.get("id"));
		if (id == null || id.intValue() == 0) {
			return;
		}
		// Maps the clicked button to a star value of 1 to 3; any other view id leaves it at 0.
		int star = 0;
		switch (v.getId()) {
		case R.id.btn_discount_1:
			star = 1;
			break;
		case R.id.btn_discount_2:
			star = 2;
			break;
		case R.id.btn_discount_3:
			star = 3;
			break;
		}
		voteView = v;
		// A progress dialog is shown while the vote request runs.
		Q
				.ajax(Q.query(this).progress(
						UIHelper.createProgressDialog(this, "请稍后...")),
						URLs.apiUrl("discount/vote"), String
								.format("id=%d&star=%d", id.intValue(), star), this,
						"onHandleVoteCallback");
	}
}
