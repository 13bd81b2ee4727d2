/*
 * Upgrade step for installs coming from a version below 2.2.0. It deletes app data files and then
 * reloads the manifest metadata.
 */
package cn.dordator.lbs.hotfix;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.Version;
import cn.dordator.lbs.common.Utils;

import java.io.File;

public class Hotfix0 extends Hotfix {

	@Override
	public boolean apply(Version from, Version to) {
		if(from.compareVersions(new Version("2.2.0")) < 0){
			clearStaleFiles();
			AppContext.loadManifestMetaData();
		}
		return true;
	}
	
	/**
	 * Deletes every entry in the directory that holds the cache directory, the cache included,
	 * except lib and app_config.
	 */
	public void clearStaleFiles(){
		File dir = AppContext.instance.getCacheDir();
		File parent = new File(dir.getParent());
		if(parent.exists()){
			for(String filn : parent.list()){
				if(!filn.equals("lib") && !filn.equals("app_config")){
					Utils.deleteRecursively(new File(parent, filn));
				}
			}
		}
	}

}
