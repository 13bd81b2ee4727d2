/*
 * Thread that waits delayMillis, then calls the named no-argument method on target; an interrupt
 * during the wait cancels the call.
 */
package cn.dordator.util;

final class DelayedReflectThread extends Thread {
	private long delayMillis;
	private Object target;
	private String methodName;

	@Override
	public final void run() {
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			return;
		}
		Q.invokeMethod(target.getClass(), target, methodName, new Class[0],
				new Object[0]);
	}
}
