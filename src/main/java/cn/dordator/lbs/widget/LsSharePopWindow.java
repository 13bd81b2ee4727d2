/*
 * Builds a popup share board for an Activity and sends a piece of content (text, target URL,
 * optional image) to one of six social platforms through the social SDK. Each show call rebuilds
 * the content view, fills a GridLayout with one clickable item per platform plus a cancel button,
 * and dims the host window until dismiss restores it. A click on an item is dispatched by its
 * label tag to a platform method, which configures an SSO handler and hands a filled share content
 * to postShare. postListener reports the outcome and, on success for any platform other than SMS,
 * records the share with the server.
 */
package cn.dordator.lbs.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.apps.CordovaAppActivity;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LsSharePopWindow extends PopupWindow {

	/**
	 * Must be an Activity: it is cast to Activity for the window manager, toasts, SSO handlers and
	 * window alpha, so any other Context throws ClassCastException.
	 */
	private Context context;

	private AQuery query;

	/**
	 * Parallel to shareLabels by index, so both arrays must keep the same length and order or
	 * addShareItems adds nothing.
	 */
	private final int[] shareIcons = { R.drawable.icon_sina,
			R.drawable.icon_qq, R.drawable.icon_qzon, R.drawable.icon_wx,
			R.drawable.icon_wxcircle, R.drawable.messageicon };

	/**
	 * Each label is also the item's view tag and the key that onHandleItemClicked matches, so a
	 * label's index fixes which platform it triggers.
	 */
	private static final String[] shareLabels = { "新浪微博", "QQ好友", "QQ空间", "微信",
			"朋友圈", "短信" };

	private GridLayout gridLayout;

	/**
	 * Copied into every platform's share content in postShare; SMS sends only this text.
	 */
	private String shareText;
	private String targetUrl;
	private Uri imageUri;
	private String appKey;
	/**
	 * contentClass and contentId never reach the platforms; they are sent only in the share log
	 * request after a successful share.
	 */
	private String contentClass;
	private int contentId;

	public LsSharePopWindow(Context context, String appKey, String shareText,
			String targetUrl, Uri imageUrl, String contentClass, int contentId) {
		super(context);
		this.context = context;
		this.appKey = appKey;
		this.shareText = shareText;
		this.targetUrl = targetUrl;
		this.imageUri = imageUrl;
		this.contentClass = contentClass;
		this.contentId = contentId;
	}

	public void buildView() {
		// 获得屏幕的长宽
		WindowManager wm = ((Activity) context).getWindowManager();
		// Only the width is used, so the popup spans the full screen width and sizes its height to
		// the content.
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		Log.i("SHARE", "width" + width);
		View layout = LayoutInflater.from(context).inflate(
				R.layout.ui_share_pop, null, false);
		setContentView(layout);
		query = Q.query(layout);
		// Items and the cancel button all go into this grid, and its child count decides where the
		// next item lands.
		gridLayout = (GridLayout) query.find(R.id.share_root_layout).getView();
		populateShareItems();
		addCancelButton();
		// Focusable plus outside-touchable with a non-null background lets a tap outside the board
		// dismiss it.
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setWidth(width);
		this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setAnimationStyle(R.style.umeng_socialize_shareboard_animation);
	}

	private void populateShareItems() {
		if (gridLayout != null) {
			addShareItems(shareIcons, shareLabels);
		}
	}

	/**
	 * Items continue after any children the grid already holds; with 3 columns and an empty grid,
	 * item 4 goes to row 4/3 = 1, column 4%3 = 1.
	 */
	private void addShareItems(int[] drawableIds, String[] labels) {
		if (drawableIds != null && labels != null
				&& drawableIds.length == labels.length) {
			int gridSize = gridLayout.getChildCount();
			int cols = gridLayout.getColumnCount();

			for (int i = 0; i < labels.length; i++) {

				View item = View.inflate(context,
						R.layout.umeng_socialize_shareboard_item, null);
				item.setTag(labels[i]);
				AQuery aQuery = new AQuery(item);
				// AQuery calls the handler by method name, so onHandleItemClicked must stay public
				// and keep its View parameter.
				aQuery.clicked(this, "onHandleItemClicked");
				aQuery.id(R.id.umeng_socialize_shareboard_pltform_name).text(
						labels[i]);
				aQuery.id(R.id.umeng_socialize_shareboard_image).image(
						drawableIds[i]);
				addGridItem(item, (i + gridSize) / cols, (i + gridSize) % cols);

			}

		}
	}

	private void addGridItem(View view, int row, int col) {
		if (gridLayout != null) {
			int cols = gridLayout.getColumnCount();
			GridLayout.LayoutParams param = new GridLayout.LayoutParams();

			param.rowSpec = GridLayout.spec(row);
			param.columnSpec = GridLayout.spec(col);
			// Each cell gets an equal share of the screen width, e.g. 1080 px over 3 columns gives
			// 360 px.
			param.width = Utils.getDisplayMetrics(context).widthPixels / cols;

			view.setLayoutParams(param);
			gridLayout.addView(view);
		}
	}

	private void addCancelButton() {
		if (gridLayout != null) {
			int cols = gridLayout.getColumnCount();
			int gridSize = gridLayout.getChildCount();
			Button closeButton = new Button(context);

			GridLayout.LayoutParams param = new GridLayout.LayoutParams();
			// Places the button two rows below the last filled row: 6 children in 3 columns gives
			// (6-1)/3+2 = 3, starting at column 1 and spanning two columns.
			param.rowSpec = GridLayout.spec((gridSize - 1) / cols + 2);
			param.columnSpec = GridLayout.spec(1, 2);
			param.width = GridLayout.LayoutParams.WRAP_CONTENT;
			param.height = GridLayout.LayoutParams.WRAP_CONTENT;
			param.setGravity(7);
			param.setMargins(0, 50, 0, 50);
			closeButton.setLayoutParams(param);
			closeButton.setBackgroundResource(R.drawable.icon_share_cancle);
			closeButton.setText("取消");
			Q.query(closeButton).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					LsSharePopWindow.this.dismiss();
				}
			});
			gridLayout.addView(closeButton);
		}
	}

	/**
	 * Untagged views are ignored and leave the board open; any tagged view dismisses it after its
	 * platform method runs, even when the tag matches no label.
	 */
	public void onHandleItemClicked(View view) {
		if (view.getTag() != null) {
			String tag = view.getTag().toString();
			if (tag.equalsIgnoreCase(shareLabels[0])) {
				shareToSina();
			} else if (tag.equalsIgnoreCase(shareLabels[1])) {
				// 点击QQ
				shareToQq();
			} else if (tag.equalsIgnoreCase(shareLabels[2])) {
				shareToQZone();
			} else if (tag.equalsIgnoreCase(shareLabels[3])) {
				shareToWeixin();
			} else if (tag.equalsIgnoreCase(shareLabels[4])) {
				shareToWeixinCircle();
			} else if (tag.equals(shareLabels[5])) {
				shareBySms();
			}
			dismiss();
		}
	}

	/**
	 * 分享到新浪微博
	 */
	private void shareToSina() {
		postShare(new SinaShareContent(), new SinaSsoHandler(), SHARE_MEDIA.SINA);
	}

	/**
	 * 分享到qq
	 */
	private void shareToQq() {

		// Both QQ and QZone need the QQ client installed; without it only a toast is shown and
		// nothing is posted.
		if (!isQqInstalled(context)) {
			Toast.makeText((Activity) context, "请先安装qq", Toast.LENGTH_SHORT)
					.show();
		} else {
			UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler((Activity) context,
					"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
			qqSsoHandler.addToSocialSDK();
			postShare(new QQShareContent(), qqSsoHandler, SHARE_MEDIA.QQ);
		}
	}

	private void shareToQZone() {
		if (!isQqInstalled(context)) {
			Toast.makeText((Activity) context, "请先安装qq", Toast.LENGTH_SHORT)
					.show();
		} else {
			QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(
					(Activity) context, "YOUR_QQ_APP_ID",
					"YOUR_QQ_APP_KEY");
			qZoneSsoHandler.addToSocialSDK();
			postShare(new QZoneShareContent(), qZoneSsoHandler,
					SHARE_MEDIA.QZONE);
		}
	}

	/**
	 * Scans every installed package; an empty or null list yields false.
	 */
	private boolean isQqInstalled(Context context) {
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);
		List<String> pgLists = new ArrayList<String>();
		if (packages != null) {
			for (int i = 0; i < packages.size(); i++) {
				String pk = packages.get(i).packageName;

				if (pk.contains("com.tencent")) {
					Log.i("PACGAGE", pk);
				}
				pgLists.add(pk);

			}
		}

		return pgLists.contains("com.tencent.mobileqq");
	}

	private void shareToWeixin() {
		// 添加微信平台微信好友
		UMWXHandler wxHandler = new UMWXHandler((Activity) context,
				"YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		wxHandler.addToSocialSDK();
		postShare(new WeiXinShareContent(), wxHandler, SHARE_MEDIA.WEIXIN);
	}

	private void shareToWeixinCircle() {
		// 添加微信平台微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler((Activity) context,
				"YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		// The same WeChat handler type becomes a Moments share only through this flag.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		postShare(new CircleShareContent(), wxCircleHandler,
				SHARE_MEDIA.WEIXIN_CIRCLE);
	}

	/**
	 * 短信分享
	 */
	private void shareBySms() {
		// SMS bypasses postShare: only the plain text is set, with no title, URL or image.
		UMSocialService socialService = getSocialService();
		if (socialService != null) {
			SmsHandler smsHandler = new SmsHandler();
			smsHandler.addToSocialSDK();
			socialService.setShareContent(shareText);
			socialService.getConfig().closeToast();
			// Clearing listeners first keeps callbacks left by an earlier share from firing
			// alongside postListener.
			socialService.getConfig().cleanListeners();
			socialService.postShare(context, SHARE_MEDIA.SMS, postListener);
		}
	}

	/**
	 * Fetches a service for appKey from the factory and stores it on the host activity's
	 * socialService field; for any other activity type it returns null, and the caller then posts
	 * nothing.
	 */
	private UMSocialService getSocialService() {
		UMSocialService socialService = null;
		if (context instanceof BaseActivity) {
			((BaseActivity) context).socialService = UMServiceFactory
					.getUMSocialService(this.appKey);
			socialService = ((BaseActivity) context).socialService;
		} else if (context instanceof CordovaAppActivity) {
			((CordovaAppActivity) context).socialService = UMServiceFactory
					.getUMSocialService(this.appKey);
			socialService = ((CordovaAppActivity) context).socialService;
		}
		return socialService;
	}

	/**
	 * Shared path for the five non-SMS platforms: fill the content, attach the image if any,
	 * register the SSO handler, then post with postListener as the callback.
	 */
	private void postShare(BaseShareContent shareContent,
			UMSsoHandler ssoHandler, SHARE_MEDIA platform) {
		UMSocialService socialService = getSocialService();
		if (socialService != null) {
			socialService.getConfig().cleanListeners();
			// 设置分享文字
			shareContent.setShareContent(this.shareText);
			// 设置分享标题
			shareContent.setTitle(this.appKey);
			// 设置分享内容跳转URL
			shareContent.setTargetUrl(this.targetUrl);
			// 设置分享图片
			try {
				// A missing or unreadable image is reported and the share still goes out as text
				// and link only.
				if (imageUri != null) {
					shareContent.setShareImage(new UMImage(context,
							MediaStore.Images.Media.getBitmap(
									context.getContentResolver(), imageUri)));
				}
			} catch (FileNotFoundException e) {
				Utils.reportError(AQUtility.getContext(), e);
			} catch (IOException e) {
				Utils.reportError(AQUtility.getContext(), e);
			}
			socialService.setShareMedia(shareContent);
			socialService.getConfig().setSsoHandler(ssoHandler);
			// The SDK's own toast stays on only for Sina; the other platforms rely on
			// postListener's toasts.
			if (platform != SHARE_MEDIA.SINA) {
				socialService.getConfig().closeToast();
			}
			socialService.postShare(context, platform, postListener);
		}
	}

	private SocializeListeners.SnsPostListener postListener = new SocializeListeners.SnsPostListener() {
		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode,
				SocializeEntity entity) {
			// Only code 200 counts as success; SMS success shows no toast and is not logged.
			if (eCode == 200) {
				if (platform != SHARE_MEDIA.SMS) {
					UIHelper.showShortToast(context, "分享成功");
					// 记录此次分享
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("platform", LsSharePopWindow.this.platformName(platform));
					params.put("clazz", LsSharePopWindow.this.contentClass);
					params.put("id", LsSharePopWindow.this.contentId);
					params.put("app", "lbs");
					// The log request's reply is delivered by name to onHandleAPISuccess on this
					// popup.
					Q.ajax(Q.query(AppContext.instance), URLs.apiUrl("share/share_log"),
							params, LsSharePopWindow.this, "onHandleAPISuccess");
				}
			} else {
				// Any failure code other than 40000 shows a toast with the code, e.g.
				// "分享出错【500】,请稍后重试".
				if (eCode != 40000) {
					UIHelper.showShortToast(context, "分享出错【" + eCode + "】,请稍后重试");
				}
			}
		}
	};

	/**
	 * Called by name from the share log request, so it must stay public with this signature.
	 */
	public void onHandleAPISuccess(String url, Result ret) {
		ret.showErrorToast(context);
	}

	/**
	 * QZONE, SMS and any other platform fall to the default and yield an empty string, so a QZone
	 * share is logged with an empty platform.
	 */
	private String platformName(SHARE_MEDIA platform_key) {
		String name = "";
		switch (platform_key) {
		case SINA:
			name = "sina";
			break;
		case QQ:
			name = "qq";
			break;
		case WEIXIN:
			name = "weixin";
			break;
		case WEIXIN_CIRCLE:
			name = "wxcircle";
			break;
		default:
			break;
		}

		return name;
	}

	/**
	 * Each show override rebuilds the view before showing, so a fresh grid and cancel button are
	 * created every time the board opens.
	 */
	@Override
	public void showAsDropDown(View view, int xoffset, int yoffset) {
		this.buildView();
		setWindowAlpha(0.5f);
		super.showAsDropDown(view, xoffset, yoffset);
	}

	@Override
	public void showAsDropDown(View view) {
		this.buildView();
		setWindowAlpha(0.5f);
		super.showAsDropDown(view);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		this.buildView();
		setWindowAlpha(0.5f);
		super.showAtLocation(parent, gravity, x, y);
	}

	/**
	 * Restores full opacity before closing so the host window is not left dimmed, whichever path
	 * dismisses the popup.
	 */
	@Override
	public void dismiss() {
		setWindowAlpha(1.0f);
		super.dismiss();
	}

	// 设置窗口透明度
	private void setWindowAlpha(float alpha) {
		// Changes the host activity's whole window, so 0.5 dims everything behind the popup until
		// dismiss sets it back to 1.0.
		WindowManager.LayoutParams lp = ((Activity) context).getWindow()
				.getAttributes();
		lp.alpha = alpha;
		((Activity) context).getWindow().setAttributes(lp);
	}
}
