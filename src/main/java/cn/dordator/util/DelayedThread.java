/*
 * Thread that runs its Runnable after a fixed 15-second wait; an interrupt during that wait
 * cancels the run.
 */
package cn.dordator.util;

final class DelayedThread extends Thread {
	private long delayMillis;
	private Runnable runnable;

	DelayedThread(final Runnable runnable) {
		delayMillis = 15000;
		this.runnable = runnable;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(this.delayMillis);
		} catch (InterruptedException e) {
			return;
		}
		runnable.run();
	}
}
