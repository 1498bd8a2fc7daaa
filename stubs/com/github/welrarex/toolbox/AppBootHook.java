package com.github.welrarex.toolbox;

/**
 * Stand-in for the maker's common library (not served by any registry): tells whether the JVM has begun to
 * shut down. Its shutdown hook then gives the threads that poll this flag a short grace to finish their work.
 */
public final class AppBootHook {
    private static final long SHUTDOWN_GRACE_MILLIS = 3000L;
    private static volatile boolean shuttingDown = false;

    static {
        try {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                shuttingDown = true;
                try {
                    Thread.sleep(SHUTDOWN_GRACE_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }, "app-boot-hook"));
        } catch (IllegalStateException e) { // the JVM is already shutting down
            shuttingDown = true;
        }
    }

    private AppBootHook() {
    }

    public static boolean isAppShuttingDown() {
        return shuttingDown;
    }
}
