/*
 * Logs, before it runs, each woven execution of a void method whose name starts with onHandle,
 * giving the declaring type, the method name and the arguments.
 */
package cn.dordator.lbs.aspect;

import android.util.Log;

import cn.dordator.lbs.AppContext;

import java.util.Arrays;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class TrackUIEvent {
	private static final TrackUIEvent instance = new TrackUIEvent();

	/**
	 * The aspect instance, as ajc would give it.
	 */
	public static TrackUIEvent aspectOf() {
		return instance;
	}

	public String TAG = "LSAPP-UI-EVENT";

	/**
	 * No type or package is named, so any woven class with a void onHandle* method is traced, with
	 * every overload included.
	 */
	@Pointcut("execution(void onHandle*(..))")
	void onHandle() {
	}

	@Before("onHandle()")
	public void traceHandle(JoinPoint.StaticPart st, JoinPoint jp) {
		String sign = st.getSourceLocation().getWithinType().getName();
		Log.d(TAG, "Handle: " + sign.replace(AppContext.packageName, "") + "." + jp.getSignature().getName() + ", parms=" + Arrays.toString(jp.getArgs()));
	}
}
