/*
 * Base for upgrade steps: apply runs one step between two versions, within a default version
 * range.
 */
package cn.dordator.lbs.hotfix;

import cn.dordator.lbs.bean.Version;

public abstract class Hotfix {

	public abstract boolean apply(Version from, Version to);
	
	public Version getMinVersion(){
		return new Version("1.0.0");
	}
	
	public Version getMaxVersion(){
		return new Version("999999.0.0");
	}
	
}
