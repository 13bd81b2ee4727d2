/*
 * Thread that runs its Runnable after every intervalMillis, the first time after one full
 * interval, until an interrupt reaches a sleep.
 */
package cn.dordator.util;

final class RepeatingThread extends Thread {
	private long intervalMillis;
	private Runnable runnable;

	RepeatingThread(long intervalMillis, Runnable runnable) {
		this.intervalMillis = intervalMillis;
		this.runnable = runnable;
	}

	@Override
	public final void run() {
		while (true) {
			try {
				Thread.sleep(intervalMillis);
			} catch (InterruptedException e) {
				return;
			}
			runnable.run();
		}
	}
}
