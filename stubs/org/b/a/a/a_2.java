// Stand-in for the promise library's background task under its scrambled name (jdeferred, served, has none that starts itself): runs b() off the main thread once built, then resolves with its result. The tasks run one after another on one background thread, in the order they are built.
package org.b.a.a;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jdeferred.impl.DeferredObject;

@SuppressWarnings("rawtypes")
public abstract class a_2 extends DeferredObject {

    private static final Executor SERIAL = Executors.newSingleThreadExecutor();

    public a_2() {
        // started after the subclass's constructor has set its fields
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, Object>() {
                    private boolean failed;

                    @Override
                    protected Object doInBackground(Void... params) {
                        try {
                            return b();
                        } catch (Exception e) {
                            e.printStackTrace();
                            failed = true;
                            return null;
                        }
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    protected void onPostExecute(Object result) {
                        if (!isPending()) {
                            return;
                        }
                        if (failed) {
                            reject(-1);
                        } else {
                            resolve(result);
                        }
                    }
                }.executeOnExecutor(SERIAL);
            }
        });
    }

    /** The task's work; its result resolves the promise. */
    protected abstract Object b() throws Exception;
}
