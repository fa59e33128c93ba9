package com.bririrex.app.sdk.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared thread pool. init() sizes it (the splash screen does, from the CPU count);
 * until then getInstance() makes one with the default sizes. A task the full pool refuses runs
 * on a thread of its own.
 */
public class VThreadPool {
    private static VThreadPool instance;
    private final ThreadPoolExecutor threadPool;

    private VThreadPool(int corePoolSize, int maximumPoolSize, int waitQueueSize) {
        final AtomicInteger count = new AtomicInteger();
        threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(waitQueueSize), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "vpool-" + count.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                }, new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        Thread t = new Thread(r, "vpool-overflow");
                        t.setDaemon(true);
                        t.start();
                    }
                });
    }

    public static synchronized void init(int corePoolSize, int maximumPoolSize, int waitQueueSize) {
        if (instance != null) {
            instance.threadPool.shutdown();
        }
        instance = new VThreadPool(corePoolSize, maximumPoolSize, waitQueueSize);
    }

    public static synchronized VThreadPool getInstance() {
        if (instance == null) {
            instance = new VThreadPool(12, 45, 4);
        }
        return instance;
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    public static void start(VRunnable runnable) {
        getInstance().threadPool.execute(runnable);
    }
}
