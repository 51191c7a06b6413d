/* Stand-in for the platform's ThreadPools (the platform is not here): java.util.concurrent executors of daemon threads. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import standin.MQBroker;

public class ThreadPools {
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new Pool(executor(name, Math.max(coreSize, maxSize)));
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new Pool(executor(name, size));
    }

    public static ExecutorService newExecutorService(String name, int size) {
        return executor(name, size);
    }

    private static ThreadPoolExecutor executor(final String name, int size) {
        final AtomicInteger n = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setName(name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        ThreadPoolExecutor ex = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory);
        ex.allowCoreThreadTimeOut(true);
        return ex;
    }

    /** Runs each task with the given (or the caller's) RequestContext; the start waits for it via MQBroker.awaitIdle(). */
    private static final class Pool implements ThreadPool {
        private final ExecutorService executor;

        Pool(ExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public void execute(Runnable task) {
            execute(task, RequestContext.get());
        }

        @Override
        public void execute(final Runnable task, RequestContext ctx) {
            final RequestContext copy = (ctx == null ? RequestContext.get() : ctx).copy();
            // The platform's pool never calls MQBroker, a class of this program; this stub opens a
            // count here that the task's finally closes.
            MQBroker.begin();
            try {
                executor.execute(() -> {
                    try {
                        RequestContext.set(copy);
                        task.run();
                    } finally {
                        MQBroker.end();
                    }
                });
            } catch (RuntimeException e) {
                // A refused task never reaches its finally, so the count is closed here.
                MQBroker.end();
                throw e;
            }
        }
    }
}
