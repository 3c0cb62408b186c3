/*
 * Process-wide holder of three execution targets: a main-looper Handler created on demand, a
 * cached pool that creates threads as needed and reuses idle ones, and one scheduler thread. Both
 * executors use daemon threads, named by prefix and counter, so they do not keep the process's JVM
 * alive. Neither executor is shut down here.
 */
package com.galnotra.sdk.base.manager;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The main-looper handler, a pool for short background tasks and one scheduler thread.
 */
public class ThreadManager {
    private static final ThreadManager INSTANCE = new ThreadManager();
    /**
     * Volatile, so a handler built on one thread is seen by others; two racing first calls may
     * each build one, and both post to the main looper.
     */
    private static volatile Handler uiHandler;

    private final ExecutorService shortTaskExecutor = Executors.newCachedThreadPool(factory("lilith-sdk-task"));
    private final ScheduledExecutorService scheduleService =
            Executors.newSingleThreadScheduledExecutor(factory("lilith-sdk-schedule"));

    private ThreadManager() {
    }

    public static ThreadManager getInstance() {
        return INSTANCE;
    }

    public static Handler getUIHandler() {
        Handler h = uiHandler;
        Looper main = Looper.getMainLooper();
        // Rebuilt when missing or bound to another looper, so the returned handler posts to the
        // main thread.
        if (h == null || h.getLooper() != main) {
            h = new Handler(main);
            uiHandler = h;
        }
        return h;
    }

    public ExecutorService getShortTaskExecutor() {
        return shortTaskExecutor;
    }

    public ScheduledExecutorService getScheduleService() {
        return scheduleService;
    }

    private static ThreadFactory factory(String name) {
        // Each factory has its own counter, so pool threads are named lilith-sdk-task-1, -2 and so
        // on, apart from lilith-sdk-schedule-1.
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
