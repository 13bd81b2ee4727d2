/*
 * Registers a new account from a form. onCreate binds the submit button and, 50 ms later, fills
 * the username and email from the launching URI's query. Submit checks each field in order and
 * builds a query string. It then logs out any current user, broadcasts "logout_success", and posts
 * the form to the register endpoint with onHandleRegisterCallback as the reply handler. On status
 * 0 the callback logs in through LoginDialog with the entered name and password, and closes this
 * screen from the Runnable it passes. Each tracked method or call first hands a JoinPoint to a
 * tracing aspect.
 */
package cn.dordator.lbs.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackBroadCast;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.GJSubtitleEditor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 
 * 用户注册页面
 * 
 * 
 */
public class RegisterActivity extends BaseActivity {

	public final static int STEP_ONE = 1;
	public final static int STEP_TWO = 2;
	public final static int STEP_THREE = 3;

	static {
		initJoinPoints();
	}

	// 统计切面使用的连接点
	private static void initJoinPoints() {
		Factory factory = new Factory("RegisterActivity.java", RegisterActivity.class);
		sendBroadcastJoinPoint = factory.makeSJP("method-call",
				factory.makeMethodSig("9", "sendBroadcast", "cn.dordator.lbs.common.Q",
				"android.content.Context:java.lang.String:java.lang.String", "context:action:query", "", "void"), 79);
		submitJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleSubmitClicked", "cn.dordator.lbs.ui.RegisterActivity", "", "", "", "void"), 47);
		registerCallbackJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleRegisterCallback", "cn.dordator.lbs.ui.RegisterActivity",
				"java.lang.String:cn.dordator.lbs.bean.Result", "url:ret", "", "void"), 87);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setTitle("用户注册");
		this.setContentLayout(R.layout.activity_register);

		aQuery.find(R.id.btn_submit).clicked(this, "onHandleSubmitClicked");
		// Prefilling is posted to uiHandler rather than run inline, so it happens after onCreate
		// returns.
		this.uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				RegisterActivity.this.prefillFromIntent();

			}
		}, 50);
	}

	public void prefillFromIntent(){

		// Expects the intent to carry a data URI; only non-empty username and email parameters
		// overwrite the fields.
		String username = this.getIntent().getData()
				.getQueryParameter("username");
		if (!TextUtils.isEmpty(username)) {
			((GJSubtitleEditor) aQuery.find(R.id.txt_username)
					.getView()).setText(username);
		}

		String email = this.getIntent().getData()
				.getQueryParameter("email");
		if (!TextUtils.isEmpty(email)) {
			((GJSubtitleEditor) aQuery.find(R.id.txt_email)
					.getView()).setText(email);
		}
	}
	
	private static JoinPoint.StaticPart submitJoinPoint;

	public void onHandleSubmitClicked() {
		JoinPoint joinPoint = Factory.makeJP(submitJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(submitJoinPoint, joinPoint);

		// 主动去判断用户的输入情况, 如果输入了必要的信息, 则进入下一个步骤;
		StringBuilder sb = new StringBuilder();

		// Checks stop at the first empty or mismatched field with that field's toast, so nothing
		// is sent and no logout happens until all of them pass.
		String username = ((GJSubtitleEditor) aQuery.find(R.id.txt_username)
				.getView()).getText().toString();
		if (TextUtils.isEmpty(username)) {
			UIHelper.showShortToastRes(this, R.string.msg_register_username);
			return;
		}
		sb.append("&").append("nickname=").append(Uri.encode(username.trim()));

		String pwd = ((GJSubtitleEditor) aQuery.find(R.id.txt_password)
				.getView()).getText().toString();
		if (TextUtils.isEmpty(pwd)) {
			UIHelper.showShortToastRes(this, R.string.msg_register_password);
			return;
		}
		sb.append("&").append("password=").append(Uri.encode(pwd.trim()));

		String confirm_pass = ((GJSubtitleEditor) aQuery.find(R.id.txt_confirm)
				.getView()).getText().toString();
		if (TextUtils.isEmpty(confirm_pass)) {
			UIHelper.showShortToastRes(this, R.string.msg_register_confirm_password);
			return;
		}

		// The confirmation is only compared with the untrimmed password text; it is not added to
		// the query.
		if (!confirm_pass.equals(((GJSubtitleEditor) aQuery
				.find(R.id.txt_password).getView()).getText().toString())) {
			UIHelper.showShortToastRes(this, R.string.msg_password_not_the_same);
			return;
		}
		
		

		String email = ((GJSubtitleEditor) aQuery.find(R.id.txt_email)
				.getView()).getText().toString();
		if (TextUtils.isEmpty(email)) {
			UIHelper.showShortToastRes(this, R.string.msg_register_email);
			return;
		}
		sb.append("&").append("email=").append(Uri.encode(email.trim()));
		
		// 注册之前，尝试清空当前已经登录的用户信息
		AppContext.logout();		
		AppContext.logout();
		// The broadcast is traced with the same arguments just before it is sent.
		TrackBroadCast.aspectOf().traceSend(sendBroadcastJoinPoint, Factory.makeJP(sendBroadcastJoinPoint, this, null, new Object[]{this, "logout_success",null}));
		Q.sendBroadcast(this, "logout_success",
				null);
		
		String url = String.format("http://%s/news/LsAccount/ajax/tap/register","portal.example");

		// The progress dialog is attached to aQuery for this request, and the reply comes back by
		// name to onHandleRegisterCallback.
		Q.ajax(aQuery.progress(UIHelper.createProgressDialog(this, "正在注册, 请稍后...")), url,
				StringUtils.parseQueryDecoded(sb.substring(1), true), this, "onHandleRegisterCallback");
	}

	private static JoinPoint.StaticPart sendBroadcastJoinPoint;

	private static JoinPoint.StaticPart registerCallbackJoinPoint;

	public void onHandleRegisterCallback(String url, Result ret) {
		JoinPoint joinPoint = Factory.makeJP(registerCallbackJoinPoint, this, this, url, ret);
		TrackUIEvent.aspectOf().traceHandle(registerCallbackJoinPoint, joinPoint);

		// Status 0 means success. Any other status shows the message from the result and leaves
		// the form as it is.
		if (ret.getStatus() == 0) {

			UIHelper.showShortToast(this, "恭喜, 注册成功!");

			String username = ((GJSubtitleEditor) aQuery.find(R.id.txt_username)
					.getView()).getText().toString();
			// The password is trimmed as it was when sent, so the login uses the same text that
			// was registered.
			String password = ((GJSubtitleEditor) aQuery.find(R.id.txt_password)
					.getView()).getText().toString().trim();

			// finish runs from the Runnable handed to login, not right away.
			LoginDialog loginDialog = new LoginDialog(this, "");
			loginDialog.login(username, password, new Runnable() {

				@Override
				public void run() {

					RegisterActivity.this.finish();

				}
			});

		} else {
			UIHelper.showShortToast(this, ret.getMessage());
			return;
		}
	}

}
