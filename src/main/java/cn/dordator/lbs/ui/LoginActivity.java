package cn.dordator.lbs.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

/**
 * 登录页面（页面 "login"，username= 填入账号）：显示登录对话框，登录成功后以 RESULT_OK 关闭，取消则直接关闭。
 */
public class LoginActivity extends BaseActivity {

	private AlertDialog dialog;

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Q.parseAction(intent.getData()) == Cast.LOGIN_SUCCESS) {
				LoginActivity.this.setResult(RESULT_OK);
			}
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Q.registerReceiver(this, Cast.LOGIN_SUCCESS, "login_success", loginReceiver);
		Q.registerReceiver(this, Cast.LOGIN_CANCEL, "login_cancel", loginReceiver);
		showLoginDialog(getIntent().getData() == null ? null : getIntent().getData().getQueryParameter("username"));
	}

	/**
	 * The screen has nothing to tap of its own: whenever it is left without a dialog (an empty field's
	 * message closes the dialog, back on the dialog a failed login brings back) and without a login,
	 * it shows its dialog again with the account kept. 取消 closes it without a result.
	 */
	private void showLoginDialog(String account) {
		dialog = new LoginDialog(this, account).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// a login starts only with both fields filled
				if (StringUtils.isBlank(text(android.R.id.text1)) || StringUtils.isBlank(text(android.R.id.text2))) {
					showAgain();
				}
			}
		}).show();
	}

	private String text(int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			showAgain();
		}
	}

	private void showAgain() {
		if (!isFinishing() && !dialog.isShowing()) {
			showLoginDialog(text(android.R.id.text1));
		}
	}

	@Override
	protected void onDestroy() {
		Q.unregisterReceiver(this, loginReceiver);
		dialog.setOnDismissListener(null);
		dialog.dismiss();
		super.onDestroy();
	}
}
