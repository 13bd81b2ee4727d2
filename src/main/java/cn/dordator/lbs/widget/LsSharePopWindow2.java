/*
 * Builds and shows a popup share board over an Activity. Each show call inflates the layout, fills
 * a GridLayout with six platform cells and a cancel button, and dims the host window until dismiss
 * restores it. A cell click is routed by its label tag to a per-platform method, which either
 * registers that platform's handler and passes a content object to doShare, or posts plain SMS
 * text. Both paths get the social service through getSocialService, which also stores it on the
 * host activity. Results arrive in postListener, whose success branch sends a share log to the
 * server with the clazz and id given at construction.
 */
package cn.dordator.lbs.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.apps.CordovaAppActivity;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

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
import java.util.HashMap;
import java.util.Map;

/**
 * The context passed in must be an Activity, because sizing, dimming and every share handler cast
 * it to one; any other context fails with a ClassCastException when the popup is shown.
 */
public class LsSharePopWindow2 extends PopupWindow {

	private String title;
	private String content;
	private String sinaContent;
	private String targetUrl;
	private Uri imageUri;
	private GridLayout gridLayout;
	private Context context;
	/**
	 * shareId and shareClazz are used only in the share-log request sent after a successful
	 * non-SMS share.
	 */
	private int shareId;
	private String shareClazz;
	// 新浪微博，qq,qzon,微信,朋友圈,短信
	private static final String[] shareLabels = new String[] { "新浪微博", "QQ好友",
			"QQ空间", "微信", "朋友圈", "短信" };
	/**
	 * Must stay index-aligned with shareLabels: addItems pairs icon i with label i, and
	 * onHandleItemClicked dispatches on label position, so reordering one array without the other
	 * maps a click to the wrong platform.
	 */
	private final int[] shareIcons = new int[] { R.drawable.icon_sina,
			R.drawable.icon_qq, R.drawable.icon_qzon, R.drawable.icon_wx,
			R.drawable.icon_wxcircle, R.drawable.messageicon };
	private com.androidquery.AQuery query;

	/**
	 * Only stores values; no view exists until a show method calls initContentView.
	 */
	public LsSharePopWindow2(Context context, String title, String content,
			String sinaContent, String targetUrl, Uri imageUri,
			String shareClazz, int shareId) {
		super(context);
		this.context = context;
		this.title = title;
		this.content = content;
		this.sinaContent = sinaContent;
		this.targetUrl = targetUrl;
		this.imageUri = imageUri;
		this.shareClazz = shareClazz;
		this.shareId = shareId;
	}

	/**
	 * Runs on every show call, so each showing inflates a fresh view and rebuilds the grid instead
	 * of reusing earlier children.
	 */
	public void initContentView() {
		int screenWidth = ((Activity) context).getWindowManager()
				.getDefaultDisplay().getWidth();
		int screenHeight = ((Activity) context).getWindowManager()
				.getDefaultDisplay().getHeight();
		Log.i("SHARE", "width" + screenWidth);
		View view = LayoutInflater.from(context).inflate(
				R.layout.ui_share_pop, null, false);
		this.setContentView(view);
		query = Q.query(view);
		gridLayout = (GridLayout) query.find(R.id.share_root_layout).getView();
		addShareItems();
		addCancelButton();

		// Focusable plus outside-touchable lets the back key or a tap outside close the popup,
		// which goes through the overridden dismiss and restores window alpha.
		this.setFocusable(true);
		this.setOutsideTouchable(true);

		this.setWidth(screenWidth);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// On older Android versions, PopupWindow reacts to outside touches only when a background
		// drawable is set, so an empty one is supplied.
		this.setBackgroundDrawable(new BitmapDrawable());
		setAnimationStyle(R.style.umeng_socialize_shareboard_animation);
	}

	private void addShareItems() {
		if (gridLayout != null) {
			addItems(shareIcons, shareLabels);
		}
	}

