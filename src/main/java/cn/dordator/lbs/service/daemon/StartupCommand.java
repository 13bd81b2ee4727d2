/*
 * Runs at app start. It resets the periodic alarms, clears in-memory data and starts a
 * base-parameter refresh. Twelve seconds later it starts a splash check, each task going through
 * the daemon service.
 */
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
		// Always cancelled first. They are rescheduled only when pop messages are enabled, so
		// disabling them stops the alarms.
		CheckSplashCommand.cancelSplashCheck();
		CheckNotificationCommand.cancelAlarm();
		CheckHotareaCommand.cancelAlarm();
		if (AppContext.isPopMessageEnabled()) {
			CheckSplashCommand.scheduleSplashCheck();
			CheckNotificationCommand.scheduleCheck();
			CheckHotareaCommand.scheduleCheck();
		}
		// Memory is cleared before update_baseparams is started, and that command writes the
		// base-parameter entries back into memory.
		AppContext.clearMemory();
		Q.startService(AppContext.instance, "daemon", "update_baseparams");
		// 12 × 1000 = 12,000 ms before check_splash is started.
		Q.getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Q.startService(AppContext.instance, "daemon", "check_splash");
			}
		}, 12 * 1000);
	}
}
