/*
 * Lets the user send the coupon passed in the launching intent to a phone number by SMS.
 * doDownload checks the number against a mobile-number pattern and ignores taps while a request is
 * running. For coupons whose climit is 3 it first asks the user to confirm the fortune cost, then
 * calls download. download saves the phone to settings and runs DownloadCouponTask behind a
 * progress dialog. On success the task shows the notice view and, if a hot-area download entry for
 * this coupon is under five minutes old, starts a service with an spm extra.
 */
package cn.dordator.lbs.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dordator.Configuration;
import cn.dordator.http.JSONMessage;
import cn.dordator.lbs.Api;
import cn.dordator.lbs.R;
import cn.dordator.task.ApiTask;

import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.coupon_download)
public class CouponDownloadActivity extends BaseActivity {

	/**
	 * Runs the downloadCoupon API call; params must be the coupon id (a Number) followed by the
	 * phone String, the order download passes them in.
	 */
	class DownloadCouponTask extends ApiTask<Api> {

		private CouponDownloadActivity activity = CouponDownloadActivity.this;
		
		@Override
		protected final void executeApi(Object... params) {
			message = api.downloadCoupon((Number)params[0], (String)params[1]);
		}
		
		@Override
		protected final void onResult(JSONMessage message) {

			// Clearing the flag lets doDownload accept another tap, since it returns early while
			// downloading is true.
			activity.downloading = false;

			// Any non-zero status counts as failure: the server message is shown as a toast and
			// the screen closes.
			if (message.getStatus() != 0) {

				Toast.makeText(activity, (String)message.getMessage(), Toast.LENGTH_LONG).show();
				
				activity.finish();

			} else {

				activity.noticeView.setAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
				activity.noticeView.setVisibility(View.VISIBLE);
				
				//检查热区下载广播
				int id = ((Number)activity.coupon.get("id")).intValue();
				// One key per coupon, e.g. id 42 gives "app.tmp.hotarea_download_42"; its value is
				// an Object array of a millisecond timestamp and a String.
				String key = "app.tmp.hotarea_download_" + id;

				if (Configuration.containsKey(key)) {
					
					Object[] info = (Object[])Configuration.get(key);
					// The entry is removed before the age check, so even an old entry is read only
					// once.
					Configuration.remove(key);
					long time = ((Number)info[0]).longValue();
					
					//广播时间在5分钟以内
					if (System.currentTimeMillis() - time <= 300000l) {
						Intent debt = new Intent("cn.dordator.lbs.service.DAEMON_SPM");
						// For info[1] "x" and id 42 the extra is "x,42".
						debt.putExtra("spm", (String)info[1] + "," + id);
						activity.startService(debt);
					}
				}
			}
		}

		@Override
		protected final boolean shouldShowErrorToast() {

			// The error path also clears the flag, so the user can tap again to retry.
			activity.downloading = false;

			return true;
		}
	}

	@InjectView(R.id.shop)
	private TextView shopView;

	@InjectView(R.id.name)
	private TextView nameView;

	@InjectView(R.id.sms)
	private TextView smsView;

	@InjectView(R.id.phone)
	private EditText phoneInput;

	@InjectView(R.id.txt_phone)
	private TextView phoneHint;
	
	@InjectView(R.id.notice_success)
	View noticeView;

	/**
	 * Coupon map from the "coupon" intent extra; this screen reads its id, name, shop, sms, climit
	 * and fortune keys.
	 */
	Map<String, Object> coupon;

	/**
	 * Set by download and cleared by the task, so only one request runs at a time.
	 */
	boolean downloading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		coupon = (Map<String, Object>)getIntent().getSerializableExtra("coupon");
		
		setTitle("免费短信下载");

		nameView.setText((String)coupon.get("name"));
		shopView.setText((String)coupon.get("shop"));
		smsView.setText((String)coupon.get("sms"));
		
		// Prefills the field with the number that download last saved.
		phoneInput.setText(Configuration.get("user.user_phone", ""));
	}

	public void doDownload(View view) {

		String phone = phoneInput.getText().toString().trim();
		
		// An optional leading 0, then 1, one of 3, 4, 5 or 8, then nine digits; "13812345678"
		// passes and "12812345678" fails.
		if (!phone.matches("^0?1[3458][0-9]{9}$")) {
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
			return;
		}

		// Validation runs before the busy check, so a bad number still gets a toast while a
		// request is running.
		if (downloading) {
			return;
		}

		// Only climit 3 needs confirmation; the positive button calls download and the negative
		// button just closes the dialog.
		if (((Number)coupon.get("climit")).intValue() == 3) {

			final CouponDownloadActivity activity = this;

			(new AlertDialog.Builder(activity))
			.setPositiveButton("确认兑换", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.download();
				}
			})
			.setNegativeButton("取消", null)
			.setTitle("")
			.setMessage(
					"下载此优惠券需消费" + 
					coupon.get("fortune") + 
					"枚万家币，是否确认兑换？")
			.create()
			.show();
			
		} else {
			download();
		}
	}

	public void doKnown(View view) {

		setResult(RESULT_OK);

		finish();
	}

	private void download() {

		// Reads the field again, so a confirmed download sends whatever text is in the field when
		// the user confirms.
		String phone = phoneInput.getText().toString().trim();

		downloading = true;

		Configuration.saveSetting("user.user_phone", phone);
		
		phoneHint.setText("发送手机号: " + phone);

		DownloadCouponTask task = new DownloadCouponTask();

		task.attachProgressDialog(ProgressDialog.show(this, null, "短信下载中, 请稍侯..."));

		// The id and phone order matches the casts in executeApi.
		task.execute(coupon.get("id"), phone);
	}
}
