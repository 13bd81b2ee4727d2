package cn.dordator.lbs.service.daemon;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dordator.lbs.service.ServiceCommand;

import com.update.download.ApkDownloader;

/**
 * Started by a tapped update notification (JPushReceiver, pushes "update" and "dev_update"):
 * downloads the pushed package. Extras: url, version, name (the download's title).
 */
public class AppUpdateCommand extends ServiceCommand {

	public AppUpdateCommand(Context caller) {
		super(caller);
	}

	@Override
	public boolean runInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String codeString, Bundle bundle) {
		if (bundle == null || TextUtils.isEmpty(bundle.getString("url"))) {
			return;
		}
		ApkDownloader.startDownload(context, "", bundle.getString("name"), bundle.getString("url"), null);
	}
}
