package com.bririrex.app.sdk.utils;

/**
 * A named unit of work: run() calls vrun() and then onEnd(), also when vrun() throws, so whoever
 * waits on onEnd() is always released. start() runs it on a thread of its own named after it; it
 * may also be handed to VThreadPool.start, a Thread or a Handler.
 */
public abstract class VRunnable implements Runnable {
    protected final String name;

    public VRunnable(String name) {
        this.name = name;
    }

    public abstract void vrun();

    protected void onEnd() {
    }

    @Override
    public final void run() {
        try {
            vrun();
        } catch (Throwable e) {
            VLog.e(name, "vrun failed", e);
        } finally {
            onEnd();
        }
    }

    public void start() {
        new Thread(this, name).start();
    }
}
