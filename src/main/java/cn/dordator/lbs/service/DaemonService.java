/*
 * Runs as a sticky service that turns command intents into work. Commands starting with location_
 * go to the shared LocationStorage. Any other command name is mapped by reflection to a
 * ServiceCommand subclass, cached by name, and run either inline or on a background thread.
 * LocationStorage is fetched in onCreate and shut down in onDestroy.
 */
package cn.dordator.lbs.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class DaemonService extends Service {
	
	public String eventAction = "LSAPP-SERVICE-EVENT";
	
	/**
	 * Commands created so far, keyed by command name. A failed lookup is not stored, so it is
	 * tried again on the next intent.
	 */
	Map<String, ServiceCommand> commands = new HashMap<String, ServiceCommand>();
	
	LocationStorage locationStorage = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		locationStorage = LocationStorage.getInstance();
	}
	
	@Override
	public void onDestroy() {
		locationStorage.shutdown();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent is treated as a daemon startup command. Intents with any other action are
		// ignored.
		if(intent == null || "cn.dordator.cmd.service".equals(intent.getAction())){
			
			if(intent == null){
				intent = Q.buildServiceIntent("daemon", "startup", null, null);
			}
			
			Uri uri    = intent.getData();
			// The command name is the URI path after its first eight characters.
			String cmd = uri.getPath().substring(8);
			Bundle bun = intent.getExtras();
			
			final String query = uri.getQuery();
			
			final Bundle extras = bun;
			
			ServiceCommand command = null;
			
			// Location commands are matched on their suffix, so any name that starts with
			// location_ and ends with stop resets the providers.
			if(cmd.startsWith("location_")){
				if(cmd.endsWith("startup")){
					locationStorage.configure(extras == null ? null : extras.getStringArray("params"));
					locationStorage.getMapManager().start();
				} else if(cmd.endsWith("stop")){
					locationStorage.resetProviders();
				} else if(cmd.endsWith("update")){
					locationStorage.restart(extras == null ? null : extras.getStringArray("params"));
				}
			} else {
				if(commands.get(cmd) == null){
					String name = StringUtils.toCamelCase(cmd, true);
					try {
						// Needs a public (Context) constructor on
						// cn.dordator.lbs.service.daemon.<CamelName>Command.
						command = (ServiceCommand) Class.forName("cn.dordator.lbs.service.daemon." + name + "Command").getConstructor(Context.class).newInstance((Context)this);
						commands.put(cmd, command);
					} catch (Exception ex){
						ex.printStackTrace();
					}
				} else {
					command = commands.get(cmd);
				}
				
				if(command != null){					
					// The command decides its own thread. Query and extras are captured as finals
					// so the background runnable can use them.
					if(command.runInBackground()){
						final ServiceCommand b = command;
						Q.runInBackground(new Runnable(){
							@Override
							public void run() {
								b.onRunCommand(query, extras);
							}
						});
					} else {
						command.onRunCommand(query, extras);
					}
				}
			}
			
		}

		// START_STICKY lets the system restart the service with a null intent, which is handled
		// above.
		return START_STICKY;
	}
	
}
