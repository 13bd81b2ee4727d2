/*
 * Thread that repeatedly sleeps intervalMillis, then calls the named no-argument method on target;
 * an interrupt ends the loop at the next sleep.
 */
package cn.dordator.util;

final class RepeatingReflectThread extends Thread {
	private long intervalMillis;
	private Object target;
	private String methodName;

	@Override
	public final void run() {
		while (true) {
			try {
				Thread.sleep(intervalMillis);
			} catch (InterruptedException e) {
				return;
			}
			Q.invokeMethod(target.getClass(), target, methodName,
					new Class[0], new Object[0]);
		}
	}
}
