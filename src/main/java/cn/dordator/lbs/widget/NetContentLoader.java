/*
 * A loading/error overlay view with two states: an animated loading indicator and an info panel
 * offering retry plus a shortcut to the wireless settings screen. NetContentLoader.NetCallback
 * connects an ajax request to it. A failure switches the loader to the retry panel using the
 * stored click listener, and a success hides the loader before passing the result on. The loader,
 * click listener and success callback must be set before the request finishes, or a
 * RuntimeException is thrown.
 */
package cn.dordator.lbs.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.view.View;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.common.Q;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

/**
 * 错误处理view ，支持一次性设置btn点击监听
 */
@SuppressLint("ViewConstructor")
public class NetContentLoader extends CombinedBaseView {

	private AQuery loadingView;
	private AQuery infoView;

	@Override
	protected void onViewInflated(final Context context) {
		loadingView = query.find(R.id.loading);
		infoView = query.find(R.id.info);
		// 设置帧动画
		final AnimationDrawable animation = (AnimationDrawable) context.getResources().getDrawable(R.anim.loading);
		loadingView.getView().setBackgroundDrawable(animation);
		// The animation is started from a runnable posted 100 ms later, not during inflation.
		loadingView.getView().postDelayed(new Runnable() {
			@Override
			public void run() {
				animation.start();
			}
		}, 100);
		infoView.find(R.id.net_setting).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				// Reads the activity field when clicked, which holds the activity passed to the
				// constructor.
				activity.startActivity(intent);
			}
		});
		query.visible();
	}

	/**
	 * Makes the whole info panel the retry target and switches the view to its error state;
	 * calling it again replaces the earlier click listener.
	 */
	public void setRetryListener(final View.OnClickListener listener) {
		infoView.clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
			}
		});
		query.visible();
		loadingView.gone();
		infoView.visible();
	}

	public void showLoading() {
		query.visible();
		infoView.gone();
		loadingView.visible();
	}

	public void hide() {
		query.gone();
	}

	public NetContentLoader(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	private final Activity activity;

	@Override
	protected int getLayoutId() {
		return R.layout.widget_contentloader_net;
	}

	/**
	 * AjaxCallback
	 * 
	 */
	public static class NetCallback extends Q.SimpleAjaxCallback {

		private Q.AjaxSuccess successCallback;

		public void setSuccessCallback(Q.AjaxSuccess successCallback) {
			this.successCallback = successCallback;
		}

		private NetContentLoader loader;

		public void setLoader(NetContentLoader loader) {
			this.loader = loader;
		}

		private View.OnClickListener clickListener;

		public void setClickListener(View.OnClickListener clickListener) {
			this.clickListener = clickListener;
		}

		public NetCallback() {
		}

		@Override
		public boolean onHandleFailure(String url, AjaxStatus status) {
			if (clickListener == null) {
				throw new RuntimeException("clickListener can not be null");
			}
			if (loader == null) {
				throw new RuntimeException("loader can not be null");
			}
			loader.setRetryListener(clickListener);
			return false;
		}

		@Override
		public void onHandleSuccess(String url, Result result) {
			if (successCallback == null) {
				throw new RuntimeException("successCallback can not be null");
			}
			// The loader is hidden before the success callback runs, so the callback sees the
			// content without the overlay.
			loader.hide();
			successCallback.onSuccess(url, result);
		}
	}
}
