/*
 * Shows one coupon passed in the intent as a serializable map under "data", asks for a mobile
 * number and posts a download request for it. On submit the number is checked against a mobile
 * pattern and saved as the next default. Coupons with climit 3 first ask the user to confirm
 * spending "fortune". On a successful reply a notice fades in. A recent tracking entry kept in
 * memory for this coupon is then consumed and may start the "daemon" service.
 */
package cn.dordator.lbs.ui.coupon;

import android.content.DialogInterface;
import android.os.Bundle;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.GJSubtitleEditor;

import com.androidquery.AQuery;

import java.util.Map;

/**
 * 优惠券短信下载
 */
public class CouponDownloadActivity extends BaseActivity {

	Map<String, Object> data;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		setTitle("优惠券短信下载");
		setContentLayout(R.layout.activity_coupon_download);

		// AQuery's clicked(handler, name) calls the method by its name, so onHandleSubmitClicked
		// and onHandleFinishClicked must stay public with these exact names.
		aQuery.find(R.id.btn_submit).clicked(this, "onHandleSubmitClicked");

		aQuery.find(R.id.notice_success).find(android.R.id.button1).clicked(
				this, "onHandleFinishClicked");

		this.data = Q
				.cast(getIntent().getSerializableExtra("data"));
		// Passing the field itself merges the intent map into data and fills the shop, name and
		// sms views from it.
		bindCouponData(data);
	}

	private void bindCouponData(Map<String, Object> item) {
		if (data == null)
			data = item;
		else
			data.putAll(item);

		aQuery.find(R.id.shop).text((String) item.get("shop"));
		aQuery.find(R.id.name).text((String) item.get("name"));
		aQuery.find(R.id.sms).text((String) item.get("sms"));

		GJSubtitleEditor txtPhone = Q
				.cast(aQuery.find(R.id.phone).getView());
		// The phone field is prefilled with the number saved by the last successful submit.
		txtPhone.setText(AppContext.getConfigValue("app.data.coupon_download_phone"));
	}

	public void onHandleDownloadCallback(String url, Result ret) {
		if (!ret.isSuccess()) {
			UIHelper.showShortToast(this, ret.getMessageString());
			finish();
		} else {
			aQuery.find(R.id.notice_success).animate(android.R.anim.fade_in)
					.visible();
			// For example, coupon id 42 gives the key "app.tmp.hotarea_download_42". The stored
			// array holds a millisecond timestamp at index 0 and a tracking value at index 1.
			int couponId = ((Number) data.get("id")).intValue();
			String spmCacheKey = "app.tmp.hotarea_download_" + couponId;
			if (AppContext.hasInMemory(spmCacheKey)) {
				Object[] spmData = AppContext.getFromMemory(spmCacheKey);
				// The entry is removed even when it is too old, so it can be used at most once.
				AppContext.removeFromMemory(spmCacheKey);
				// 5分钟内spm追踪
				if ((System.currentTimeMillis() - ((Number) spmData[0])
						.longValue()) <= 60 * 5 * 1000) {
					// The service is started only within 300000 ms of the stored time, with
					// "spm=<value>,42" for coupon 42.
					Q.startService(this, "daemon",
							"spm", "spm=" + spmData[1]
									+ "," + couponId);
				}
			}
		}
	}

	public void onHandleFinishClicked() {
		setResult(RESULT_OK);
		finish();
	}

	public void onHandleSubmitClicked() {
		final Number couponId;
		// Returns silently when there is no coupon map, or its id is missing or 0.
		if (data == null
				|| ((couponId = Q.cast(data.get("id"))) == null || couponId
						.intValue() == 0))
			return;

		GJSubtitleEditor txtPhone = Q
				.cast(aQuery.find(R.id.phone).getView());

		final String mobile = txtPhone.getText().trim();
		if (!Format.FMT_STRING_MOBILE.matcher(mobile).matches()) {
			UIHelper.showShortToast(this, "请输入正确的手机号码");
			return;
		}

		aQuery.find(R.id.txt_phone).text("发送手机号: " + mobile);
		// Saved before the request is sent, so the number becomes the default even if the download
		// then fails.
		AppContext.setConfigValue("app.data.coupon_download_phone", mobile);

		Number climit = Q.cast(data.get("climit"));
		// climit 3 needs a confirmation dialog that shows the fortune cost. Any other value, or
		// none, requests at once.
		if (climit != null && climit.intValue() == 3) {
			UIHelper.createAlertDialogBuilder(this)
					.setPositiveButton("确认兑换",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									requestDownload(couponId.intValue(), mobile);
								}
							})
					.setNegativeButton("取消", null)
					.setTitle("")
					.setMessage(
							"下载此优惠券需消费"
									+ data.get("fortune")
									+ "枚万家币，是否确认兑换？").create().show();
		} else {
			requestDownload(couponId.intValue(), mobile);
		}
	}

	private void requestDownload(final int couponId, final String mobile) {
		// The progress dialog is tied to this request and shows while it runs. The reply goes to
		// onHandleDownloadCallback, which is named by a string here.
		AQuery callback = Q.query(this)
				.progress(UIHelper.createProgressDialog(this, "短信下载中, 请稍侯..."));
		Q.ajax(callback,
				URLs.apiUrl("coupon/download"), "id=" + couponId
						+ "&mobile=" + mobile, this,
			"onHandleDownloadCallback");
	}

}
