/*
 * ex hands work to one shared executor and returns at once, with no way to wait for the result.
 */
package com.elvalio.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each task on a virtual thread of its own.
 */
public class VirtualExecutor {
    private static final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    public static void ex(Runnable task) {
        executor.execute(task);
    }
}
