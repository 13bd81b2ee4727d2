/*
 * Advice runs around the lifecycle callbacks of the Base*Activity classes, and each piece logs the
 * activity's class name with the app package name stripped out. Before onCreate runs, the activity
 * is pushed onto AppManager. Before onDestroy runs, Q dismisses whatever it holds for the
 * activity, and then AppManager finishes it. Before resume and pause, the activity is handed to
 * JPush and MobclickAgent as a Context. Start and stop only log, and they do so after the
 * callback. One shared instance comes from aspectOf.
 */
package cn.dordator.lbs.aspect;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.AppManager;
import cn.dordator.lbs.common.Q;
import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Woven into the Base*Activity classes in cn.dordator.lbs.ui.base.aj, so every screen extending them
 * registers with AppManager and reports to JPush and MobclickAgent without code of its own.
 */
@Aspect
public class TrackActivityEvent {
	/**
	 * This instance is built eagerly and returned by aspectOf, so every woven call site uses the
	 * same object and the same TAG.
	 */
	private static final TrackActivityEvent instance = new TrackActivityEvent();

	/**
	 * The aspect instance, as ajc would give it.
	 */
	public static TrackActivityEvent aspectOf() {
		return instance;
	}

	public String TAG = "LSAPP-ACTIVITY-EVENT";

	/**
	 * The within clause limits matches to code declared in the aj package. An override of onCreate
	 * in a subclass elsewhere is not advised itself; the advice runs when the base class's own
	 * method body executes.
	 */
	@Pointcut("(within(cn.dordator.lbs.ui.base.aj.*) && execution(* cn.dordator.lbs.ui.base.aj.Base*Activity.onCreate(..)))")
	void onCreate() {
	}

	@Pointcut("(within(cn.dordator.lbs.ui.base.aj.*) && execution(* cn.dordator.lbs.ui.base.aj.Base*Activity.onResume(..)))")
	void onResume() {
	}

	@Pointcut("(within(cn.dordator.lbs.ui.base.aj.*) && execution(* cn.dordator.lbs.ui.base.aj.Base*Activity.onPause(..)))")
	void onPause() {
	}

	@Pointcut("(within(cn.dordator.lbs.ui.base.aj.*) && execution(* cn.dordator.lbs.ui.base.aj.Base*Activity.onStart(..)))")
	void onStart() {
	}

	@Pointcut("(within(cn.dordator.lbs.ui.base.aj.*) && execution(* cn.dordator.lbs.ui.base.aj.Base*Activity.onStop(..)))")
	void onStop() {
	}

	@Pointcut("(within(cn.dordator.lbs.ui.base.aj.*) && execution(* cn.dordator.lbs.ui.base.aj.Base*Activity.onDestroy(..)))")
	void onDestroy() {
	}

	@Before("onCreate()")
	public void traceOnCreate(JoinPoint joinPoint) {
		// getThis is the executing activity. String.replace removes every occurrence of
		// AppContext.packageName from its class name, which shortens the log line.
		String name = joinPoint.getThis().getClass().getName();
		Log.d(TAG, "Create: " + name.replace(AppContext.packageName, ""));
		// The push happens before the base onCreate body runs, so the activity is already on
		// AppManager's stack while its own setup code executes.
		AppManager.getInstance().push((Activity)  joinPoint.getThis());
	}

	@Before("onDestroy()")
	public void traceOnDestroy(JoinPoint joinPoint) {
		String name = joinPoint.getThis().getClass().getName();
		Log.d(TAG, "Destroy: " + name.replace(AppContext.packageName, ""));
		// The order is fixed: Q's dismiss for this activity runs first, then AppManager's
		// finishActivity. Both happen before the activity's own onDestroy body.
		Q.query((Activity)joinPoint.getThis()).dismiss((Activity)joinPoint.getThis());
		AppManager.getInstance().finishActivity((Activity)joinPoint.getThis());
	}

	@Before("onResume()")
	public void traceOnResume(JoinPoint joinPoint) {
		String name = joinPoint.getThis().getClass().getName();
		Log.d(TAG, "Enter: " + name.replace(AppContext.packageName, ""));
		// This is before advice, so both SDKs are notified ahead of the activity's own onResume
		// code. traceOnPause follows the same order for onPause.
		JPushInterface.onResume((Context) joinPoint.getThis());
		MobclickAgent.onResume((Context) joinPoint.getThis());
	}

	@Before("onPause()")
	public void traceOnPause(JoinPoint joinPoint) {
		String name = joinPoint.getThis().getClass().getName();
		Log.d(TAG, "Exit: " + name.replace(AppContext.packageName, ""));
		JPushInterface.onPause((Context) joinPoint.getThis());
		MobclickAgent.onPause((Context) joinPoint.getThis());
	}

	@After("onStart()")
	public void traceOnStart(JoinPoint joinPoint) {
		String name = joinPoint.getThis().getClass().getName();
		Log.d(TAG, "Start: " + name.replace(AppContext.packageName, ""));
	}

	@After("onStop()")
	public void traceOnStop(JoinPoint joinPoint) {
		String name = joinPoint.getThis().getClass().getName();
		Log.d(TAG, "Stop: " + name.replace(AppContext.packageName, ""));
	}
}
