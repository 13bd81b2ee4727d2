/*
 * Upgrade step that, for installs coming from below 2.6.0, sets the default pop message option to
 * enabled.
 */
package cn.dordator.lbs.hotfix;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.Version;

public class Hotfix2 extends Hotfix {

	@Override
	public boolean apply(Version from, Version to) {		
		if(from.compareVersions(new Version("2.6.0")) < 0){
			AppContext.setConfigValue("app.conf.pop_message_default", "enabled");
		}
		return true;
	}

}
