/*
 * Hands every command to one static single-thread executor, so all instances share the same worker
 * and commands run one at a time in the order given.
 */
package com.dortazo.app.callbacks;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs request callbacks on one shared background thread instead of the main thread.
 */
public class ThreadExecutor implements Executor {

    /**
     * A daemon thread, so it never keeps the JVM from exiting; a long command delays every later
     * one.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ThreadExecutor");
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    public void execute(Runnable command) {
        worker.execute(command);
    }
}
