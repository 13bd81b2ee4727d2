package cn.dordator.lbs.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

/**
 * 登录页面（页面 "login"，username= 填入账号）：显示登录对话框，登录成功后以 RESULT_OK 关闭，取消则直接关闭。
 */
public class LoginActivity extends BaseActivity {

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Q.parseAction(intent.getData()) == 257) {
				LoginActivity.this.setResult(RESULT_OK);
			}
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Q.registerReceiver(this, 257, "login_success", loginReceiver);
		Q.registerReceiver(this, 258, "login_cancel", loginReceiver);
		new LoginDialog(this, getIntent().getData() == null ? null : getIntent().getData().getQueryParameter("username"))
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		Q.unregisterReceiver(this, loginReceiver);
		super.onDestroy();
	}
}
