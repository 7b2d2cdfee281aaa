/*
 * Lazily creates one shared TaskExecutor sized to the processor count; the executor in turn builds
 * its thread pool on the first execute call.
 */
package com.syronix.android.moji.image;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolHelper {

    private static TaskExecutor executor;

    public static TaskExecutor getExecutor() {
        if (executor == null) {
            synchronized (TaskExecutor.class) {
                if (executor == null) {
                    int cpuCount = Runtime.getRuntime().availableProcessors();
                    // Core and max sizes both equal the processor count and the queue is
                    // unbounded, so at most that many threads run and extra tasks wait in the
                    // queue.
                    executor = new TaskExecutor(cpuCount, cpuCount, 1);
                }
            }
        }
        return executor;
    }

    public static class TaskExecutor {
        private ThreadPoolExecutor pool;

        private int corePoolSize;
        private int maxPoolSize;
        private long keepAliveSeconds;


        public TaskExecutor(int corePoolSize, int maxPoolSize, long keepAliveSeconds) {
            this.corePoolSize = corePoolSize;
            this.maxPoolSize = maxPoolSize;
            this.keepAliveSeconds = keepAliveSeconds;
        }

        public void execute(Runnable runnable) {
            if (pool == null) {
                // Core threads do not time out by default, so once started they stay alive;
                // keepAliveSeconds applies only to threads above the core size.
                pool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
            }
            if (pool != null) {
                pool.execute(runnable);
            }
        }
    }
}
