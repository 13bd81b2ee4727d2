/*
 * Shows the about screen, with its title set through setTitle and its text1 view filled with the
 * version name from Application.packageInfo.
 */
package cn.dordator.lbs.app;

import android.os.Bundle;
import android.widget.TextView;

import cn.dordator.Application;
import cn.dordator.lbs.R;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.about)
public class AboutActivity extends BaseActivity {
	@InjectView(android.R.id.text1)
	private TextView versionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("关于");
		versionView.setText(String.format("软件版本：%s",
				Application.packageInfo.versionName));
	}
}
