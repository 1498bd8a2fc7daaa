package com.github.welrarex.toolbox.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Stand-in for the maker's common library (not served by any registry): the scheduled executor that the
 * library's background work shares, on daemon threads.
 */
public final class ExecutorServiceInstance {
    private static final ScheduledExecutorService INSTANCE = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "welrarex-shared-executor");
        thread.setDaemon(true);
        return thread;
    });

    private ExecutorServiceInstance() {
    }

    public static ScheduledExecutorService get() {
        return INSTANCE;
    }
}
