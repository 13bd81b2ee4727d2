/*
 * Shows the app version with dial and browser buttons, and turns tap patterns on the description
 * view into switches for test-group membership. Each tap on the description goes to
 * onHandleTestingDevClicked, which splits taps into bursts using lastClickTime, clickCount and
 * clickSequence. The fourth tap of one burst toggles the "dev" push tag and its config flags. A
 * run of bursts matching "1323" adds the "testing" tag, but only when dev mode is on.
 */
package cn.dordator.lbs.ui;

import android.net.Uri;
import android.os.Bundle;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.common.DateUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

import java.util.Properties;
import java.util.Set;

public class AboutActivity extends BaseActivity {
	/**
	 * Starts at 0, so the first tap is always far more than 300 ms after it and opens a new burst.
	 */
	long lastClickTime = 0;
	int clickCount = 0;
	/**
	 * Gets one digit per finished burst, in order, and is cleared whenever a group switch
	 * succeeds.
	 */
	String clickSequence = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("关于我们");
		setContentLayout(R.layout.activity_about);

		aQuery.find(R.id.desc).clicked(this, "onHandleTestingDevClicked")
				.find(android.R.id.text1).gone();
		aQuery.find(R.id.btn_phone).clicked(this, "onHandlePhoneClicked");
		aQuery.find(R.id.btn_wap).clicked(this, "onHandleWapClicked");
		aQuery.find(R.id.btn_download).clicked(this, "onHandleDownloadClicked");

		aQuery.find(R.id.version).text(
				"版本号: " + AppContext.instance.getPackageInfo2().versionName);
	}

	public void onHandlePhoneClicked() {
		UIHelper.showDialPicker(this, "0551-1234567");
	}

	public void onHandleWapClicked() {
		Q.openUri(this, Uri.parse("http://wap.portal.example"), null);
	}

	public void onHandleDownloadClicked() {
		Q.openUri(this, Uri.parse("http://wap.portal.example/m"), null);
	}

	public void onHandleTestingDevClicked() {
		// Taps within 300 ms of each other count as one burst; finished bursts are recorded as digits
		if (DateUtils.millisSince(lastClickTime) <= 300) {
			clickCount++;
		} else {
			if (clickCount > 0) {
				// A burst of ten is written as "0" to stay one digit; a burst of more than ten
				// appends every digit of its count.
				if (clickCount == 10) {
					clickSequence += 0;
				} else {
					clickSequence += clickCount;
				}
			}
			clickCount = 1;
		}
		lastClickTime = DateUtils.currentTimeMillis();
		// Fires only on the fourth tap of a burst; later taps in the same burst push the count
		// past 4. The current "dev" tag picks the direction: if it is present, both groups are
		// left; if it is absent, the dev group is joined.
		if (clickCount == 4) {
			Set<String> cache_tag = AppContext.getPushTags(AppContext
					.getUserUid());
			if (cache_tag.contains("dev")) {
				AppContext.saveConfig(new Properties() {
					{
						put("app.conf.is_dev", "disabled");
						put("app.conf.is_testing", "disabled");
						put("app.conf.pop_message_dev_update", "disabled");
						put("app.conf.pop_message_testing_msg", "disabled");
					}
				});
				AppContext.removePushTag("dev");
				AppContext.removePushTag("testing");
				AppContext.updatePushAlias(AppContext.getUserUid());
				UIHelper.showShortToast(this, "已退出内测组, 谢谢支持");
				clickSequence = "";
			} else {
				AppContext.saveConfig(new Properties() {
					{
						put("app.conf.is_dev", "enabled");
						put("app.conf.pop_message_dev_update", "enabled");
					}
				});
				AppContext.addPushTag("dev");
				AppContext.updatePushAlias(AppContext.getUserUid());
				UIHelper.showShortToast(this, "恭喜你, 成功加入内测组");
				clickSequence = "";
			}
		}
		// The open burst is appended before matching: after bursts of 1, 3 and 2 taps,
		// clickSequence is "132", and the third tap of the next burst makes "1323".
		if ((clickSequence + clickCount).contains("1323")) {
			if (AppContext.isDevMode()) {
				clickSequence = "";
				AppContext.saveConfig(new Properties() {
					{
						put("app.conf.is_testing", "enabled");
						put("app.conf.pop_message_testing_msg", "enabled");
					}
				});
				AppContext.addPushTag("testing");
				AppContext.updatePushAlias(AppContext.getUserUid());
				UIHelper.showShortToast(this, "已激活测试设备");
			}
		}
	}
}
