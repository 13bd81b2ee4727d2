/*
 * Bridges JavaScript calls from a Cordova web view to native screens. execute dispatches on the
 * action name and copies fields from the first argument, which may be a string or a JSON object,
 * into instance fields. It then opens an activity, shows or hides a spinner or loading view, or
 * builds a share popup. The fields persist between calls: shareOrder fills the state that
 * onHandleShareClicked and showShareWindow read, and setBackPreventingText fills the values its
 * getters return until clearPreventingText runs. showLogin parks its callback, which loginReceiver
 * answers when a login broadcast carrying data arrives, and the share and broadcast paths each
 * report a join point to a tracking aspect first.
 */
package jp.fenrotra.phonegap.plugin.wizSpinner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import cn.dordator.lbs.R;
import cn.dordator.lbs.apps.CordovaAppActivity;
import cn.dordator.lbs.aspect.TrackBroadCast;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WizSpinnerPlugin extends CordovaPlugin {
    private String TAG = "WizSpinnerPlugin";
    private String couponId;
    private String room;
    private String shop_name_;
    private String dinner_time;
    private String shop_address;
    /**
     * order_id starts as "0", but shareOrder nulls it before reading, so the share popup opens
     * only when a shareOrder argument carries a numeric order_id.
     */
    private String order_id = "0";
    /**
     * Request code passed with the post_comment screen; goCouponDetail passes the literal 2.
     */
    protected static final int REQ_POST_COMMENT = 1;
    private String shopId;
    private String isAdv;
    private String shop_name;
    private String has_price;
    private String orderId;
    /**
     * Like order_id, this initial "0" is replaced by null at the start of every shareOrder call.
     */
    private String shop_id = "0";
    private String isAdv_;
    private String backPreventingTitle;
    private String backPreventingText;
    private String backPreventingNegative;
    private String backPreventingNeutral;
    /**
     * 当处于loginActivity时，保存登录的回调
     */
    private CallbackContext loginCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        if (webView != null) {
            // Both actions are handed to the same loginReceiver; with no web view nothing is
            // attached, and onDestroy makes the matching null check.
            Q.registerReceiver(webView.getContext(), Cast.LOGIN_SUCCESS, "login_success",
                    loginReceiver);
            Q.registerReceiver(webView.getContext(), Cast.LOGIN_CANCEL, "login_cancel",
                    loginReceiver);
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Uses the same context and receiver as initialize, so the two calls stay paired.
            Q.unregisterReceiver(webView.getContext(), loginReceiver);
        }
        super.onDestroy();
    }

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        // Tracking join point for this receiver's onReceive
        private final JoinPoint.StaticPart receiveJoinPoint = createReceiveJoinPoint();

        // Describes onReceive as an execution join point for the tracking aspect; it is built once
        // per receiver instance and reused for every broadcast.
        private JoinPoint.StaticPart createReceiveJoinPoint() {
            Factory joinPointFactory = new Factory("WizSpinnerPlugin.java", getClass());
            return joinPointFactory.makeSJP("method-execution", joinPointFactory
                    .makeMethodSig("1", "onReceive",
                            "jp.fenrotra.phonegap.plugin.wizSpinner.WizSpinnerPlugin$1",
                            "android.content.Context:android.content.Intent", "context:intent", "", "void"), 412);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The trace runs on every broadcast, before the pending-callback check, so broadcasts
            // that arrive with no login waiting are still recorded.
            JoinPoint joinPoint = Factory.makeJP(receiveJoinPoint, this, this, context, intent);
            TrackBroadCast.aspectOf().traceReceive(receiveJoinPoint, joinPoint);

            // 处理登录的回调
            if (WizSpinnerPlugin.this.loginCallbackContext != null) {
                // A broadcast without data leaves the callback pending, so a later broadcast can
                // still answer it.
                Uri data = intent.getData();
                if (data != null) { // 有登录的结果返回
                    // Only LOGIN_SUCCESS reports success. Any other code drops the pending
                    // callback without replying.
                    switch (Q.parseAction(data)) {
                    case Cast.LOGIN_SUCCESS:
                        if (WizSpinnerPlugin.this.webView != null) {
                            CordovaAppActivity wizWebView = (CordovaAppActivity) WizSpinnerPlugin.this.webView.getContext();
                            // Cookies are synced before the callback fires, so the script resumes
                            // only after the sync call returns.
                            CordovaAppActivity.syncCookies();
                        }
                        WizSpinnerPlugin.this.loginCallbackContext.success();
                        break;
                    default:
                        break;
                    }
                    // Cleared for every result that carries data, so each stored showLogin
                    // callback is answered or dropped at most once.
                    WizSpinnerPlugin.this.loginCallbackContext = null;
                }
            }
        }

    };

    /**
     * Returns true only for the listed actions; any other name returns false, which Cordova
     * reports as an unknown action. Most branches reply success at once, before the opened screen
     * or popup finishes; showLogin replies later and exitApp does not reply.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean handled = false;
        if (action.equals("shareOrder")) {
            Log.i("PhoneGap", "shareOrder");
            JSONObject jo = null;
            // A bare string argument is wrapped as the shop name; an argument of any other type
            // leaves jo null, and all share fields stay null.
            if (args.length() > 0) {
                if (args.get(0) instanceof String) {
                    jo = new JSONObject();
                    jo.put("shop_name", args.get(0));
                } else if (args.get(0) instanceof JSONObject) {
                    jo = args.getJSONObject(0);
                }
            }

            // All share fields are reset first, so nothing from an earlier shareOrder carries
            // over. Example: passing only a string sets shop_name_, then getString throws on
            // dinner_time, so dinner_time, order_id and shop_id stay null and no popup appears.
            room = null;
            shop_name_ = null;
            dinner_time = null;
            shop_address = null;
            order_id = null;
            shop_id = null;
            isAdv_ = null;
            if (jo != null) {
                Log.i("PhoneGap", "jo====" + jo.toString());
                // Keys are read in this order and the first missing key ends the block, so it and
                // every later field stay null.
                try {
                    shop_name_ = jo.getString("shop_name");
                    dinner_time = jo.getString("dinner_time");
                    shop_address = jo.getString("shop_address");
                    isAdv_ = jo.getString("isAdv");
                    order_id = jo.getString("order_id");
                    shop_id = jo.getString("shop_id");
                    room = jo.getString("room");
                } catch (JSONException e) {
                }
            }
            Log.i("PhoneGap", "shop_name_====" + shop_name_);
            Log.i("PhoneGap", "dinner_time====" + dinner_time);
            Log.i("PhoneGap", "shop_address====" + shop_address);
            Log.i("PhoneGap", "order_id====" + order_id);
            Log.i("PhoneGap", "shop_id====" + shop_id);
            Log.i("PhoneGap", "isAdv_" + isAdv_);
            // Success is sent whether or not the share popup could be built.
            onHandleShareClicked();
            callbackContext.success();
            handled = true;
        } else if (action.equals("goCouponDetail")) {
            JSONObject jo = null;
            if (args.length() > 0) {
                if (args.get(0) instanceof String) {
                    jo = new JSONObject();
                    jo.put("id", args.get(0));
                } else if (args.get(0) instanceof JSONObject) {
                    jo = args.getJSONObject(0);
                }
            }

            // For an object that lacks id, couponId keeps the value from the previous call; only a
            // missing argument resets it, and then the request carries the text id=null.
            if (jo != null) {
                try {
                    couponId = jo.getString("id");
                } catch (JSONException e) {
                }
            } else {
                couponId = null;
            }
            Q.openForResult(2, this.cordova.getActivity(), "coupon", "id=" + couponId, null);
            callbackContext.success();
            handled = true;
        } else if (action.equals("setComment")) {
            JSONObject jo = null;
            if (args.length() > 0) {
                if (args.get(0) instanceof String) {
                    jo = new JSONObject();
                    jo.put("id", args.get(0));
                } else if (args.get(0) instanceof JSONObject) {
                    jo = args.getJSONObject(0);
                }
            }

            // As with shareOrder, the first missing key leaves that field and all later ones
            // null.
            shopId = null;
            shop_name = null;
            isAdv = null;
            has_price = null;
            orderId = null;
            if (jo != null) {
                Log.i("PhoneGap", "jo====" + jo.toString());
                try {
                    shopId = jo.getString("shop_id");
                    shop_name = jo.getString("shop_name");
                    isAdv = jo.getString("isAdv");
                    has_price = jo.getString("has_price");
                    orderId = jo.getString("order_id");
                } catch (JSONException e) {
                }
            }
            Log.i("PhoneGap", "shopId====" + shopId);
            Log.i("PhoneGap", "orderId====" + orderId);
            Log.i("PhoneGap", "shop_name====" + shop_name);
            Log.i("PhoneGap", "isAdv====" + isAdv);
            Log.i("PhoneGap", "has_price====" + has_price);
            // Null fields are concatenated as the text null, and noprice is always 1.
            Q.openForResult(REQ_POST_COMMENT, this.cordova.getActivity(), "post_comment", "name=" + shop_name + "&id=" + shopId
                    + "&is_adv=" + isAdv + "&noprice=1&has_price=" + has_price + "&orderId=" + orderId);
            callbackContext.success();
            handled = true;
        } else if (action.equals("create")) {
            // create does no native work here; it only acknowledges the call.
            callbackContext.success();
            handled = true;
        } else if (action.equals("show")) {
            Log.i(TAG, "[SHOW SPINNER] ******* ");
            // The raw argument array is passed unchanged to SpinnerHelper.
            SpinnerHelper.show(this.cordova.getActivity(), args);
            callbackContext.success();
            handled = true;
        } else if (action.equals("hide")) {
            Log.i(TAG, "[HIDE SPINNER] ******* ");
            SpinnerHelper.hide(cordova.getActivity());
            callbackContext.success();
            handled = true;
        } else if (action.equals("showFullScreenLoading")) {
            UIHelper.showLoadingView((Context) this.cordova.getActivity());
            // The loading view hides itself after 3000 ms even without hideFullScreenLoading or
            // onPageFinished; if it was hidden earlier, the delayed hide is simply a repeat call.
            this.webView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    UIHelper.hideLoadingView(cordova.getActivity());
                }

            }, 3000);
            callbackContext.success();
            handled = true;
        } else if (action.equals("hideFullScreenLoading")) {
            UIHelper.hideLoadingView(cordova.getActivity());
            callbackContext.success();
            handled = true;
        } else if (action.equals("setBackPreventingText")) {
            Log.i("WizSpinnerPlugin", "WizSpinnerPluginddddd");
            JSONObject jo = null;
            if (args.length() > 0) {
                if (args.get(0) instanceof String) {
                    jo = new JSONObject();
                    jo.put("text", args.get(0));
                } else if (args.get(0) instanceof JSONObject) {
                    jo = args.getJSONObject(0);
                }
            }

            // Each key has its own try, so a missing key skips only that field, and a field whose
            // key is missing keeps its value from the previous call. A bare string argument sets
            // only the text.
            if (jo != null) {
                try {
                    backPreventingTitle = jo.getString("title");
                } catch (JSONException e) {
                }

                try {
                    backPreventingText = jo.getString("text");
                } catch (JSONException e) {

            }
                try {
                    backPreventingNeutral = jo.getString("neutral");
                } catch (JSONException e) {

                }
                try {
                    backPreventingNegative = jo.getString("negative");
                } catch (JSONException e) {

                }
            } else {
                backPreventingTitle = null;
                backPreventingText = null;
                backPreventingNeutral = null;
                backPreventingNegative = null;
            }
            // The title and both button labels fall back to fixed defaults when empty or null; the
            // text has no default and may stay null.
            if(TextUtils.isEmpty(backPreventingTitle)){
                backPreventingTitle = "退出";
            }
            if(TextUtils.isEmpty(backPreventingNeutral)){
                backPreventingNeutral = "取消";
            }
            if(TextUtils.isEmpty(backPreventingNegative)){
                backPreventingNegative = "确定";
            }
            callbackContext.success();
            handled = true;
        }else if (action.equals("showLogin")) {
            // The callback is stored instead of answered; loginReceiver replies or drops it later.
            // A second showLogin before any broadcast replaces the first callback, which then
            // never gets a reply.
            Q.runOnUiThread(null, new Runnable() {
				@Override
				public void run() {
					UIHelper.showLoginDialogDefault(webView.getContext());
				}
            });
            loginCallbackContext = callbackContext;
            handled = true;
        }else if (action.equals("exitApp")) {
        	((CordovaAppActivity) this.webView.getContext()).endActivity();
        	handled = true;
		}
        return handled;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Page-load completion hides the full-screen loading view, with the same effect as
        // hideFullScreenLoading.
        if ("onPageFinished".equals(id)) {
            UIHelper.hideLoadingView(this.cordova.getActivity());
        }
        return null;
    }
    /**
     * These getters return the values from setBackPreventingText, with defaults filled in, until
     * clearPreventingText nulls all four, defaults included.
     */
    public String getBackPreventingText() {
        return backPreventingText;
    }

    public String getBackPreventingTitle() {
        return backPreventingTitle;
    }

    public String getBackPreventingNegative() {
        return backPreventingNegative;
    }

    public String getBackPreventingNeutral() {
        return backPreventingNeutral;
    }

    public void clearPreventingText(){
        backPreventingText = null;
        backPreventingTitle = null;
        backPreventingNegative = null;
        backPreventingNeutral = null;

    }
    /**
     * Static join point for onHandleShareClicked, built once when the class loads and reused for
     * every share.
     */
    private static final JoinPoint.StaticPart SHARE_JOIN_POINT;
