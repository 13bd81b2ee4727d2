package cn.dordator.lbs.service.daemon;

import android.content.Context;
import android.os.Bundle;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.service.ServiceCommand;

public class StartupCommand extends ServiceCommand {

	public StartupCommand(Context caller) {
		super(caller);
	}

	@Override
	public boolean runInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String codeString, Bundle bundle) {
		// Always cancelled first. It is rescheduled only when pop messages are enabled, so
		// disabling them stops the alarm.
		CheckSplashCommand.cancelSplashCheck();
		if (AppContext.isPopMessageEnabled()) {
			CheckSplashCommand.scheduleSplashCheck();
		}
		AppContext.clearMemory();
		Q.startCommand(AppContext.instance, "daemon", "update_baseparams");
		// check_splash starts 12 s (12 * 1000 ms) after update_baseparams is requested.
		Q.getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Q.startCommand(AppContext.instance, "daemon", "check_splash");
			}
		}, 12 * 1000);
	}
}
