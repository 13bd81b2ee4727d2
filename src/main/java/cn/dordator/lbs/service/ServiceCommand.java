/*
 * Base for commands that DaemonService loads by name. runInBackground tells it whether
 * onRunCommand runs on a background thread.
 */
package cn.dordator.lbs.service;

import android.content.Context;
import android.os.Bundle;

public abstract class ServiceCommand {
	
	protected Context context;
	
	public ServiceCommand(Context context){
		this.context = context;
	}
	
	public abstract void onRunCommand(String query, Bundle bundle);
	
	public abstract boolean runInBackground();
	
}
