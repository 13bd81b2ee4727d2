/*
 * Reflection and threading helpers. invokeMethod calls a method by name. The thread helpers start
 * a new thread that runs a Runnable, calls a no-argument method, or waits 15 seconds first.
 * buildAppUri builds a URI in the app's own scheme.
 */
package cn.dordator.util;

import android.net.Uri;
import android.text.TextUtils;

import cn.dordator.lbs.AppContext;
import cn.dordator.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Q {
	// 调用方法
	public static Object invokeMethod(Class cls, Object o, String methodName,
			Class[] parameterTypes, Object[] args) {
		// 调用Method
		Method method = null;
		try {
			try {
				// 公有方法，包括继承的
				method = cls.getMethod(methodName, parameterTypes);
			} catch (NoSuchMethodException e) {
			}
			// Declared methods include the non-public ones of cls itself, but not methods
			// inherited from superclasses.
			if (method == null) {
				// 本类声明的方法，包括非公有的
				method = cls.getDeclaredMethod(methodName, parameterTypes);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		if (method != null) {
			// Needed to call a private or protected method that getDeclaredMethod found.
			method.setAccessible(true);
			try {
				return method.invoke(o, args);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		// A void method also returns null, so null alone does not show that the call failed.
		return null;
	}

	public static Uri buildAppUri(String path, String params) {
		return Uri.parse(AppContext.instance.getString(R.string.app_schema)
				+ "://" + AppContext.instance.getString(R.string.app_package)
				+ "/" + path
				+ (TextUtils.isEmpty(params) ? "" : ("?" + StringUtils.encodeParams(params))));
	}

	public static Thread runInThread(final Runnable runnable) {
		Thread thread = new Thread() {
			@Override
			public final void run() {
				runnable.run();
			}
		};
		thread.start();
		return thread;
	}

	public static Thread invokeInThread(final Object o, final String methodName) {
		Thread thread = new Thread() {
			@Override
			public final void run() {
				invokeMethod(o.getClass(), o, methodName, new Class[0],
						new Object[0]);
			}
		};
		thread.start();
		return thread;
	}

	public static Thread runAfterDelay(final Runnable runnable) {
		Thread thread = new DelayedThread(runnable);
		thread.start();
		return thread;
	}
}
