package cn.dordator.util;

final class DelayedReflectThread extends Thread {
	private long delayMillis;
	private Object o;
	private String methodName;

	@Override
	public final void run() {
		// An interrupt while sleeping returns without invoking the method.
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			return;
		}
		Q.invokeMethod(o.getClass(), o, methodName, new Class[0],
				new Object[0]);
	}
}
