/*
 * Shows one gift and guards its exchange button. The gift comes from an intent extra or, failing
 * that, from an "id" query parameter. Every onResume refetches it from the API and redraws it
 * through showGift, which also replaces the gift field the click checks read. A broadcast sent
 * after an exchange closes the page.
 */
package cn.dordator.lbs.ui.exchange;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.data.EntityResponse;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.Gift;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

import java.util.Calendar;

public class GiftActivity extends BaseActivity {
	private Gift gift;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("兑换商城");
		setContentLayout(R.layout.activity_gift);

		aQuery.find(R.id.exchange).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: balance, start time, end time plus one day, then stock.
				// Only when all pass does the exchange page open with this gift.
				Calendar now = Calendar.getInstance();
				if (AppContext.getCurrentUser().fortune < gift.getValue()) {
					UIHelper.showShortToast(getContext2(), "对不起，您的万家币余额不足！");
				} else if (now.before(gift.getStartedAtCal())) {
					UIHelper.showShortToast(getContext2(), "兑换尚未开始！");
				} else if (now.getTimeInMillis() >= gift.getEndedAtCal().getTimeInMillis() + 24 * 3600 * 1000L) {
					UIHelper.showShortToast(getContext2(), "兑换已经结束！");
				} else if (gift.getLeft() <= 0) {
					UIHelper.showShortToast(getContext2(), "此物品已无库存！");
				} else {
					Q.startActivity(getContext2(), ".ui.exchange.GiftExchangeActivity", gift);
				}
			}

		});

		if (getIntent().hasExtra(Gift.class.getName())) {
			gift = getExtraByType(Gift.class);
		} else {
			// 未传入礼品对象时，按链接参数中的 id 构造
			gift = new Gift();
			gift.setId(Utils.toLong(getRequiredQueryParam("id")));
		}
		showGift(gift);

		exchangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// Finishing on this broadcast closes the gift page once the exchange completes.
		Q.registerReceiver(this, -1, "user_exchange_exchanged", exchangedReceiver);
	}

	private BroadcastReceiver exchangedReceiver;
	@Override
	public void onDestroy() {
		Q.unregisterReceiver(this, exchangedReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs after onCreate, so gift and its id are set by this point. The fetched copy
		// replaces the shown gift on every resume.
		Q.ajax(aQuery, URLs.apiUrl("exchange/gift"), "id=" + gift.getId(), new Q.SimpleAjaxCallback() {
			@Override
			public void onHandleSuccess(String url, Result result) {
				GiftActivity.this.showGift(new EntityResponse(result.getRawResponse()).getEntity(Gift.class));
			}
		});
	}

	private void showGift(Gift gift) {
		this.gift = gift;
		// The image is loaded with the size parameters 280 and 160.
		UIHelper.loadImageWithParams(aQuery.find(R.id.image), this.gift.getImage(), (new float[] { 280, 160 }));
		aQuery.find(R.id.name).text(this.gift.getName());
		aQuery.find(R.id.left).text(Html.fromHtml(String.format("剩余数量: <b>%d</b>", this.gift.getLeft())));
		aQuery.find(R.id.date_range).text(Html.fromHtml(String.format("兑换时间: <b>%s 至 %s</b>", this.gift.getStartedAt(), this.gift.getEndedAt())));
		aQuery.find(R.id.value).text(Html.fromHtml(String.format("兑换金额: <font color='%s'>%d万家币</font>", "#A93737", this.gift.getValue())));
		aQuery.find(R.id.description).text(Utils.toSafeString(this.gift.getDescription()));
	}
}