static {
	Factory joinPointFactory = new Factory(
			"WizSpinnerPlugin.java", WizSpinnerPlugin.class);
	SHARE_JOIN_POINT = joinPointFactory.makeSJP("method-execution", joinPointFactory
			.makeMethodSig("1", "onHandleShareClicked",
					"jp.fenrotra.phonegap.plugin.wizSpinner.WizSpinnerPlugin",
					"", "", "", "void"), 339);
}
	/**
	 * Reads only fields set by the latest shareOrder, so it gives a meaningful result only after
	 * that call.
	 */
	public void onHandleShareClicked() {
		JoinPoint joinPoint = Factory.makeJP(SHARE_JOIN_POINT, this, this);
		TrackUIEvent.aspectOf().traceHandle(SHARE_JOIN_POINT, joinPoint);
		String shopName = shop_name_;
		String address = shop_address;
		String dinnerTime = dinner_time;
		Log.i("SHARE", "shopName==" + shopName + "  address==" + address
				+ "  dinnerTime==" + dinnerTime);
		// Sharing needs a non-empty shop name, shop_id and dinner time, all read by the current
		// shareOrder call.
		if (!TextUtils.isEmpty(shopName) && !TextUtils.isEmpty(shop_id)
				&& !TextUtils.isEmpty(dinnerTime)) {
			// dinner_time must begin with a dash-separated date and end with a five-character
			// time, e.g. "yyyy-MM-dd HH:mm" becomes "MM月dd日 HH:mm". A value under 10 characters,
			// or with fewer than two dashes in its first 10, leaves the date out of the text.
			String dateStr = dinnerTime.length() >= 10 ? dinnerTime.substring(0, 10) : "";
			// Trace for short input: a three-character dinner_time gives dateStr "", split yields
			// one element, so dateStr stays empty; Math.max keeps the start index at 0, so t is
			// the whole three characters instead of a negative index.
			String times[] = dateStr.split("-");
			String t = dinnerTime.substring(Math.max(0, dinnerTime.length() - 5),
					dinnerTime.length());
			dateStr = times.length >= 3 ? times[1] + "月" + times[2] + "日 " + t : "";
			String shareText = "hi，我在" + shopName + "预定了";
			if (!TextUtils.isEmpty(dateStr)) {
				shareText += dateStr + "的大厅座位，";
			}
			if (!TextUtils.isEmpty(address)) {
				shareText += address + "。 不见不散噢！";
			}
			// isAdv_ counts as true only for the text true, in any case; null or any other value
			// picks the plain show page.
			if (Boolean.parseBoolean(isAdv_)) {
				String url = "http://shop.example/newshop/advShow/" + shop_id;
				shareText += url + "【示例手机客户端】";
			} else {
				String url = "http://shop.example/newshop/show/" + shop_id;
				shareText += url + "【示例手机客户端】";
			}

			Bitmap shareBitmap = BitmapFactory.decodeResource(
					cordova.getActivity().getResources(),
					R.drawable.ic_launcher);
			// The launcher icon is written to the media store for use as the share image; when
			// insertImage returns null, the popup gets a null image.
			String imagePath = MediaStore.Images.Media.insertImage(cordova.getActivity().getContentResolver(), shareBitmap, null, null);
			Uri shareImage = imagePath != null ? Uri.parse(imagePath) : null;
			// The URL is rebuilt with the same isAdv_ test, so it equals the link already appended
			// to shareText.
			showShareWindow(shareText,
					Boolean.parseBoolean(isAdv_) ? "http://shop.example/newshop/advShow/" + shop_id : "http://shop.example/newshop/show/" + shop_id, shareImage);
		}
	}

	/**
	 * The popup is built on the main thread, but order_id is read when the runnable is posted, not
	 * when it runs.
	 */
	private void showShareWindow(final String shareText,final String shareUrl, final Uri shareImage) {
		final int orderNo;
		try {
			// A null or non-numeric order_id makes parseInt throw NumberFormatException, and then
			// no popup is shown; "0", for example, parses to 0 and proceeds.
			orderNo = Integer.parseInt(order_id);
		} catch (NumberFormatException e) {
			Log.w(TAG, "order_id is not a number: " + order_id);
			return;
		}
		Q.runOnUiThread(cordova.getActivity(), new Runnable() {

			@Override
			public void run() {
				// order_id was parsed before this was posted.
				UIHelper.showSharePopup(cordova.getActivity(), "订单分享", shareText, shareUrl, shareImage,"dingcan", orderNo, webView);
			}
		});

	}

  
}
