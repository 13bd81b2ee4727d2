package cn.dordator.util;

final class ReflectRunnable implements Runnable {
	private Object target;
	private String methodName;

	@Override
	public final void run() {
		// Calls the named no-argument method on target.
		Q.invokeMethod(target.getClass(), target, methodName, new Class[0],
				new Object[0]);
	}
}
