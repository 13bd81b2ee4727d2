/*
 * Static helpers shared across screens for toasts, themed dialogs, grid sizing, the soft keyboard,
 * image loading that honours the app's show-images setting, bitmap decoding and compression,
 * dial/SMS/share intents, and short-lived views added to an activity's android.R.id.content. Most
 * methods stand alone. The shared state is the lazily built drawing objects and two bitmap caches,
 * plus one touch listener whose pressed flag is shared by every view it is attached to. The grid
 * helpers chain: fitGridColumns computes an item width, configureGridView forwards it, and
 * configureGridViewSpacing converts dp to pixels and sizes the grid. Overlay helpers cast to or
 * check for Activity before touching the content view.
 */
package cn.dordator.lbs.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.AppException;
import cn.dordator.lbs.AppManager;
import cn.dordator.lbs.R;
import cn.dordator.lbs.ui.LoginDialog;
import cn.dordator.lbs.widget.LsSharePopWindow;
import cn.dordator.lbs.widget.LsSharePopWindow2;
import cn.dordator.lbs.widget.NetContentLoader;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class UIHelper {

    public final static int DEFAULT_REQUEST_CODE = 1027;
    private static ImageOptions defaultImageOptions;
    /**
     * cache of generated placeholder bitmaps.
     */
    private static Map<String, Bitmap> textIconCache = new HashMap<String, Bitmap>();
    /**
     * pixel size of R.dimen.space_1.
     */
    public static float densityScale = AppContext.instance.getResources()
	    .getDimension(R.dimen.space_1);

    public static void showShortToast(Context context, String string) {
	Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String string) {
	Toast.makeText(context, string, Toast.LENGTH_LONG).show();
    }

    public static void showShortToastRes(Context context, int string) {
	Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * time is handed straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, String string, int time) {
	Toast.makeText(context, string, time).show();
    }

    public static void showToastRes(Context context, int string, int time) {
	Toast.makeText(context, string, time).show();
    }

    /**
     * The dialog comes from createProgressDialog, so it is indeterminate and cancelable by back or
     * an outside touch. It is returned so the caller can dismiss it when the work ends.
     */
    public static ProgressDialog showProgressDialog(final Context context,
	    String msg) {
	ProgressDialog dialog = createProgressDialog(context, msg);
	Q.query(context).show(dialog);
	return dialog;
    }

    /**
     * The diameter is converted from dp to pixels and one anti-aliased filled circle of a fixed
     * colour is drawn in a square ARGB_8888 bitmap, so the corners stay transparent. Centre and
     * radius use integer halving: a 45 px bitmap gets centre 22 and radius 22, so the circle ends
     * one pixel short of the right and bottom edges.
     */
    public static Bitmap createCircleBitmap(Context context, int diameter_dp) {
	int diameter = AQUtility.dip2pixel(context, diameter_dp);
	Bitmap bitmap = Bitmap
		.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
	Canvas canvas = new Canvas(bitmap);
	Paint paint = new Paint();
	paint.setAntiAlias(true);
	paint.setStyle(Paint.Style.FILL);
	paint.setColor(Color.parseColor("#872526"));

	canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);
	return bitmap;
    }

    /**
     * Gives the screen the app's theme, the night one in night mode.
     */
    public static void applyDefaultStyle(Context context) {
	// Call this before the activity inflates its views; setTheme does not restyle views that
	// already exist.
	context.setTheme(AppContext.isNightMode() ? R.style.AppTheme_Night : R.style.AppTheme);
    }

    // 支持 3.0
    @TargetApi(11)
    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
	// The constructor that takes a theme id exists only from API level 11, hence @TargetApi(11).
	// Older platforms fall back to the default-theme builder. createProgressDialog and
	// showLoginDialog use the same switch.
	if (PlatformCompat.isAtLeast(11))
	    return new AlertDialog.Builder(context, 3);
	else
	    return new AlertDialog.Builder(context);
    }

    /**
     * fit gridview's columns within screen witdh. compute the item width, set
     * vertical and horizontal spacing to 5dp.
     * 
     * @param context
     * @param gridView
     * @param paddingHorizontal
     *            horizontal padding of the grid, if have.
     * @param numColumns
     * @param numItems
     * @return
     */
    public static float fitGridColumns(Context context, GridView gridView,
	    float paddingHorizontal, int numColumns, int numItems) {
	// Spacing is 5 dp on both axes. configureGridView then uses the computed width as both column
	// width and row height, so the cells come out square.
	int spacing = 5;
	float width = computeGridItemWidth(paddingHorizontal, numColumns,
		spacing, true);
	configureGridView(context, gridView, paddingHorizontal, numColumns,
		numItems, spacing, width);
	return width;
    }

    /**
     * compute the width of grid item in grid view.
     * 
     * @param paddingHorizontal
     * @param columns
     * @param spacing
     * @param justdpForPadding
     *            just dp to consider padding.
     * 
     * @return
     */
    public static float computeGridItemWidth(float paddingHorizontal,
	    int columns, int spacing, boolean justdpForPadding) {
	// paddingHorizontal is used as the whole width to split. Example with 320 dp, 4 columns and
	// spacing 5: 320 - 3*5 = 305, minus 10 when justdpForPadding is true gives 295, and 295 / 4 =
	// 73.75 dp per item.
	float width = paddingHorizontal - (columns - 1) * spacing;
	// A fixed 10 is taken off in the same units as paddingHorizontal.
	if (justdpForPadding)
	    width -= 10;
	// Float division keeps the fraction. The width stays in dp; configureGridViewSpacing does the
	// pixel conversion.
	width = width / (columns * 1.0f);
	return width;
    }

    /**
     * configure the grid view, set vertical and horizontal spacing, the width
     * of every column and the height.
     * 
     * @param context
     * @param gridView
     * @param paddingHorizontal
     * @param numColumns
     * @param numItems
     * @param spacing
     * @param width
     */
    public static void configureGridView(final Context context,
	    GridView gridView, float paddingHorizontal, int numColumns,
	    int numItems, int spacing, float width) {
	// The one spacing value is passed for both axes, and width for both item width and height.
	UIHelper.configureGridViewSpacing(context, gridView, paddingHorizontal,
		numColumns, numItems, spacing, spacing, width, width);
    }

    /**
     * configure the grid view, set vertical and horizontal spacing, the width
     * of every column and the height.
     * 
     * @param context
     * @param gridView
     * @param paddingHorizontal
     * @param numColumns
     * @param numItems
     * @param spacingHorizontal
     * @param spacingVertical
     * @param width
     * @param height
     */
    public static void configureGridViewSpacing(final Context context,
	    GridView gridView, float paddingHorizontal, int numColumns,
	    int numItems, int spacingHorizontal, int spacingVertical,
	    float width, float height) {
	// Rows round up, so 7 items in 3 columns give 3 rows. numColumns must be non-zero.
	int numRows = (int) Math.ceil(numItems * 1.0 / numColumns);
	int spacingHorizontalValue = AQUtility.dip2pixel(context,
		spacingHorizontal);
	int spacingVerticalValue = AQUtility
		.dip2pixel(context, spacingVertical);
	// width and height are reassigned in pixels from here on, so column width and row height below
	// are pixel values.
	width = AQUtility.dip2pixel(context, width);
	height = AQUtility.dip2pixel(context, height);

	gridView.setNumColumns(numColumns);
	gridView.setVerticalSpacing(spacingVerticalValue);
	gridView.setHorizontalSpacing(spacingHorizontalValue);
	gridView.setColumnWidth((int) width);

	// The grid must already have layout params (set in XML or by its parent); otherwise params is
	// null here.
	ViewGroup.LayoutParams params = gridView.getLayoutParams();
	// The height counts one spacing more than there are rows. Example: 3 rows of 100 px with 10 px
	// spacing gives 300 + 40 = 340 px, tall enough that the grid shows every row without
	// scrolling.
	int gridHeight = (int) (numRows * height + spacingVerticalValue
		* (numRows + 1));
	params.height = gridHeight;
	gridView.setLayoutParams(params);
    }

    // 点击返回监听事件
    public static View.OnClickListener createFinishClickListener(
	    final Activity activity) {
	// The listener ignores which view was clicked and always finishes the captured activity.
	return new View.OnClickListener() {
	    public void onClick(View v) {
		activity.finish();
	    }
	};
    }

    /**
     * 清除app缓存
     * 
     * @param activity
     */
    public static void clearCache(final Activity activity) {
	// The no-argument Handler binds to the calling thread's Looper, so call this from the UI
	// thread; the toast then shows on that thread. The clearing runs in the Runnable passed to
	// Q.runInBackground.
	final AppContext appContext = (AppContext) activity.getApplication();
	final Handler handler = new Handler() {
	    public void handleMessage(Message msg) {
		// Only success (what == 1) gives a toast. A failure sends -1, which is only logged by the
		// stack trace, so the user sees nothing.
		if (msg.what == 1) {
		    showShortToast(appContext, "缓存清理完毕");
		}
	    }
	};
	Q.runInBackground(new Runnable() {
	    public void run() {
		Message msg = new Message();
		try {
		    appContext.clearCaches();
		    msg.what = 1;
		} catch (Exception e) {
		    e.printStackTrace();
		    msg.what = -1;
		}
		handler.sendMessage(msg);
	    }
	});
    }

    /**
     * 去登陆
     * 
     * @param activity
     */
    public static void goToLogin(final Activity activity,int requestCode) {
	// An empty or missing saved username opens the login page with no parameters. Otherwise it is
	// passed as the string "username=<name>".
	final String uname = AppContext.getConfigValue("app.data.user_username");
	if (TextUtils.isEmpty(uname))
	    Q.openForResult(requestCode, activity, "login", null);
	else
	    Q.openForResult(requestCode, activity, "login", "username=" + uname);
    }

    /**
     * 退出登陆
     * 
     * @param cont
     */
    public static void showLogoutConfirm(final Context cont) {
	// OK dismisses the dialog and then calls AppManager.getInstance().exitApp(). Cancel only
	// dismisses.
	AlertDialog.Builder dialog = UIHelper.createAlertDialogBuilder(cont);
	dialog.setIcon(android.R.drawable.ic_dialog_info);
	dialog.setTitle(R.string.app_menu_surelogout);
	dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		AppManager.getInstance().exitApp();
	    }
	});
	dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
	    }
	});
	Q.query(cont).show(dialog.create());
    }

    /**
     * 显示登录对话框
     * 
     * @param context
     */
    public static void showLoginDialog(Context context, String redirectURL) {
	// Non-Activity contexts are silently ignored, because a dialog needs an activity window. On
	// API 11 and later the LoginDialog gets the same theme id as the other dialogs.
	if (context instanceof Activity) {
	    AlertDialog.Builder dialog = null;
	    if (PlatformCompat.isAtLeast(11))
		dialog = new LoginDialog(context, redirectURL, 3);
	    else
		dialog = new LoginDialog(context, redirectURL);
	    Q.query(context).show(dialog.create());
	}
    }

    /**
     * 显示登录对话框
     * 
     * @param context
     */
    public static void showLoginDialogDefault(Context context) {
	// An empty redirect URL is passed on.
	showLoginDialog(context, "");
    }

    public static void showNetworkWarning(Context context) {
	Q.openPage(context, "warning_network", "");
    }

    public static void showNetworkWarningFor(int requestCode, Activity context) {
	Q.openForResult(requestCode, context, "warning_network", "");
    }

    /**
     * 异常出现的处理方式
     * 
     * @param context
     * @param exception
     */
    public static void showException(final Context context, final AppException exception) {
	if (!(context instanceof Activity)) {
	    // without an Activity there is no UI thread to post to, so just log
	    exception.printStackTrace();
	} else {
	    // The toast text is exception.getMessage() and may be null. The toast is built inside a
	    // Runnable handed to Q.runOnUiThread with the activity, not created directly on the
	    // calling thread.
	    Q.runOnUiThread((Activity) context, new Runnable() {
		@Override
		public void run() {
		    UIHelper.showShortToast(context, exception.getMessage());
		}
	    });
	}
    }

    /**
     * The dialog is only built, not shown; showProgressDialog shows it. setIndeterminate(true)
     * gives a spinner with no progress value.
     */
    public static ProgressDialog createProgressDialog(Context context,
	    String msg) {
	ProgressDialog dialog;
	if (PlatformCompat.isAtLeast(11)) {// support 3.0
	    dialog = new ProgressDialog(context, 3);
	} else {
	    dialog = new ProgressDialog(context);
	}

	dialog.setCancelable(true);
	dialog.setCanceledOnTouchOutside(true);
	dialog.setIndeterminate(true);

	dialog.setMessage(msg);
	return dialog;
    }

    /**
     * Nothing happens when pendingIntent is null. The Notification from pushNotificationBuilder.a
     * then has its fields overwritten: tapping opens pendingIntent and clears it, the default
     * sound, vibration and lights apply, the timestamp is now and the ticker is the message.
     * Posting the same id again replaces the earlier notification with that id.
     */
    public static void showNotification(int id, PendingIntent pendingIntent,
	    String title, String message) {
	if (pendingIntent != null) {
	    Notification notification = null;

	    // The title reaches the builder only through this extras map, under a fixed key.
	    Map<String, String> notificationExtras = new HashMap<String, String>();
	    notificationExtras.put(
		    "cn.jpush.android.NOTIFICATION_CONTENT_TITLE", title); // 本地通知的title
	    notification = AppContext.pushNotificationBuilder.a(message,
		    notificationExtras);

	    notification.contentIntent = pendingIntent;
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.defaults = Notification.DEFAULT_ALL;
	    notification.when = System.currentTimeMillis();
	    notification.tickerText = message;

	    // notify it
	    NotificationManager notificationMgr = (NotificationManager) AppContext.instance
		    .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		    
	    // getSystemService may return null, and the notification is then dropped without error.
	    if (notificationMgr != null) {
		notificationMgr.notify(id, notification);
	    }
	}
    }

    /**
     * These three objects are created on the first getTextIconDrawable call and reused by every
     * later call. drawingBitmap is a blank square template; it is copied per icon and never drawn
     * on.
     */
    static Canvas drawingCanvas;
    static Paint drawingPaint;
    static Bitmap drawingBitmap;

    @SuppressWarnings("unchecked")
    public static Drawable getTextIconDrawable(Context context, String text) {
	Drawable draw = null;
	if (TextUtils.isEmpty(text))
	    return draw;
	// The template size comes from whichever context reaches this first, and it never changes
	// afterwards.
	if (drawingCanvas == null) {
	    drawingCanvas = new Canvas();
	    drawingPaint = new Paint();
	    drawingPaint.setAntiAlias(true);
	    drawingPaint.setColor(Color.WHITE);
	    drawingPaint.setStyle(Paint.Style.FILL);
	    drawingPaint.setTextAlign(Paint.Align.CENTER);
	    int gd_action_bar_height = (int) context.getResources()
		    .getDimension(R.dimen.gd_action_bar_height);
	    drawingBitmap = Bitmap.createBitmap(gd_action_bar_height,
		    gd_action_bar_height, Bitmap.Config.ARGB_4444);
	}
	// 从缓存中获取
	Map<String, SoftReference<Drawable>> imagesCache = AppContext
		.getFromMemory("app.data_texticon_cache");
	// The map is created and registered once; later calls get the same instance back from memory.
	if (imagesCache == null) {
	    imagesCache = new HashMap<String, SoftReference<Drawable>>();
	    AppContext.putInMemory("app.data_texticon_cache", imagesCache);
	}
	// Returns a hit only if the soft reference still holds a drawable. A cleared entry falls
	// through, is redrawn, and is overwritten at the put below.
	if (imagesCache.get(text) != null) {
	    SoftReference<Drawable> softRef = imagesCache.get(text);
	    if (softRef != null) {
		draw = softRef.get();
		if (draw != null) {
		    return draw;
		}
	    }
	}
	int textSize = (int) context.getResources().getDimension(
		R.dimen.text_size_16);
	int space = (int) context.getResources()
		.getDimension(R.dimen.space_2);// bottom padding
	// TODO:cache the copied bitmap.
	Bitmap bitmap = drawingBitmap.copy(drawingBitmap.getConfig(), true);
	drawingPaint.setTextSize(textSize);
	drawingCanvas.setBitmap(bitmap);
	// The baseline sits at (textSize + height) / 2 - space. Example with height 48, textSize 16
	// and space 2: (16 + 48) / 2 - 2 = 30, so the text sits about in the middle.
	drawingCanvas.drawText(text, bitmap.getWidth() / 2, (textSize + bitmap
		.getHeight()) / 2 - space, drawingPaint);
	draw = new BitmapDrawable(AppContext.instance.getResources(),
		bitmap);
	imagesCache.put(text, new SoftReference<Drawable>(draw));
	return draw;
    }

    /**
     * 拨打电话。多个号码以"; "分隔时先让用户选择，拨打前去掉分机号部分
     * 
     * @param context
     * @param phones
     */
    public static void showDialPicker(final Context context, String phones) {
	// The split uses exactly "; ", a semicolon and then a space. With one entry the number is
	// dialled at once. With more, the raw entries are listed and the extension is removed only
	// from the chosen one. Example: "111; 222转5" lists both, and picking the second dials "222". A
	// null phones throws.
	final String[] items = phones.split("; ");
	if (items.length == 1)
	    dialPhone(context, stripTrailingSuffix(items[0]));
	else {
	    AlertDialog dialog;
	    dialog = UIHelper.createAlertDialogBuilder(context).setItems(
		    items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
				int whichButton) {
			    dialPhone(context, stripTrailingSuffix(items[whichButton]));
			}
		    }).create();

	    Q.query(context).show(dialog);
	}
    }

    /**
     * @param phone
     */
    public static String stripTrailingSuffix(String phone) {
	// 分机号跟在"转"后面
	if (phone.contains("转"))
	    return phone.substring(0, phone.indexOf("转"));
	else
	    return phone;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and does not place the call. Any
     * failure, such as no app to handle it, becomes a toast.
     */
    private static void dialPhone(Context context, String phonenumber) {
	try {
	    Intent dialIntent = new Intent();
	    dialIntent.setAction(Intent.ACTION_DIAL);
	    dialIntent.setData(Uri.parse("tel:" + phonenumber));
	    context.startActivity(dialIntent);
	} catch (Exception e) {
	    showShortToast(context, "您的设备不支持电话功能");
	}
    }

    /**
     * The intent has no recipient and carries the text in the "sms_body" extra. Any failure to
     * start it becomes a toast.
     */
    public static void sendSms(Context context, String body) {
	try {
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:"));
	    intent.putExtra("sms_body", body);
	    intent.setType("vnd.android-dir/mms-sms");
	    context.startActivity(intent);
	} catch (Exception e) {
	    showShortToast(context, "您的手机不支持短信功能");
	}
    }

    /**
     * The content goes both in "sms_body" and in EXTRA_TEXT. Without a uri the type is text/plain.
     */
    public static void shareContent(Context context, String subject,
	    String content, Uri uri) {
	Intent intent = new Intent(Intent.ACTION_SEND);
	intent.putExtra("sms_body", content);
	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	intent.putExtra(Intent.EXTRA_TEXT, content);
	intent.setType("text/plain");

	// With an image uri the type becomes image/jpeg, and the receiver gets temporary read
	// permission on that uri.
	if (uri != null) {
	    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    intent.putExtra(Intent.EXTRA_STREAM, uri);
	    intent.setType("image/jpeg");
	}

	try {
	    context.startActivity(intent);
	} catch (Exception e) {
	    showShortToast(context, "您的设备不支持分享");
	}
    }

    /**
     * @param text
     *            要发送的文本
     * @param clazz
     *            调用来源
     * @param id
     *            调用来源内容对应的id
     * @param event
     *            用于定位气泡窗口
     */
    public static void showSharePopup(Activity activity, String title,
	    String text, String targetUrl, Uri imgUri, String clazz, int id,
	    View event) {
	// Logs every share argument at info level under the "SHARE" tag before the popup opens.
	android.util.Log.i("SHARE", "title==" + title + "  content==" + text
		+ "  targetUrl==" + targetUrl + "  clazz==" + clazz + "  id=="
		+ id);
	LsSharePopWindow popWindow = new LsSharePopWindow(activity, title, text,
		targetUrl, imgUri, clazz, id);
	// The popup is centred in the window of the event view; its position inside that window is not
	// used.
	popWindow.showAtLocation(event, Gravity.CENTER, 0, 0);
    }

    public static void showSharePopupWithUrl(Activity activity, String title,
	    String text, String url, String targetUrl, Uri imgUri, String clazz,
	    int id, View event) {
	android.util.Log.i("SHARE", "title==" + title + "  content==" + text
		+ "  targetUrl==" + targetUrl + "  clazz==" + clazz + "  id=="
		+ id);
	// Same as showSharePopup, but with an extra url handed to the second popup type.
	LsSharePopWindow2 popWindow2 = new LsSharePopWindow2(activity, title,
		text, url, targetUrl, imgUri, clazz, id);
	popWindow2.showAtLocation(event, Gravity.CENTER, 0, 0);
    }

    /**
     * 显示软键盘
     * 
     * @param activity
     * @param viewToFocus
     * @param delay
     */
    public static void showSoftInput(final Activity activity,
	    final View viewToFocus, long delay) {
	// The cast assumes the service is an InputMethodManager. The first request uses viewToFocus as
	// given, even null, and a second request follows after the delay or at once.
	final InputMethodManager imm = Q.cast(activity
		.getSystemService(Activity.INPUT_METHOD_SERVICE));
	imm.showSoftInput(viewToFocus, InputMethodManager.SHOW_IMPLICIT);
	// 延迟显示
	delay = Math.abs(delay);
	if (delay > 0) {
	    // The Handler binds to the calling thread's Looper. When viewToFocus is null the focused
	    // view is looked up at run time, and nothing happens if no view has focus.
	    new Handler().postDelayed(new Runnable() {
		public void run() {
		    View v = viewToFocus == null ? activity.getCurrentFocus()
			    : viewToFocus;
		    if (v != null)
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}
	    }, delay);
	} else {
	    View v = viewToFocus == null ? activity.getCurrentFocus()
		    : viewToFocus;
	    if (v != null)
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}
    }

    public static void showSoftInputDelayed(final Activity activity,
	    long delayMs) {
	// A null view makes showSoftInput use whatever has focus when it runs.
	showSoftInput(activity, null, delayMs);
    }

    public static void showSoftInputNow(final Activity activity) {
	// Uses a fixed 200 ms retry delay with the currently focused view, not an immediate request.
	showSoftInput(activity, null, 200);
    }

    public static void hideSoftInput(Activity activity) {
	InputMethodManager imm = Q.cast(activity
		.getSystemService(Activity.INPUT_METHOD_SERVICE));
	// With no focused view, the decor view's window token is used, so hiding still works when
	// nothing has focus.
	imm.hideSoftInputFromWindow(
		activity.getCurrentFocus() != null ? activity
			.getCurrentFocus().getWindowToken() : activity
			.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * 将图片转化为灰度图像
     * 
     * @param bmpOriginal
     * @return
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
	// A zero-saturation colour matrix is drawn into a new RGB_565 bitmap of the same size. RGB_565
	// has no alpha, so transparent areas come out opaque. The source bitmap is left untouched and
	// not recycled.
	Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(),
		bmpOriginal.getHeight(), Bitmap.Config.RGB_565);
	Canvas canvas = new Canvas(bmpGrayscale);
	Paint paint = new Paint();
	ColorMatrix cm = new ColorMatrix();
	cm.setSaturation(0);
	ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	paint.setColorFilter(f);
	canvas.drawBitmap(bmpOriginal, 0, 0, paint);
	return bmpGrayscale;
    }

    /**
     * 加载网络或本地图片
     * 
     * @param aq
     *            图片显示的AQuery
     * @param url
     *            网络或本地图片路径
     */
    public static void loadImage(AQuery aq, String url) {
	// 判断是否开启图片
	if (AppContext.instance.shouldShowImage()) {
	    // With images enabled the url is loaded. Otherwise the noimg2 placeholder is shown and the
	    // url is ignored.
	    aq.image(url);
	} else {
	    aq.image(R.drawable.noimg2);
	}
    }

    public static void loadImageWithCallback(AQuery aq, String url,
	    BitmapAjaxCallback callback) {
	// 判断是否开启图片
	if (AppContext.instance.shouldShowImage()) {
	    // The callback is changed to carry the url before it is handed to AQuery, so one callback
	    // object should not be reused for two loads at once.
	    callback.url(url);
	    aq.image(callback);
	} else {
	    aq.image(R.drawable.noimg2);
	}
    }

    /**
     * Scale bitmap to part bitmap.
     * 
     * @param path
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth,
	    int reqHeight) {
	// Two passes: the first reads only the image bounds into options, the second decodes the
	// pixels with the computed sample size. decodeFile returns null if the file cannot be decoded.
	final BitmapFactory.Options options = new BitmapFactory.Options();
	options.inJustDecodeBounds = true;
	BitmapFactory.decodeFile(path, options);

	float factor = 1.0f;
	// These are integer divisions, made float afterwards, so reqWidth and reqHeight must be
	// non-zero or an ArithmeticException is thrown. Example: 4000x3000 with 1000x1000 requested
	// gives factors 4 and 3, so factor is 4. A 1500 px side against 1000 gives factor 1, so
	// nothing is subsampled.
	float widthFactor = (float) (options.outWidth / reqWidth * 1.0);
	float heightFactor = (float) (options.outHeight / reqHeight * 1.0);
	factor = Math.max(widthFactor, heightFactor);

	if (factor > 1.0f) {
	    options.outWidth = (int) (options.outWidth / factor);
	    options.outHeight = (int) (options.outHeight / factor);

	    // Example: factor 4.0 gives an inSampleSize of 4, which decodes at about a quarter of each
	    // dimension.
	    options.inSampleSize = Math.round(factor);
	}

	options.inJustDecodeBounds = false;
	return BitmapFactory.decodeFile(path, options);
    }

    /**
     * compress the bitmap by jpeg format and 90 quality to byte[].
     * 
     * @param bitmap
     * @return
     * @throws IOException
     */
    public static byte[] compressToJpegBytes(Bitmap bitmap) throws IOException {
	// Compresses as JPEG at quality 90 into memory and returns the bytes.
	ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
	BufferedOutputStream os = new BufferedOutputStream(byteArrayOS);

	bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);

	byte[] bytes = null;
	try {
	    // The buffered stream may still hold part of the JPEG, so it must be flushed before the
	    // bytes are read from the array stream.
	    os.flush();
	    bytes = byteArrayOS.toByteArray();
	    os.close();
	    byteArrayOS.close();
	    // Nulling both references after a normal close makes the finally block skip closing them a
	    // second time. On an IOException the error is rethrown and finally closes whatever is
	    // still open.
	    os = null;
	    byteArrayOS = null;
	} catch (IOException e) {
	    throw e;
	} finally {
	    try {
		if (os != null)
		    os.close();
		if (byteArrayOS != null)
		    byteArrayOS.close();

	    } catch (IOException e) {
	    }
	}

	return bytes;
    }

    /**
     * 加载网络或本地图片
     * 
     * @param aq
     *            图片显示的AQuery
     * @param url
     *            网络或本地图片路径
     * @param dpSize
     */
    public static void loadImageWithParams(AQuery aq, String url,
	    float[] dpSize) {
	// 判断是否开启图片
	if (AppContext.instance.shouldShowImage()) {
	    // Uses ImageOptions with animation set to -2 instead of the defaults. The url is first
	    // passed through Q.imageUrl along with the requested dp size.
	    ImageOptions options = new ImageOptions();
	    options.animation = -2;
	    aq.image(Q.imageUrl(url, dpSize),options);
	} else {
	    aq.image(R.drawable.noimg2);
	}
    }

    public static void loadImageWithParamsCallback(AQuery aq, String url,
	    float[] dpSize, BitmapAjaxCallback callback) {
	// 判断是否开启图片
	if (AppContext.instance.shouldShowImage()) {
	    // As in loadImageWithCallback, the callback is changed in place to carry the sized url.
	    callback.url(Q.imageUrl(url, dpSize));
	    aq.image(callback);
	} else {
	    aq.image(R.drawable.noimg2);
	}
    }

    /**
     * width and height are in dp and are scaled by the space_1 dimension to pixels. ratio is
     * height over width, so width must not be zero. With usePureColor a placeholder bitmap is
     * built or reused for each width and ratio and passed to loadImageInto; otherwise the
     * placeholder is null.
     */
    public static void loadImageWithNinePatch(AQuery aq, String url,
	    float width, float height, int round, boolean usePureColor) {
	Bitmap target = null;
	float ratio = height / width;
	float pixelDensity = AppContext.instance.getResources()
		.getDimension(R.dimen.space_1);
	int widthPixels = (int) (width * pixelDensity);
	int heightPixels = (int) (height * pixelDensity);
	// The pixel sizes are set on the view, with false so AQuery does not convert them from dp
	// again.
	aq.width(widthPixels, false);
	aq.height(heightPixels, false);
	if (usePureColor) {
	    // Example key: 300 px wide with ratio 0.5 gives "300-0.500000". Equal width and ratio
	    // share one cached placeholder whatever the url.
	    String txtKey = String.format("%d-%.6f", widthPixels, ratio);
	    target = textIconCache.get(txtKey);
	    if (target == null) {
		NinePatchDrawable v = (NinePatchDrawable) AppContext
			.instance.getResources()
			.getDrawable(R.drawable.noimg1);
		// A zero size falls back to the nine-patch's own size, and the max below keeps the bitmap
		// at least that large.
		if (widthPixels == 0 || heightPixels == 0) {
		    widthPixels = v.getIntrinsicWidth();
		    heightPixels = v.getIntrinsicHeight();
		}
		int bitmapWidth = Math.max(v.getIntrinsicWidth(), widthPixels);
		int bitmapHeight = Math.max(v.getIntrinsicHeight(), heightPixels);
		ImageUtils.drawNinePatchToBitmap(v, bitmapWidth, bitmapHeight);
		target = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
			Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		// The canvas is filled with a fixed colour first and the nine-patch is drawn over it,
		// stretched to the whole bitmap.
		canvas.drawColor(0x99FF0000);
		v.setBounds(0, 0, bitmapWidth, bitmapHeight);
		v.draw(canvas);
		// textIconCache has no eviction, so it keeps one bitmap for each distinct width and ratio
		// seen.
		textIconCache.put(txtKey, target);
	    }
	}
	UIHelper.loadImageInto(aq, url, ratio, round, target);
    }

    public static void loadImageInto(AQuery aq, String url, float ratio,
	    int round, Bitmap bmp) {
	// An image already cached for this url is shown even when image loading is turned off. Memory
	// and file caching are on, the target width is 0, noimg2 is the fallback and bmp is the
	// preset.
	if (aq.getCachedImage(url) != null || AppContext.instance.shouldShowImage()) {
	    aq.image(url, true, true, 0, R.drawable.noimg2, bmp, round, ratio);
	} else {
	    // The placeholder is stretched to fill the view, since the view was sized from a ratio.
	    aq.getImageView().setScaleType(ImageView.ScaleType.FIT_XY);
	    aq.image(R.drawable.noimg2);
	}
    }

    /**
     * The one button only dismisses the dialog.
     */
    public static void showAlert(Context cont, String title, String msg) {
	AlertDialog dialog = createAlertDialogBuilder(cont).setTitle(title)
		.setMessage(msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		    }
		}).create();
	Q.query(cont).show(dialog);
    }

    /**
     * context must be an Activity, because it is cast. An existing R.id.loading view in the
     * content is reused, so repeated calls never stack copies. The animation is fetched again and
     * set as the background of loading_info_text each time.
     */
    public static void showLoadingView(final Context context) {
	ViewGroup cont = ((ViewGroup) ((Activity) context).getWindow()
		.getDecorView().findViewById(android.R.id.content));
	AQuery q = Q.query(cont).find(R.id.loading);
	View loading = null;
	if (q.getView() == null) {
	    loading = LayoutInflater.from(context).inflate(
		    R.layout.v_loading, cont, false);
	    cont.addView(loading);
	} else {
	    loading = q.getView();
	}
	AQuery root = Q.query(loading);
	View textIcon = root.find(R.id.loading_info_text).getView();
	final AnimationDrawable animation = (AnimationDrawable) context.getResources()
		.getDrawable(R.anim.loading);
	textIcon.setBackgroundDrawable(animation);

	((Activity) context).findViewById(android.R.id.content).postDelayed(
		new Runnable() {
		    @Override
		    public void run() {
			animation.start();
		    }
		}, 100);
    }

    public static NetContentLoader getNetContentLoader(Activity activity) {
	ViewGroup cont = ((ViewGroup) activity.getWindow().getDecorView()
		.findViewById(android.R.id.content));
	// There is one loader per content view, kept as a tag under R.id.widget_contentloader_net. The
	// first call creates it and adds it on top; later calls return the same instance.
	NetContentLoader loader = Q.cast(cont
		.getTag(R.id.widget_contentloader_net));
	if (loader == null) {
	    loader = new NetContentLoader(activity);
	    cont.addView(loader);
	    cont.setTag(R.id.widget_contentloader_net, loader);
	}
	return loader;
    }

    /**
     * context must be an Activity. The removal waits 100 ms, the same delay showLoadingView uses
     * to start the animation.
     */
    public static void hideLoadingView(final Context context) {
	((Activity) context).findViewById(android.R.id.content).postDelayed(
		new Runnable() {
		    @Override
		    public void run() {
			ViewGroup cont = ((ViewGroup) ((Activity) context)
				.getWindow().getDecorView()
				.findViewById(android.R.id.content));
			AQuery root = Q.query(cont);
			cont.removeView(root.find(R.id.loading).getView());
		    }
		}, 100);

    }

    public static int dipToPixel(float dp) {
	// The result is truncated: 25 dp at a scale of 1.5 gives 37 px, not 37.5.
	return (int) (dp * densityScale);
    }

    public static float pixelToDip(float pixel) {
	// The reverse of dipToPixel, without rounding. densityScale must not be zero.
	return (float) (pixel * 1.0 / densityScale);
    }

    // 扩大View的touch事件响应区域
    public static void expandTouchArea(View button, Rect padding) {
	// Works only when the parent is itself a View, since the delegate is installed on the parent.
	if (button.getParent() != null && button.getParent() instanceof View)
	    expandTouchAreaInParent(button, padding,
		    (View) button.getParent());
    }

    public static void expandTouchAreaInParent(final View button,
	    final Rect padding, final View parent) {
	if (parent != null) {
	    // Posted so the hit rect is read after layout. Each side grows by the matching padding
	    // field. A parent holds only one TouchDelegate, so a later call for another child of the
	    // same parent replaces this one.
	    parent.post(new Runnable() {
		@Override
		public void run() {
		    Rect bounds = new Rect();
		    button.getHitRect(bounds);
		    bounds.left -= padding.left;
		    bounds.top -= padding.top;
		    bounds.right += padding.right;
		    bounds.bottom += padding.bottom;
		    parent.setTouchDelegate(new TouchDelegate(bounds, button));
		}
	    });
	}
    }

    public static void showScreenMessage(Context context, String text) {
	// Non-Activity contexts are ignored. Earlier messages are cleared first, so this helper leaves
	// at most one message. Null or empty text only clears.
	if (context instanceof Activity) {
	    ViewGroup cont = ((ViewGroup) ((Activity) context)
		    .findViewById(android.R.id.content));
	    clearScreenMessage(context);
	    if (!TextUtils.isEmpty(text)) {
		TextView message = (TextView) LayoutInflater.from(context)
			.inflate(R.layout.v_screen_message, cont, false);
		message.setText(text);
		cont.addView(message);
	    }
	}
    }

    public static void clearScreenMessage(Context context) {
	if (context instanceof Activity) {
	    ViewGroup cont = ((ViewGroup) ((Activity) context)
		    .findViewById(android.R.id.content));
	    // Every view the query finds for "screen-message" under the content view is removed.
	    for (View view : Q.query(cont).find("screen-message"))
		Q.query(view).removeFromSuperview();
	}
    }

    /**
     * One listener instance serves every view, so its pressed flag is shared between them.
     */
    static TouchEffectTouchListener touchEffectListener = new TouchEffectTouchListener();

    public static void attachTouchEffect(View view) {
	if (view != null) {
	    view.setOnTouchListener(touchEffectListener);
	}
    }

    public static void triggerTouchEffect(View view) {
	if (view != null) {
	    // A synthetic down and then up make the listener flash its overlay as if the view had been
	    // tapped. The coordinates are irrelevant because the listener reads only the action.
	    MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
		    0f, 0f, 0f, 0f, 0, 0f, 0f, 0, 0);
	    touchEffectListener.onTouch(view, down);
	    MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f,
		    0f, 0f, 0f, 0, 0f, 0f, 0, 0);
	    touchEffectListener.onTouch(view, up);
	}
    }

    /**
     * animate showing of some text in given DURATION.
     * 
     * @param activity
     * @param text
     * @param anchor
     * @param animRes
     *            alpha animation
     */
    public static void showFloatingText(final Activity activity,
	    final String text, final View anchor, final int animRes) {
	// A red TextView is added to the content view and animated with animRes. It is removed once
	// the animation ends.
	final AQuery query = Q.query(activity);
	final TextView textView = new TextView(activity);// 动画显示
	FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	textView.setLayoutParams(llp);
	textView.setTextColor(Color.RED);
	textView.setText(text);
	ViewGroup view = (ViewGroup) query.find(android.R.id.content)
		.getView();
	view.addView(textView);
	Rect bounds = new Rect();
	int[] location = new int[2];
	anchor.getLocationOnScreen(location);
	anchor.getHitRect(bounds);
	llp.gravity = Gravity.TOP | Gravity.LEFT;
	// adjust the position
	llp.leftMargin = bounds.width() / 2 + location[0];
	llp.topMargin = location[1] - dipToPixel(25);

	Animation anim = AnimationUtils.loadAnimation(activity, animRes);
	anim.setAnimationListener(new Animation.AnimationListener() {
	    @Override
	    public void onAnimationStart(Animation animation) {

	    }

	    @Override
	    public void onAnimationRepeat(Animation animation) {

	    }

	    @Override
	    public void onAnimationEnd(Animation animation) {
		// The removal is posted, not done inside onAnimationEnd, because that callback runs during
		// the view tree's drawing.
		textView.post(new Runnable() {
		    @Override
		    public void run() {
			ViewGroup view = (ViewGroup) query
				.find(android.R.id.content).getView();
			view.removeView(textView);
		    }
		});
	    }
	});

	// Fill-after holds the last animation frame until the view is removed.
	anim.setFillAfter(true);
	anim.setFillEnabled(true);
	anim.setStartOffset(0);
	textView.startAnimation(anim);
    }

    /**
     * The drawable must be a BitmapDrawable, or the cast throws. It is detached before the bitmap
     * is recycled so the view never draws a recycled bitmap. Call this only when nothing else
     * still uses that bitmap, since recycling frees it for every holder.
     */
    public static void recycleImageView(ImageView iv) {
	if (iv != null) {
	    BitmapDrawable bmpDraw = (BitmapDrawable) iv.getDrawable();
	    if (bmpDraw != null) {
		iv.setImageDrawable(null);
		bmpDraw.setCallback(null);
		Bitmap bmp = bmpDraw.getBitmap();
		if (bmp != null) {
		    bmp.recycle();
		}
	    }
	}
    }

    /**
     * Flashes a tinted overlay over a view for 150 ms when a touch that started with ACTION_DOWN
     * ends with ACTION_UP. The overlay matches the view's global visible rect and is added to the
     * activity's decor view. ACTION_CANCEL clears pressed so no flash follows.
     */
    static class TouchEffectTouchListener implements View.OnTouchListener {
	boolean pressed;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    if (event.getAction() == MotionEvent.ACTION_DOWN)
		pressed = true;
	    else if (event.getAction() == MotionEvent.ACTION_CANCEL)
		pressed = false;
	    else if (event.getAction() == MotionEvent.ACTION_UP && pressed) {
		final View overlay = new View(v.getContext());
		// The clickable overlay takes the touches made while it is shown, so the view below does
		// not receive them.
		overlay.setClickable(true);
		try {
		    Rect bounds = new Rect();
		    Q.query(v).globalVisibleRect(bounds, null);
		    overlay.setBackgroundColor(0x66000000);
		    ViewGroup cont = (ViewGroup) ((Activity) v.getContext())
			    .getWindow().getDecorView();
		    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			    bounds.width(), bounds.height());
		    lp.leftMargin = bounds.left;
		    lp.topMargin = bounds.top;
		    lp.gravity = Gravity.TOP | Gravity.LEFT;
		    overlay.setLayoutParams(lp);
		    cont.addView(overlay);

		    v.postDelayed(new Runnable() {
			@Override
			public void run() {
			    Q.query(overlay).removeFromSuperview();
			}
		    }, 150);
		} catch (Exception e) {
		    Q.query(overlay).removeFromSuperview();
		}
	    }
	    // Returns false so the view still handles the event itself and its clicks still fire.
	    return false;
	}
    }
}
