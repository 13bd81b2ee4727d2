/*
 * Runnable that calls GeoUtils.stopLocating, so stopping can be run on a thread.
 */
package cn.dordator.util;

final class StopLocatingTask implements Runnable {
	@Override
	public final void run() {
		GeoUtils.stopLocating();
	}
}
