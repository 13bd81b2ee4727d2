package cn.dordator.lbs;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Robolectric lists an asset folder with the paths of all the files under it ("busline/127.bdp"
 * for "offline"); Android lists the folder's entries ("busline"), as AppStart's copy of
 * assets/offline/<folder>/ to files/offline/ expects. Set for every run in robolectric.properties.
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowAssetDirs extends ShadowArscAssetManager14 {

	@Implementation(minSdk = 35)
	protected static String[] nativeList(long ptr, String path) throws IOException {
		Set<String> entries = new LinkedHashSet<String>();
		for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) {
			entries.add(name.split("/")[0]);
		}
		return entries.toArray(new String[0]);
	}
}
