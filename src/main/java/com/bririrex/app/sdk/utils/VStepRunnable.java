package com.bririrex.app.sdk.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs onStep() once on its executor for each resume(); resumes that come while a step is still
 * waiting to run join that step. destroy() drops a waiting step; a later resume() steps again.
 */
public abstract class VStepRunnable implements Runnable {
    protected final String name;
    private Executor executor;
    private final AtomicBoolean pending = new AtomicBoolean();
    private volatile boolean destroyed;

    public VStepRunnable(String name) {
        this.name = name;
    }

    public abstract void onStep();

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void resume() {
        destroyed = false;
        if (pending.compareAndSet(false, true)) {
            Executor exec = executor != null ? executor : VThreadPool.getInstance().getThreadPool();
            exec.execute(this);
        }
    }

    public void destroy() {
        destroyed = true;
    }

    @Override
    public void run() {
        pending.set(false);
        if (destroyed) {
            return;
        }
        try {
            onStep();
        } catch (Throwable e) {
            VLog.e(name, "onStep failed", e);
        }
    }
}
