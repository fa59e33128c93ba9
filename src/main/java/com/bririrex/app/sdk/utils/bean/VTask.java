package com.bririrex.app.sdk.utils.bean;

import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadPool;

/**
 * A one-shot task that starts itself: constructing it posts doPre() to the main looper, then
 * doBackground(null) runs on the shared pool and doPost(result) back on the main looper.
 * Nothing runs inside the constructor, so a subclass's fields are set before doPre().
 */
public abstract class VTask<P, R> {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public VTask() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                doPre();
                VThreadPool.getInstance().getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        R result = null;
                        try {
                            result = doBackground(null);
                        } catch (Throwable e) {
                            VLog.e("VTask", "doBackground failed", e);
                        }
                        final R res = result;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doPost(res);
                            }
                        });
                    }
                });
            }
        });
    }

    protected void doPre() {
    }

    protected abstract R doBackground(P params);

    protected void doPost(R result) {
    }
}
