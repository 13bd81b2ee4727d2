/*
 * Holds the app's custom JPush message permission name as a constant for code to reference.
 */
package cn.dordator.lbs;

public final class Manifest {

	public static final class permission {
		public static final String JPUSH_MESSAGE = "cn.dordator.lbs.permission.JPUSH_MESSAGE";
	}
}
