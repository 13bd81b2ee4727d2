/*
 * Runs the violation lookup with the values WeizhangActivity passes as extras and shows the
 * answer. The extras are formatted into one request string for the traffic/weizhang API. A
 * successful result fills the panel with the plate as header and the returned string map as body,
 * while a failure shows a toast and closes the screen.
 */
package cn.dordator.lbs.ui.traffic;

import android.os.Bundle;

import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.base.show.PanelActivity;

public class WeizhangResultActivity extends PanelActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("查询结果");

		if (getIntent() != null && getIntent().getExtras() != null) {

			final Bundle bundle = getIntent().getExtras();
			final WeizhangResultActivity activity = this;
			Q.ajax(aQuery, URLs.apiUrl("traffic/weizhang"), String.format("code1=%s&code2=%s&type=%s&cookie=%s&vcode=%s&city=%s",
					bundle.getString("car_no"), bundle.getString("car_identify"), bundle.getString("car_type"), bundle.getString("cookie"),
					bundle.getString("checkcode"), bundle.getString("city")), new Q.SimpleAjaxCallback() {
				@Override
				public void onHandleSuccess(String url, Result result) {
					if (!result.isSuccess()) {
						// A positive status carries a server message worth showing; otherwise a
						// generic busy message is used.
						if (result.getStatus() > 0) {
							UIHelper.showShortToast(activity.getContext2(), result.getMessageString());
						} else {
							UIHelper.showShortToast(activity.getContext2(), "查询繁忙, 请稍后再试");
						}

						activity.finish();
					} else {
						activity.setHeaderTitle(bundle.getString("car_no"));
						activity.setBodyItems(result.getStringMap());
					}
				}
			});
		}
	}

	@Override
	protected final void showNoNetwork() {
		// don't do anything
	}
}
