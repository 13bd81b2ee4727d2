/*
 * Common base for the app's activities. Every setContentView overload except
 * setContentViewWithNoTitle adds an action bar above the content, and views marked for section
 * injection are injected each time the content changes. MobclickAgent is told of each resume and
 * pause. Subclasses create the handler in initHandler, which onCreate calls after the superclass,
 * and the send helpers pass messages to it. shouldShowExitDialog decides whether Back opens the
 * exit dialog (id 3) and whether the action bar gets a back action. onCreateDialog maps ids 1 to 4
 * to the login, register, exit and network dialogs.
 */
package cn.dordator.lbs.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.dordator.db.Setting;
import cn.dordator.dialog.ExitDialogBuilder;
import cn.dordator.dialog.LoginDialogBuilder;
import cn.dordator.dialog.NetworkDialogBuilder;
import cn.dordator.dialog.RegisterDialogBuilder;
import cn.dordator.http.JSONMessage;
import cn.dordator.inject.DordatorInjector;
import cn.dordator.lbs.Api;
import cn.dordator.lbs.R;
import cn.dordator.service.AndroidService;
import cn.dordator.task.ApiTask;

import com.google.inject.Inject;
import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;

import roboguice.activity.RoboFragmentActivity;

public abstract class BaseActivity extends RoboFragmentActivity {
	protected Handler handler;
	@Inject
	protected AndroidService androidService;
	protected ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHandler();
	}

	/**
	 * Does nothing by default, so handler stays null and sendEmptyMessage and sendMessage return
	 * false unless a subclass assigns it here.
	 */
	protected void initHandler() {

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than 1 to 4 leaves this null, and null is returned.
		AlertDialog dialog = null;
		switch (id) {
		case 1:
			dialog = new LoginDialogBuilder(this).create();
			break;
		case 2:
			dialog = new RegisterDialogBuilder(this).create();
			break;
		case 3:
			dialog = new ExitDialogBuilder(this).create();
			break;
		case 4:
			dialog = new NetworkDialogBuilder(this).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	protected boolean shouldShowExitDialog() {
		return false;
	}

	public boolean sendEmptyMessage(int id) {
		if (handler != null) {
			return handler.sendEmptyMessage(id);
		}
		return false;
	}

	public boolean sendMessage(Message message) {
		if (handler != null) {
			return handler.sendMessage(message);
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// When no exit dialog is wanted, control falls through to default, so Back keeps its
			// usual handling.
			if (shouldShowExitDialog()) {
				showDialog(3);
				return true;
			}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Logs out through the API. On a result it removes the stored uid and password, posts message
	 * 261 to the outer activity's handler if it has one, and shows a toast.
	 */
	class AccountLogoutTask extends ApiTask<Api> {
		private BaseActivity activity = BaseActivity.this;

		@Override
		protected final void executeApi(Object... params) {
			message = api.logout();
		}

		@Override
		protected final void onResult(JSONMessage result) {
			Setting.remove("user.uid");
			Setting.remove("user.password");
			if (activity.handler != null)
				activity.handler.sendEmptyMessage(261);
			Toast.makeText(activity, "已注销登录", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 自定义actionbar
	 */
	private void setupActionBar() {
		// The content frame's first child is the layout just set, and the action bar is added to
		// the same frame next to it.
		ViewGroup contentViewGroup = (ViewGroup) findViewById(android.R.id.content);
		View currentContentView = contentViewGroup.getChildAt(0);
		final BaseActivity activity = this;
		actionBar = (ActionBar) getLayoutInflater().inflate(
				R.layout.lsactionbar, contentViewGroup, false);
		// Custom back action
		if (!shouldShowExitDialog()) {
			actionBar.setHomeAction(new ActionBar.AbstractAction(
					R.drawable.action_bar_back) {
				@Override
				public final void a() {
					activity.finish();
				}
			});
		}
		contentViewGroup.addView(actionBar);
		FrameLayout.LayoutParams contentViewParams = (FrameLayout.LayoutParams) currentContentView
				.getLayoutParams();
		// The bar's layout height is used as the content's top margin, so the content sits below
		// the bar instead of under it.
		contentViewParams.topMargin = ((FrameLayout.LayoutParams) actionBar
				.getLayoutParams()).height;
		contentViewParams.gravity = Gravity.BOTTOM;
		currentContentView.setLayoutParams(contentViewParams);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// actionBar is null until a content view is set, so before that a title reaches only the
		// window.
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}

	/**
	 * The @InjectSection fields wait for the content view: they are injected here.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		DordatorInjector.injectViews(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		setupActionBar();
	}

	/**
	 * 设置视图，不添加actionbar
	 * 
	 * @param layoutResID
	 */
	public void setContentViewWithNoTitle(int layoutResID) {
		// Calls the superclass directly, so no action bar is added and actionBar keeps any earlier
		// value.
		super.setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		setupActionBar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		setupActionBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
