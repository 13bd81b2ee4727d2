/*
 * Lets the user file a complaint about the shop whose id arrives as a long extra. The user picks a
 * category from a single-choice dialog and enters a phone number prefilled from the current user.
 * Submit requires both a category and a phone number, then posts the type, phone, free-text
 * content and shop_id to card/feedback. On success it shows a toast and closes the screen.
 */
package cn.dordator.lbs.ui.card;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.Q.DefaultAjaxCallback;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.GJSubtitleEditor;
import cn.dordator.lbs.widget.SingleChoiceDialogTrigger;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity {

	private long shopId;
	/**
	 * Stays null until a category is picked, which blocks submitting.
	 */
	private String selectedType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("消费投诉");
		setContentLayout(R.layout.activity_card_feedback);

		shopId = getLongExtra();

		final SingleChoiceDialogTrigger type = Q
				.cast(aQuery.find(R.id.type).getView());
		type.setPrompt("投诉类别");
		final String[] options = { "商家不承认会员卡", "折扣与会员卡描述不符", "其它原因" };
		// -1 is passed as the initial choice; the listener stores the chosen label itself, which
		// is then sent as the type.
		type.setItems(options, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedType = options[which];
			}
		});

		final GJSubtitleEditor phone = Q
				.cast(aQuery.find(R.id.phone).getView());
		phone.setText(Utils.toSafeString(AppContext.getCurrentUser().mobilePhone));

		aQuery.find(R.id.submit).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Category is checked before phone, so only one toast shows at a time; the content
				// field may be empty.
				if (TextUtils.isEmpty(selectedType)) {
					UIHelper.showShortToast(getContext2(), "请选择投诉类别");
				} else if (TextUtils.isEmpty(phone.getText())) {
					UIHelper.showShortToast(getContext2(), "请输入联系电话");
				} else {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("type", selectedType);
					params.put("phone", phone.getText());
					params.put("content", aQuery.find(R.id.content).getText());
					params.put("shop_id", shopId);

					Q.ajax(aQuery.progress(UIHelper
							.createProgressDialog(getContext2(),
									"正在提交信息, 请稍后...")), URLs
							.apiUrl("card/feedback"), params,
							new DefaultAjaxCallback(getContext2()) {
								@Override
								public void onHandleSuccess(String url,
										Result result) {
									UIHelper.showShortToast(getContext2(),
											"您的投诉已提交");
									// The screen closes only on success; on failure the user's
									// input stays for another try.
									FeedbackActivity.this.finish();
								}
							});
				}
			}
		});
	}
}
