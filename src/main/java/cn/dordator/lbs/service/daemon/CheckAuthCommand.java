/*
 * Revalidates a stored login by requesting the profile endpoint with the cached username and
 * password as basic auth. Nothing happens without a cached uid, and a uid whose name or password
 * is empty is dropped along with both. On success the current user is refreshed from the response.
 * A non-success result or an HTTP 403 failure logs the user out and shows a toast asking them to
 * sign in again.
 */
package cn.dordator.lbs.service.daemon;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.User;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.service.ServiceCommand;

import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxStatus;

import java.util.Map;

public class CheckAuthCommand extends ServiceCommand {

	public CheckAuthCommand(Context caller) {
		super(caller);
	}

	@Override
	public boolean runInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String codeString, Bundle bundle) {
		if (AppContext.hasCache("app.data.user_uid")) {
			if (TextUtils.isEmpty(AppContext.getConfigValue("app.data.user_username"))
					|| TextUtils.isEmpty(AppContext.getConfigValue("app.data.user_password"))) {
				// All three keys are cleared together so no partial login is left behind.
				AppContext.removeConfig("app.data.user_uid", "app.data.user_username", "app.data.user_password");
			} else {
				AppContext.resetApiClient();
				Q.ajax(Q.query(context).auth(new BasicHandle(AppContext.getConfigValue("app.data.user_username"),
						AppContext.getConfigValue("app.data.user_password"))), URLs.apiUrl("inner/profile"), this, "onHandleLoginCallback",
						"onHandleLoginFailure");
			}
		}
	}

	public boolean onHandleLoginFailure(String url, AjaxStatus status) {
		// Only 403 ends the session; other failure codes, such as a timeout, leave the stored
		// login in place.
		if (status.getCode() == 403) {
			AppContext.logout();
			UIHelper.showShortToast(AppContext.instance, "检测到登录账号变动，可能您在别处修改了密码，请重新登录");
		}
		return true;
	}

	// Execution is advised by the TrackUIEvent aspect.
	public void onHandleLoginCallback(String url, Result ret) {
		if (ret.isSuccess()) {
			// The profile fields are merged into the existing user object before it is saved back.
			User user = AppContext.getCurrentUser();
			user.fillFromMap(ret.getMessage());
			AppContext.setUser(user);
		} else {
			AppContext.logout();
			UIHelper.showShortToast(AppContext.instance, "检测到登录账号变动，可能您在别处修改了密码，请重新登录");
		}
	}
}
