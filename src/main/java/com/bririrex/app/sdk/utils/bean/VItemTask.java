package com.bririrex.app.sdk.utils.bean;

import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reusable task bound to one list item view: start(item) runs doPre(item) on the calling
 * thread, doBackground(item) on a small worker pool and doPost(result) on the main looper. A
 * later start() or stop() makes the earlier run's result stale: it is not posted. The tasks of a
 * screen share a group, and destroyTaskGroup stops them all.
 */
public abstract class VItemTask<T, R> {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final AtomicInteger groupSeq = new AtomicInteger();
    private static final Map<String, Set<VItemTask<?, ?>>> groups = new HashMap<>();
    private static final ExecutorService workers = Executors.newFixedThreadPool(4, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "vitem-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private final AtomicInteger generation = new AtomicInteger();

    public VItemTask(String group) {
        synchronized (groups) {
            Set<VItemTask<?, ?>> set = groups.get(group);
            if (set == null) {
                set = Collections.newSetFromMap(new WeakHashMap<VItemTask<?, ?>, Boolean>());
                groups.put(group, set);
            }
            set.add(this);
        }
    }

    public static String obtainGroupName() {
        return "vitem_group_" + groupSeq.incrementAndGet();
    }

    public static void destroyTaskGroup(String group) {
        List<VItemTask<?, ?>> tasks;
        synchronized (groups) {
            Set<VItemTask<?, ?>> set = groups.remove(group);
            if (set == null) {
                return;
            }
            tasks = new ArrayList<VItemTask<?, ?>>(set);
        }
        for (VItemTask<?, ?> task : tasks) {
            task.stop();
        }
    }

    public void start() {
        start(null);
    }

    public void start(final T item) {
        final int run = generation.incrementAndGet();
        doPre(item);
        workers.execute(new Runnable() {
            @Override
            public void run() {
                if (run != generation.get()) {
                    return;
                }
                R result = null;
                try {
                    result = doBackground(item);
                } catch (Throwable e) {
                    VLog.e("VItemTask", "doBackground failed", e);
                }
                final R res = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (run == generation.get()) {
                            doPost(res);
                        }
                    }
                });
            }
        });
    }

    /** Drops the pending run: its doBackground is skipped if not begun, its doPost never comes. */
    public void stop() {
        generation.incrementAndGet();
    }

    protected void doPre(T item) {
    }

    protected abstract R doBackground(T item);

    protected void doPost(R result) {
    }
}
