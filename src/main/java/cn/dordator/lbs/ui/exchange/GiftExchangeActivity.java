/*
 * Shows one gift's name, exchanged and remaining counts, the user's coin balance and the gift's
 * cost, and pre-fills name, phone and address from the current user. The exchange button checks
 * that name, phone and address are non-empty, in that order, then shows a confirmation dialog.
 * Confirming posts the contact fields and gift id to exchange/exchange. On success it refreshes
 * the profile, broadcasts "user_exchange_exchanged", shows a toast and closes the screen; on
 * failure it toasts the server message and stays open.
 */
package cn.dordator.lbs.ui.exchange;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.entity.Gift;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.GJSubtitleEditor;

import java.util.HashMap;
import java.util.Map;

public class GiftExchangeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("兑换商城");
		setContentLayout(R.layout.activity_giftexchange);
		// The gift comes from the launching intent and is dereferenced at once, so callers must
		// always pass a Gift extra.
		final Gift gift = getExtraByType(Gift.class);
		aQuery.find(R.id.name).text(gift.getName());
		aQuery.find(R.id.count_exchanged).text(
				Html.fromHtml(String.format("兑换数量: <font color='%s'>%d</font>",
						"#0B6499", gift.getExchanged())));
		aQuery.find(R.id.count_left).text(
				Html.fromHtml(String.format("剩余数量: <font color='%s'>%d</font>",
						"#0B6499", gift.getLeft())));
		aQuery.find(R.id.money_all)
				.text(Html.fromHtml(
						String.format("您的万家币金额: <font color='%s'>%d</font>",
								"#A93737", AppContext.getCurrentUser().fortune)));
		aQuery.find(R.id.money_needed).text(
				Html.fromHtml(String.format("需消耗万家币: <font color='%s'>%d</font>",
						"#A93737", gift.getValue())));

		((GJSubtitleEditor) aQuery.find(R.id.user_name).getView())
				.setText(AppContext.getCurrentUser().realname);
		((GJSubtitleEditor) aQuery.find(R.id.user_phone).getView())
				.setText(AppContext.getCurrentUser().mobilePhone);
		((GJSubtitleEditor) aQuery.find(R.id.user_address).getView())
				.setText(AppContext.getCurrentUser().address);
		((GJSubtitleEditor) aQuery.find(R.id.user_address).getView())
				.getEditText().setOnEditorActionListener(
						new TextView.OnEditorActionListener() {

							// Any editor action on the address field, such as pressing done,
							// clicks the exchange button, so it runs the same validation and
							// confirmation path; returning true consumes the key.
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								aQuery.find(R.id.exchange).click();
								return true;
							}

						});
		// The dialog is built once and reused on every exchange click, so its message keeps the
		// gift name and cost as they were when the screen was created.
		final Dialog dialog = UIHelper
				.createAlertDialogBuilder((Context) this)
				.setTitle(R.string.app_name)
				.setMessage(
						String.format("您兑换的 %s, 需要消耗 %s 万家币. 确定要兑换吗?",
								gift.getName(), gift.getValue()))
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The fields are read when the user confirms, not when the dialog was
						// built, so edits made after pre-filling are what get sent.
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("realname", getInputText(R.id.user_name));
						params.put("address", getInputText(R.id.user_address));
						params.put("mobile", getInputText(R.id.user_phone));
						params.put("gift_id", gift.getId());
						Q.ajax(
								aQuery.progress(UIHelper.createProgressDialog(
										getContext2(), "正在提交信息, 请稍后...")),
								URLs.apiUrl("exchange/exchange"), params,
								new Q.DefaultAjaxCallback(getContext2()) {
									@Override
									public void onHandleSuccess(String url,
											Result res) {
										// A response that arrives but reports failure keeps the
										// screen open so the user can correct the fields and
										// retry.
										if (!res.isSuccess()) {
											UIHelper.showToast(getContext2(),
													res.getMessageString(),
													1);
										} else {
											// The profile is re-fetched so the stored coin balance
											// reflects the deduction, and the broadcast lets other
											// screens reload their gift lists.
											AppContext.instance.fetchProfile();
											Q.sendBroadcast(getContext2(),
													"user_exchange_exchanged");
											UIHelper.showToast(getContext2(),
													"兑换成功, 请等待我们工作人员和您联系",
													1);
											GiftExchangeActivity.this.finish();
										}
									}
								});
					}
				}).create();

		// 兑换
		aQuery.find(R.id.exchange).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the first empty field gets a toast; the dialog is shown only once all three
				// are filled.
				if (TextUtils.isEmpty(getInputText(R.id.user_name))) {
					UIHelper.showShortToast(getContext2(), "请填写您的姓名");
				} else if (TextUtils.isEmpty(getInputText(R.id.user_phone))) {
					UIHelper.showShortToast(getContext2(), "请填写您的联系电话");
				} else if (TextUtils.isEmpty(getInputText(R.id.user_address))) {
					UIHelper.showShortToast(getContext2(), "请填写您的联系地址");
				} else {
					Q.query(getContext2()).show(dialog);
				}

			}
		});
	}

	/**
	 * Casts without checking, so every id passed here must belong to a GJSubtitleEditor in the
	 * layout.
	 */
	private String getInputText(int id) {
		return ((GJSubtitleEditor) Q.cast(aQuery.find(id).getView())).getText();
	}
}
