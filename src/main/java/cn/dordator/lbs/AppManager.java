/*
 * Tracks open activities on one static stack so the app can finish them from the top down, either
 * back to a given screen or all of them.
 */
package cn.dordator.lbs;

import android.app.Activity;

import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 */
public class AppManager {
	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	private AppManager() {
	}

	public static AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void push(Activity activity) {
		activityStack.add(activity);
	}

	public int getActivityCount() {
		return activityStack.size();
	}

	/**
	 * 结束指定的Activity并移出栈
	 */
	public void finishActivity(Activity activity) {
		// Removing first means an activity not on the stack is left alone, and one already
		// finishing is not finished twice.
		if (activity != null && activityStack.remove(activity) && !activity.isFinishing()) {
			activity.finish();
		}
	}

	/**
	 * 从栈顶开始结束Activity，直到遇到指定类的Activity（它保留）
	 */
	public void finishUntil(Class<?> cls) {
		// Each pass finishes and removes the top, so the loop ends; the class must match exactly,
		// so a subclass does not stop it, and with no match the stack empties.
		while (!activityStack.isEmpty() && !cls.equals(activityStack.lastElement().getClass())) {
			finishActivity(activityStack.lastElement());
		}
	}

	/**
	 * 结束所有Activity，退出应用程序
	 */
	public void exitApp() {
		while (!activityStack.isEmpty()) {
			finishActivity(activityStack.lastElement());
		}
	}
}
