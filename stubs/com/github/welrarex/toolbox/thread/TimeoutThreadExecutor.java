package com.github.welrarex.toolbox.thread;

import com.github.welrarex.toolbox.TimeoutException;

/**
 * Stand-in for the maker's common library (not served by any registry): runs a task on a thread of its own
 * and waits for it at most the given time; past that the thread is interrupted and a TimeoutException thrown.
 */
public final class TimeoutThreadExecutor {

    private TimeoutThreadExecutor() {
    }

    public static void execute(Runnable task, long timeoutMillis) throws TimeoutException {
        Thread thread = new Thread(task, "timeout-thread-executor");
        thread.setDaemon(true);
        thread.start();
        try {
            thread.join(timeoutMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (thread.isAlive()) {
            thread.interrupt();
            throw new TimeoutException("Task not done in " + timeoutMillis + " ms");
        }
    }
}
