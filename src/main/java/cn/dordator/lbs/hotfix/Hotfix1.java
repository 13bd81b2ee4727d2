/*
 * Upgrade step for installs coming from below 2.3.0. It carries the old disable_image setting over
 * into show_image.
 */
package cn.dordator.lbs.hotfix;

import android.text.TextUtils;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.Version;

public class Hotfix1 extends Hotfix {

	@Override
	public boolean apply(Version from, Version to) {
		if(from.compareVersions(new Version("2.3.0")) < 0){
			String val = AppContext.getConfigValue("app.conf.disable_image");
			if(!TextUtils.isEmpty(val)){
				// The meaning is inverted: enabled becomes disabled, and any other non-empty value
				// becomes enabled.
				AppContext.setConfigValue("app.conf.show_image", "enabled".equals(val) ? "disabled" : "enabled");
			}
		}
		return true;
	}

}
