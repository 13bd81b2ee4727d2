package cn.dordator.lbs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dordator.lbs.aspect.TrackBroadCast;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Sets up the app's storage directories when storage broadcasts arrive.
 */
public class StorageReceiver extends BroadcastReceiver {
    private static JoinPoint.StaticPart onReceiveJoinPoint = null;

    private static void initTrackPointcut() {
        Factory joinPointFactory = new Factory(
                "StorageReceiver.java", StorageReceiver.class);
        // 为静态对象onReceiveJoinPoint赋值
        onReceiveJoinPoint = joinPointFactory.makeSJP("method-execution",
                joinPointFactory.makeMethodSig(
                        "1", "onReceive",
                        "cn.dordator.lbs.StorageReceiver",
                        "android.content.Context:android.content.Intent",
                        "context:intent", "", "void"),10);
    }

    static {
        initTrackPointcut();//加入拦截
    }
	@Override
    public void onReceive(Context context, Intent intent) {
        // let the tracking aspect record this broadcast before it is handled
        JoinPoint joinPoint = Factory.makeJP(onReceiveJoinPoint, this, this, context, intent);
        TrackBroadCast.aspectOf().traceReceive(onReceiveJoinPoint, joinPoint);
        final String action = intent.getAction();
        // The action is compared case-insensitively. A mount broadcast while not yet flagged
        // mounted initialises with true. Any other broadcast while flagged mounted initialises
        // with false. The rest change nothing.
        if(Intent.ACTION_MEDIA_MOUNTED.equalsIgnoreCase(action) && !AppContext.sdcardMounted){
            AppContext.initStorageDirs(true);
        }else if(!Intent.ACTION_MEDIA_MOUNTED.equalsIgnoreCase(action) && AppContext.sdcardMounted){
            AppContext.initStorageDirs(false);
        }


    }
}
