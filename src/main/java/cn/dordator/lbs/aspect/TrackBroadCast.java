/*
 * Logs broadcast traffic with the argument list. It covers calls to Q.sendBroadcast made from
 * outside Q, and every woven execution of BroadcastReceiver.onReceive.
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
public class TrackBroadCast {
	private static final TrackBroadCast instance = new TrackBroadCast();

	/**
	 * The aspect instance, as ajc would give it.
	 */
	public static TrackBroadCast aspectOf() {
		return instance;
	}

	public String TAG = "LSAPP-CAST-EVENT";

	/**
	 * Calls made inside Q itself are excluded, so only call sites in other classes are traced.
	 */
	@Pointcut("(call(* cn.dordator.lbs.common.Q.sendBroadcast(..)) && !within(cn.dordator.lbs.common.Q))")
	void onSend() {
	}

	@Pointcut("execution(* android.content.BroadcastReceiver.onReceive(..))")
	void onReceived() {
	}

	@Before("onSend()")
	public void traceSend(JoinPoint.StaticPart st, JoinPoint jp) {
		// getWithinType is the type whose source holds the join point. For a send it is the
		// calling class; for a receive it is the receiver class whose onReceive executes.
		String sign = st.getSourceLocation().getWithinType().getName();
		Log.d(TAG, "Send: " + sign.replace(AppContext.packageName, "") + ", parms=" + Arrays.toString(jp.getArgs()));
	}

	@Before("onReceived()")
	public void traceReceive(JoinPoint.StaticPart st, JoinPoint jp) {
		String sign = st.getSourceLocation().getWithinType().getName();
		Log.d(TAG, "Receive: " + sign.replace(AppContext.packageName, "") + ", parms=" + Arrays.toString(jp.getArgs()));
	}
}
