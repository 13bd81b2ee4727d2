/*
 * Replaces the process-wide default uncaught exception handler when the class is first
 * initialized, keeping the previous one; exceptions on threads for which Q.isMainThread returns
 * true go to that previous handler, while others only print their stack trace.
 */
package cn.dordator.lbs;

import cn.dordator.lbs.common.Q;

public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static AppUncaughtExceptionHandler instance = new AppUncaughtExceptionHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;

    private AppUncaughtExceptionHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static AppUncaughtExceptionHandler getInstance() {
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        if (Q.isMainThread(thread)) {
            defaultHandler.uncaughtException(thread, error);
        } else {
            error.printStackTrace();
        }
    }
}
