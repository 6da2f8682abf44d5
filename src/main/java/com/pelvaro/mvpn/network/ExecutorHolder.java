/*
 * Holds one shared cached thread pool for background work, and swaps in a new pool when the
 * current one has been shut down.
 */
package com.pelvaro.mvpn.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHolder {
    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static void resetExecutorIfShutdown() {
        if (executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
    }
}
