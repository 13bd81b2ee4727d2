package cn.dordator.util;

final class ReflectRunnable implements Runnable {
	private Object o;
	private String methodName;

	@Override
	public final void run() {
		// Calls the named no-argument method on o.
		Q.invokeMethod(o.getClass(), o, methodName, new Class[0],
				new Object[0]);
	}
}
