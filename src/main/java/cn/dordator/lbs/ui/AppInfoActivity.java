/*
 * Loads one recommended app's details from the mobile/appInfo API and fills the name, description,
 * version and download button from the reply. onCreate picks the id and starts the request, and
 * onHandleAjaxCallback either renders the result or shows the reply's message.
 */
package cn.dordator.lbs.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.GJRowLabel;

import java.util.Map;

public class AppInfoActivity extends BaseActivity {

	public static final String APP_ID_EXTRA = "app_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_appinfo);
		setTitle("应用推荐");

		int appId;
		if (getIntent() == null || getIntent().getExtras() == null) {
			appId = 3;
		} else {
			// Bundle.getInt yields 0 when extras exist but lack this key.
			appId = getIntent().getExtras().getInt(APP_ID_EXTRA);
		}
		Q.ajax(aQuery.progress(UIHelper.createProgressDialog(
				getContext2(), "正在读取信息, 请稍后...")), URLs.apiUrl("mobile/appInfo"),
				"id=" + appId, this, "onHandleAjaxCallback");

	}

	private void onHandleAjaxCallback(final String url, Result ret) {
		if (ret.getStatus() == 0) {
			// The reply map must hold name, introduction, last_version and download_url; a missing
			// key makes toString throw.
			final Map<String, Object> info = ret.getMap();
			aQuery.find(R.id.name).text(info.get("name").toString());
			GJRowLabel label = Q.cast(aQuery.find(R.id.desc).getView());
			label.getLabelView().setVisibility(View.GONE);
			// Turns literal backslash-n and backslash-t pairs in the text into real newline and
			// tab characters.
			label.setText(info.get("introduction").toString()
					.replaceAll("\\\\n", "\n").replaceAll("\\\\t", "\t"));
			aQuery.find(R.id.version).text(
					"软件版本：" + info.get("last_version").toString());
			aQuery.find(R.id.download).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse(info.get("download_url").toString()));
					startActivity(it);

				}
			});
		} else {
			UIHelper.showShortToast(getContext2(), ret.getMessageString());
		}
	}

}
