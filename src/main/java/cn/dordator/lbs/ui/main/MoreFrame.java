/*
 * Runs the settings tab. Checkbox rows write "enabled" or "disabled" strings to AppContext config
 * keys, and refreshPreferences reads the same keys back on every selection. Other rows open the
 * city selector, clear the cache, create a shop, check for updates, send feedback, or start the
 * about, help and app-info screens. A logged-out shop-create click sets shopCreatePending and
 * shows the login dialog. loginReceiver, registered at inflation and unregistered on detach,
 * replays that click on LOGIN_SUCCESS.
 */
package cn.dordator.lbs.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.AppUpdateListener;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.common.FileUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.widget.GJTabFrame;
import cn.dordator.lbs.widget.preference.CheckBoxPreference;
import cn.dordator.lbs.widget.preference.TextPreference;

import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import greendroid.widget.ActionBar;

public class MoreFrame extends GJTabFrame {

	private CheckBoxPreference blockImagesPref;

	private CheckBoxPreference showRecommendPref;

	private CheckBoxPreference defaultPushPref;

	private TextPreference cacheClearPref;

	/**
	 * Holds 1 only between a logged-out shop-create click and the next LOGIN_SUCCESS, and 0
	 * otherwise.
	 */
	private int shopCreatePending;

	public MoreFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoreFrame(Context context) {
		super(context);
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);

		(query.find(R.id.pref_city_switcher)).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				Q.openPage(activity, "city_selector", "");
			}
		});
		// The preference fields are assigned only here, and refreshPreferences dereferences them,
		// so the frame must be inflated before it is selected.
		blockImagesPref = Q.cast(query.find(R.id.pref_block_images)
				.getView());
		showRecommendPref = Q.cast(query
				.find(R.id.pref_show_recommend).getView());
		blockImagesPref
				.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The mapping is inverted. A checked "block images" row stores show_image
						// "disabled" and greys out the recommend toggle, because the slider
						// setting depends on images being shown.
						showRecommendPref.setEnabled(!isChecked);
						AppContext.setConfigValue("app.conf.show_image",
								isChecked ? "disabled" : "enabled");
					}
				});
		showRecommendPref.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AppContext.setConfigValue("app.conf.home_slider",
						isChecked ? "enabled" : "disabled");
			}
		});

		defaultPushPref = Q.cast(query
				.find(R.id.pref_default_push).getView());
		defaultPushPref.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AppContext.setConfigValue("app.conf.pop_message_default",
						isChecked ? "enabled" : "disabled");
				// After the default push setting changes, the push alias is sent again for the
				// current user uid.
				AppContext.updatePushAlias(AppContext.getUserUid());
			}
		});

		cacheClearPref = Q.cast(query.find(R.id.pref_cache_clear)
				.getView());
		cacheClearPref
				.setOnViewClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The cache directories are cleared on a background thread. The size
						// summary and the toast are then posted back to the UI thread, since views
						// must be touched from it.
						Q.runInBackground(new Runnable() {
							@Override
							public void run() {
								AppContext.clearCacheDirs();
								Q.runOnUiThread(null, new Runnable() {
									@Override
									public void run() {
										updateCacheSize();
										UIHelper.showShortToast(
												getContext(), "缓存已清除");
									}
								});

							}
						});
					}
				});

		(query.find(R.id.pref_shop_create)).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				if (!AppContext.isLoggedIn()) {
					// The flag records a shop-create attempt made before login. loginReceiver
					// replays the click on LOGIN_SUCCESS.
					shopCreatePending = 1;
					UIHelper.showLoginDialogDefault(activity);
				} else {
					Q.openPage(activity, "shop_create",
							"");
				}
			}
		});

		(query.find(R.id.pref_version_upgrade)).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				AppUpdateListener.state = AppUpdateListener.STATE_TIMEOUT;
				UmengUpdateAgent.update(activity);
			}
		});

		(query.find(R.id.pref_suggest_feedback)).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				FeedbackAgent agent = new FeedbackAgent(getContext());
				agent.startFeedbackActivity();
			}
		});

		(query.find(R.id.pref_about)).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setComponent(Q.componentName(".ui.AboutActivity"));
				activity.startActivity(intent);
			}
		});

		query.find(R.id.pref_software_help).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setComponent(Q.componentName(".ui.HelpActivity"));
				activity.startActivity(intent);
			}
		});

		query.find(R.id.pref_app_recommend).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setComponent(Q.componentName(".ui.AppInfoActivity"));
				intent.putExtra("app_id", 3);
				activity.startActivity(intent);
			}
		});

		// Registered when the view is inflated and unregistered when the main screen goes.
		Q.registerReceiver(activity,
				Cast.LOGIN_SUCCESS,
				"login_success", loginReceiver);
	}

	@Override
	protected void onDetachedFromWindow() {
		Q.unregisterReceiver(activity, loginReceiver);
		super.onDetachedFromWindow();
	}

	@Override
	public void onFrameSelected() {
		super.onFrameSelected();
		refreshPreferences();
		setupActionBar();
	}

	private void setupActionBar() {
		// This mirrors DiscountHomepageFrame, which sets Dashboard and shows btn_city. Here the
		// bar becomes Empty with a centred title and btn_city hidden, and each frame restores its
		// own look on selection.
		activity.q_().setType(ActionBar.Type.Empty);
		Q.query(activity.q_())
				.find(R.id.gd_action_bar_title).getTextView()
				.setGravity(Gravity.CENTER);
		(Q.query(activity).find(R.id.btn_city))
				.gone();
		activity.setTitle("更多功能");
	}

	private void refreshPreferences() {
		// For example, show_image "disabled" leaves blockImages checked and showRecommend
		// disabled. Any other value, including an unset one, leaves blockImages unchecked.
		blockImagesPref.setChecked("disabled".equals(AppContext
				.getConfigValue("app.conf.show_image")));
		showRecommendPref.setChecked("enabled".equals(AppContext
				.getConfigValue("app.conf.home_slider")));
		// Only the exact string "disabled" blocks images. An unset show_image leaves blockImages
		// unchecked and showRecommend enabled.
		showRecommendPref.setEnabled(!"disabled".equals(AppContext
				.getConfigValue("app.conf.show_image")));
		// Push is shown checked only when the value is exactly "enabled", so an unset key appears
		// unchecked.
		defaultPushPref.setChecked("enabled".equals(AppContext
				.getConfigValue("app.conf.pop_message_default")));

		updateCacheSize();
	}

	private void updateCacheSize() {
		long cacheSize = AppContext.getCacheSize();
		// The summary is rebuilt from AppContext.getCacheSize on each selection and after each
		// clear, so it tracks the current size.
		cacheClearPref.setSummary(("清除缓存的临时文件, 当前缓存大小 "
				+ FileUtils.formatFileSize(cacheSize)));
	}

	BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getData() != null) {
				switch (Q.parseAction(intent.getData())) {
				case Cast.LOGIN_SUCCESS:
					// The replayed click runs the same listener again. It opens shop_create only
					// if isLoggedIn now returns true, and otherwise sets the flag and shows the
					// login dialog once more.
					if (1 == shopCreatePending) {
						(query.find(R.id.pref_shop_create))
								.click();
					}
					// The flag is cleared on every LOGIN_SUCCESS, so a later login does not replay
					// an old attempt.
					shopCreatePending = 0;
					break;
				}
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.ui_frame_main_more;
	}
}
