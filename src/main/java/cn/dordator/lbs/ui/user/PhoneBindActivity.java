/*
 * Binds a phone number to the logged-in account in two steps: first request a verification code
 * for the entered number, then submit the number with that code. Both buttons first check the
 * number against an 11-digit pattern in showNoNetwork. A successful code request starts a
 * one-second timer that counts down a value kept in the button's tag, starting at 60, and
 * re-enables the button at zero. A successful bind stores the number in the cached user, returns
 * RESULT_OK and closes. onDestroy stops countdownThread.
 */
package cn.dordator.lbs.ui.user;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.User;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.GJSubtitleEditor;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 绑定手机号Activity
 * 
 */
public class PhoneBindActivity extends BaseActivity {

	private Button checkCodeButton;
	private GJSubtitleEditor phoneEditor;
	private GJSubtitleEditor checkCodeEditor;

	/**
	 * Number sent with the bind request, kept so the callback stores exactly what was submitted
	 * even if the field changed meanwhile.
	 */
	private String pendingPhone;
	/**
	 * Countdown timer started after a code is sent; stopped when the count reaches zero or in
	 * onDestroy.
	 */
	private Thread countdownThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("手机绑定");
		setContentLayout(R.layout.activity_phone_bind);
		phoneEditor = Q.cast(aQuery.find(R.id.phone).getView());
		checkCodeEditor = Q.cast(aQuery.find(R.id.checkcode)
				.getView());
		checkCodeButton = aQuery.find(R.id.get_checkcode).getButton();
		aQuery.find(R.id.user_name).text(AppContext.getCurrentUser().username);
		if (TextUtils.isEmpty(AppContext.getCurrentUser().mobilePhone)) {
			aQuery.find(R.id.mobile_bind_prompt).text("您的账号尚未绑定手机");
			aQuery.find(R.id.reward).text(
					Html.fromHtml("首次绑定手机可获得<font color='#FF7417'>20</font>个万家币奖励"));
		} else {
			aQuery.find(R.id.mobile_bind_prompt).text(
					"您当前绑定的手机号为: " + AppContext.getCurrentUser().mobilePhone);
			aQuery.find(R.id.reward).text("您可以重新绑定手机号");
		}

		aQuery.find(R.id.get_checkcode).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showNoNetwork()) {
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("mobile_phone",
							phoneEditor.getText().trim());
					// The reply is routed by name to this listener's onHandleAjaxCallback.
					Q.ajax(aQuery,
							URLs.apiUrl("inner/getUserMobileBindCode"),
							paramMap, this, "onHandleAjaxCallback");

					// The button stays disabled until the reply arrives, which blocks repeated
					// code requests.
					checkCodeButton.setText("正在获取...");
					checkCodeButton.setEnabled(false);
				}
			}

			private void onHandleAjaxCallback(String url, Result ret) {
				UIHelper.showShortToast(getContext2(), ret.getMessageString());
				if (ret.getStatus() == 0) {
					checkCodeEditor.getEditText().setText("");
					checkCodeEditor.requestFocus();
					// The remaining seconds are kept in the button's tag, so each tick reads the
					// value and stores it decremented.
					checkCodeButton.setTag(R.id.tag_1, 60);// 60秒倒计时
					countdownThread = Q.startTimer(new Runnable() {
						@Override
						public void run() {
							if (checkCodeButton != null) {
								// The tick posts to the button so the view is changed on the UI
								// thread.
								checkCodeButton.post(new Runnable() {
									@Override
									public void run() {
										int t = Utils.toInt(checkCodeButton
												.getTag(R.id.tag_1));
										// Example: successive ticks show 60, 59, down to 1. The
										// tick that reads 0 restores the label, enables the button
										// and stops the timer.
										if (t <= 0) {
											checkCodeButton.setText("获取验证码");
											checkCodeButton.setEnabled(true);
											Q.stopTimer(countdownThread);
										} else {
											checkCodeButton.setText(t
													+ "秒后可重新获取");
										}
										checkCodeButton.setTag(R.id.tag_1,
												t - 1);
									}
								});
							}
						}
					}, "run", 1000);
				} else {
					// On failure the button is restored at once so the user can retry.
					checkCodeButton.setText("获取验证码");
					checkCodeButton.setEnabled(true);
				}
			};
		});
		aQuery.find(R.id.submit).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String checkCode = checkCodeEditor.getText().trim();
				if (TextUtils.isEmpty(checkCode)) {
					UIHelper.showShortToast(getContext2(), "请输出验证码");
				} else {
					if (showNoNetwork()) {
						Map<String, String> paramMap = new HashMap<String, String>();
						pendingPhone = phoneEditor.getText().trim();
						paramMap.put("mobile_phone", pendingPhone);
						paramMap.put("checkcode", checkCode);

						Q.ajax(aQuery,
								URLs.apiUrl("inner/bindUserMobile"),
								paramMap, this, "onHandleAjaxCallback");
					}
				}
			}

			private void onHandleAjaxCallback(String url, Result ret) {
				UIHelper.showShortToast(getContext2(), ret.getMessageString());
				if (ret.getStatus() == 0) {
					User user = AppContext.getCurrentUser();
					// The submitted number goes into the cached user, so ProfileActivity's
					// onResume shows it on return.
					user.mobilePhone = pendingPhone;
					AppContext.setUser(user);
					UIHelper.showShortToast(getActivity(), "手机绑定成功");
					setResult(RESULT_OK);
					finish();
				}
			}

		});
	}

	@Override
	protected void onDestroy() {
		if (countdownThread != null) {
			Q.stopTimer(countdownThread);
		}
		super.onDestroy();
	}

	// 校验手机号格式, 不合法时提示并返回false
	private boolean showNoNetwork() {
		boolean success = true;

		// Accepts only a 1 followed by exactly ten digits; the anchors make find() match the whole
		// trimmed text, so ten or twelve digits fail.
		Pattern p = Pattern.compile("^1\\d{10}$");
		Matcher mg = p.matcher(phoneEditor.getText().trim());
		if (!mg.find()) {
			UIHelper.showShortToast(getContext2(), "请输出正确的手机号码");
			phoneEditor.requestFocus();
			success = false;
		}

		return success;
	}

}
