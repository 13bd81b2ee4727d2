/*
 * Cancels the daily splash alarm and stops the service that hosts the command.
 */
package cn.dordator.lbs.service.daemon;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import cn.dordator.lbs.service.ServiceCommand;

public class StopCommand extends ServiceCommand {

	public StopCommand(Context caller) {
		super(caller);
	}

	@Override
	public boolean runInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String codeString, Bundle bundle) {
		// The cast below requires the command's context to be a Service; any other caller gets a
		// ClassCastException.
		CheckSplashCommand.cancelSplashCheck();
		((Service) context).stopSelf();
	}
}