	private void addItems(int[] imgs, String[] names) {
		// Mismatched or missing arrays add nothing rather than risk an index error.
		if (imgs == null || names == null || imgs.length != names.length) {
			return;
		}
		int childCount = gridLayout.getChildCount();
		int column = gridLayout.getColumnCount();
		for (int i = 0; i < names.length; i++) {

			View v = View.inflate(context,
					R.layout.umeng_socialize_shareboard_item, null);

			// 保存平台相应的唯一标识
			v.setTag(names[i]);
			com.androidquery.AQuery aQuery = new com.androidquery.AQuery(v);
			aQuery.clicked(this, "onHandleItemClicked");

			aQuery.id(R.id.umeng_socialize_shareboard_pltform_name).text(
					names[i]);
			aQuery.id(R.id.umeng_socialize_shareboard_image).image(imgs[i]);

			// Cells continue after any children already in the layout; with 3 columns and no
			// existing children, i = 4 gives row 1, column 1.
			int row = (i + childCount) / column;
			int col = (i + childCount) % column;
			addToGrid(v, row, col);
		}
	}

	private void addToGrid(View v, int row, int col) {
		if (gridLayout != null) {
			int columnCount = gridLayout.getColumnCount();
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
			lp.rowSpec = GridLayout.spec(row);
			lp.columnSpec = GridLayout.spec(col);
			// Each cell takes an equal share of screen width, e.g. 1080 px over 3 columns gives
			// 360 px.
			lp.width = Utils.getDisplayMetrics(context).widthPixels
					/ columnCount;
			v.setLayoutParams(lp);
			gridLayout.addView(v);
		}
	}

