/*
 * Holds one static cached thread pool. createExecutor shuts down any running pool before making a
 * new one, and getExecutor creates a pool lazily, including after destroyExecutor has cleared it.
 */
package com.pelrafen.an.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class ExecutorHolder {
    private static ExecutorService playExecutor;

    public static void createExecutor() {
        Timber.d("createExecutor");
        destroyExecutor();
        playExecutor = Executors.newCachedThreadPool();
    }

    public static void destroyExecutor() {
        if (playExecutor != null && !playExecutor.isShutdown()) {
            Timber.d("destroyExecutor");
            playExecutor.shutdown();
            playExecutor = null;
        }
    }

    public static ExecutorService getExecutor() {
        if (playExecutor == null) {
            createExecutor();
        }

        Timber.d("getExecutor");
        return playExecutor;
    }

}
