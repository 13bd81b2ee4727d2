/*
 * Reports this install to the server once, sending its channel, device identifier and any cached
 * inviter uid and phone number to the activation endpoint. The request is skipped while the
 * "app.data.actived" cache entry exists. The callback sets that entry only on success, so a failed
 * attempt is retried the next time the command runs.
 */
package cn.dordator.lbs.service.daemon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.service.ServiceCommand;

import java.util.HashMap;
import java.util.Map;

public class ActiveDeviceCommand extends ServiceCommand {

	public ActiveDeviceCommand(Context caller) {
		super(caller);
	}

	@Override
	public boolean runInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String intentData, Bundle bundle) {
		if(!AppContext.hasCache("app.data.actived")){
			Map<String, Object> formData = new HashMap<String, Object>();
			String channel = "Android_Market";
			try {
				// If reading the manifest meta-data throws, the channel keeps its default value.
				ApplicationInfo appInfo = AppContext.instance.getPackageManager().getApplicationInfo(AppContext.packageName,
						PackageManager.GET_META_DATA);
				channel = appInfo.metaData.getString("UMENG_CHANNEL");
			} catch (Exception e) {
				e.printStackTrace();
			}
			formData.put("channel", channel);
			formData.put("device", AppContext.imei);
			// The optional fields are added only when cached; otherwise the keys are left out of
			// the form.
			if (AppContext.hasCache("app.conf.invite_uid")) {
				formData.put("invite_uid", AppContext.getConfigValue("app.conf.invite_uid"));
			}
			if (AppContext.hasCache("app.conf.phone_number")) {
				formData.put("phone_number", AppContext.getConfigValue("app.conf.phone_number"));
			}
			// The callback is named by a string, so renaming onHandleActiveCallback would stop the
			// success flag from being stored.
			Q.ajax(Q.query(context), URLs.apiUrl("inner/active_device"), formData, this,
					"onHandleActiveCallback");
		}
	}

	// Execution is advised by the TrackUIEvent aspect.
	public void onHandleActiveCallback(String url, Result ret) {
		// Remembered once the server has taken the device, so later starts send nothing.
		if (ret.isSuccess()) {
			AppContext.setConfigValue("app.data.actived", "true");
			Log.d("LSAPP-SYSTEM", "成功激活");
		}
	}
}