	private void addCancelButton() {
		if (gridLayout != null) {
			int columnCount = gridLayout.getColumnCount();
			int childCount = gridLayout.getChildCount();
			// 动态添加cancel按钮
			Button mCancelBtn = new Button(context);
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
			// Skips one row after the last occupied one; with 6 children and 3 columns, (6 - 1) /
			// 3 + 2 = 3, so row 2 stays empty as a gap.
			lp.rowSpec = GridLayout.spec((childCount - 1) / columnCount + 2);
			// Starts at column 1 and spans two columns, stretched by FILL_HORIZONTAL.
			lp.columnSpec = GridLayout.spec(1, 2);
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.setGravity(Gravity.FILL_HORIZONTAL);
			lp.setMargins(0, 50, 0, 50);
			mCancelBtn.setLayoutParams(lp);
			mCancelBtn.setBackgroundResource(R.drawable.icon_share_cancle);
			mCancelBtn.setText("取消");
			com.androidquery.AQuery aQuery = Q.query(mCancelBtn);
			aQuery.clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LsSharePopWindow2.this.dismiss();
				}
			});
			gridLayout.addView(mCancelBtn);
		}
	}

	// 由AQuery按方法名回调
	public void onHandleItemClicked(View view) {
		// Tags are the labels set in addItems; AQuery finds this method by its name string, so
		// renaming it breaks every cell click.
		if (view.getTag() == null) {
			return;
		}
		String tag = view.getTag().toString();
		if (tag.equalsIgnoreCase(shareLabels[0])) {
			shareToSina();
		} else if (tag.equalsIgnoreCase(shareLabels[1])) {
			shareToQQ();
		} else if (tag.equalsIgnoreCase(shareLabels[2])) {
			shareToQZone();
		} else if (tag.equalsIgnoreCase(shareLabels[3])) {
			shareToWeixin();
		} else if (tag.equalsIgnoreCase(shareLabels[4])) {
			shareToWeixinCircle();
		} else if (tag.equals(shareLabels[5])) {
			shareToSms();
		}
		// Dismisses after any click, including when the share method returned early because no
		// social service was available.
		this.dismiss();
	}

	/**
	 * 微信分享
	 */
	private void shareToWeixin() {
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler((Activity) context,
				"YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
		// The handler must be registered with the SDK before doShare posts, or the platform is not
		// available to postShare.
		wxHandler.addToSocialSDK();
		// 设置微信分享内容
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		doShare(weixinContent, wxHandler, SHARE_MEDIA.WEIXIN);
	}

	/**
	 * 微信朋友圈分享
	 */
	private void shareToWeixinCircle() {
		// 添加微信平台
		UMWXHandler wxCircleHandler = new UMWXHandler((Activity) context,
				"YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
		// 支持设置微信朋友圈分享内容
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		// 设置微信朋友圈分享内容
		CircleShareContent circleContent = new CircleShareContent();
		doShare(circleContent, wxCircleHandler, SHARE_MEDIA.WEIXIN_CIRCLE);
	}

	/**
	 * QQ空间分享
	 */
	private void shareToQZone() {
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler((Activity) context,
                appId, appKey);
		qZoneSsoHandler.addToSocialSDK();
		QZoneShareContent qzone = new QZoneShareContent();
		doShare(qzone, qZoneSsoHandler, SHARE_MEDIA.QZONE);
	}

	/**
	 * QQ 分享
	 */
	private void shareToQQ() {
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler((Activity) context, appId,
                appKey);
		qqSsoHandler.addToSocialSDK();
		QQShareContent qqShareContent = new QQShareContent();
		doShare(qqShareContent, qqSsoHandler, SHARE_MEDIA.QQ);
	}

	/**
	 * 新浪微薄分享
	 */
	private void shareToSina() {
		// The Sina handler is passed straight to doShare without an addToSocialSDK call.
		SinaShareContent sinaContent = new SinaShareContent();
		doShare(sinaContent, new SinaSsoHandler(), SHARE_MEDIA.SINA);
	}

	/**
	 * 发送短信
	 */
	private void shareToSms() {
		// SMS sends only the sinaContent text; title, target URL and image are not attached.
		UMSocialService service = getSocialService();
		if (service == null) {
			return;
		}
		SmsHandler smsHandler = new SmsHandler();
		smsHandler.addToSocialSDK();
		service.setShareContent(sinaContent);
		service.getConfig().closeToast();
		// 清空事件
		service.getConfig().cleanListeners();
		service.postShare(context, SHARE_MEDIA.SMS, postListener);

	}

	private void doShare(BaseShareContent shareContent, UMSsoHandler ssoHandler,
			SHARE_MEDIA type) {
		// A null service, from a context that is neither activity type, abandons the share
		// silently.
		UMSocialService service = getSocialService();
		if (service == null) {
			return;
		}
		// 清空事件
		service.getConfig().cleanListeners();
		// Sina gets the separate sinaContent text; every other platform gets content.
		if (type.equals(SHARE_MEDIA.SINA)) {
			shareContent.setShareContent(sinaContent);
		} else {
			shareContent.setShareContent(content);
		}
		shareContent.setTitle(title);
		shareContent.setTargetUrl(targetUrl);

		// 设置分享图片
		try {
			// A missing or unreadable image is reported and the share continues without a picture.
			if (imageUri != null)
				shareContent.setShareImage(new UMImage(context,
						MediaStore.Images.Media.getBitmap(
								context.getContentResolver(), imageUri)));
		} catch (FileNotFoundException e) {
			Utils.reportError(AQUtility.getContext(), e);
		} catch (IOException e) {
			Utils.reportError(AQUtility.getContext(), e);
		}
		service.setShareMedia(shareContent);
		// 设置分享的handler
		service.getConfig().setSsoHandler(ssoHandler);
		// 关闭sso控制台提示
		if (!type.equals(SHARE_MEDIA.SINA)) {
			// The SDK toast stays on only for Sina.
			service.getConfig().closeToast();
		}
		// 分享
		service.postShare(context, type, postListener);

	}

	/**
	 * Creates the service keyed by title and stores it in the host activity's socialService field,
	 * which those activities can reach; other context types get null.
	 */
	private UMSocialService getSocialService() {
		UMSocialService service = null;
		if (context instanceof BaseActivity) {
			((BaseActivity) context).socialService = UMServiceFactory
					.getUMSocialService(title);
			service = ((BaseActivity) context).socialService;
		} else if (context instanceof CordovaAppActivity) {
			((CordovaAppActivity) context).socialService = UMServiceFactory
					.getUMSocialService(title);
			service = ((CordovaAppActivity) context).socialService;
		}
		return service;
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		// The window is dimmed before showing; dismiss resets alpha to 1.0.
		initContentView();
		setWindowAlpha(0.5f);
		super.showAsDropDown(anchor, xoff, yoff);
	}

	@Override
	public void showAsDropDown(View anchor) {
		initContentView();
		setWindowAlpha(0.5f);
		super.showAsDropDown(anchor);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		initContentView();
		setWindowAlpha(0.5f);
		super.showAtLocation(parent, gravity, x, y);
	}

	/**
	 * 重写 PopupWindow的dismiss 使其窗口消失的时候窗口恢复成不透明
	 */
	@Override
	public void dismiss() {
		// Every close path, including cancel and item clicks, passes here, so the host window is
		// always restored before the popup goes away.
		setWindowAlpha(1.0f);
		super.dismiss();
	}

	/***
	 * 设置窗口透明度
	 * 
	 * @param alpha
	 *            透明度 0为透明，1为不透明
	 */
	private void setWindowAlpha(float alpha) {
		// Alpha is applied to the whole host window, from 0 (transparent) to 1 (opaque).
		WindowManager.LayoutParams lp = ((Activity) context).getWindow()
				.getAttributes();
		lp.alpha = alpha;
		((Activity) context).getWindow().setAttributes(lp);
	}

	/**
	 * Created with the instance and shared by all share paths, so every post reports here.
	 */
	private SocializeListeners.SnsPostListener postListener = new SocializeListeners.SnsPostListener() {
		@Override
		public void onStart() {

		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode,
				SocializeEntity entity) {
			// Code 200 is success; SMS successes get no toast and no server log.
			if (eCode == 200) {
				if (platform != SHARE_MEDIA.SMS) {
					UIHelper.showLongToast(context, "分享成功");
					// 上报分享
					Map<String, Object> params = new HashMap<String, Object>();
					// platform is mapped by getPlatformName; the log also carries clazz, id and a
					// fixed app value.
					params.put("platform", getPlatformName(platform));
					params.put("clazz", shareClazz);
					params.put("id", shareId);
					params.put("app", "lbs");
					Q.ajax(Q.query(AppContext.instance),
							URLs.apiUrl("share/share_log"), params,
							LsSharePopWindow2.this, "onHandleAPISuccess");
				}
			} else if (eCode != 40000) {
				// Any code other than 200 and 40000 shows the code in a toast; 40000 is silently
				// ignored.
				UIHelper.showLongToast(context, "分享出错" + "【" + eCode + "】" + "," + "请稍后重试");
			}

		}
	};

	// 由Q按方法名回调
	public void onHandleAPISuccess(String url, Result ret) {
		// Called by Q through its method name; the result is checked but nothing is done with it.
		ret.isSuccess();
	}

	/**
	 * 根据从友盟获得的平台标识来获取具体的平台名称
	 */
	private String getPlatformName(SHARE_MEDIA platform) {
		String platName = "";
		// Only four platforms are mapped; QZONE, QQ space and any other value return the empty
		// string.
		switch (platform) {
		case SINA:
			platName = "sina";
			break;
		case QQ:
			platName = "qq";
			break;
		case WEIXIN:
			platName = "weixin";
			break;
		case WEIXIN_CIRCLE:
			platName = "wxcircle";
			break;
		default:
			break;
		}
		return platName;
	}
}
