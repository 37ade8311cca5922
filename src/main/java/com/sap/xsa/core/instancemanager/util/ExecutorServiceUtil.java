/*
 * Builds daemon thread pools that grow to their maximum thread count before queueing any work,
 * then hold waiting tasks in a bounded queue. ThreadPoolExecutor is given a queue whose offer
 * always refuses, so it starts a new thread for each task that no idle thread can take. Once the
 * maximum is reached, the rejection handler places the task in the queue itself through offerImpl.
 * Without a positive queue size, a SynchronousQueue is used and a task is rejected whenever no
 * thread can take it.
 */
package com.sap.xsa.core.instancemanager.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ExecutorServiceUtil {

    private static class ExecutorQueue<E> extends LinkedBlockingQueue<E> {
        public ExecutorQueue(int queueSize) {
            super(queueSize);
        }

        public boolean offer(E e) {
            //make sure that executor service does not add items itself
            return false;
        }

        /**
         * Only the rejection handler calls this, so tasks enter the queue only after the pool has
         * reached its maximum thread count. It returns false once the capacity given to the
         * constructor is full.
         */
        public boolean offerImpl(E e) {
            return super.offer(e);
        }
    }


    public static ExecutorService createExecutorService(int coreNumThreads, int maxNumThreads, final String threadNamePrefix, final int maxQueueSize) {
        // Shared by the thread factory, which numbers the threads prefix1, prefix2 and so on, one
        // number per created thread.
        final AtomicLong id = new AtomicLong();

        BlockingQueue<Runnable> queue;
        if (maxQueueSize > 0) {
            queue = new ExecutorQueue<>(maxQueueSize);
        } else {
            queue = new SynchronousQueue<>();
        }

        // Threads above coreNumThreads exit after 10 idle seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreNumThreads, maxNumThreads, 10, TimeUnit.SECONDS, queue, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, threadNamePrefix + id.addAndGet(1));
                // Daemon threads do not keep the JVM running at exit.
                t.setDaemon(true);
                return t;
            }
        });
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor threadPoolExecutor) {
                // Checked first so that a task submitted after shutdown is never placed in the
                // queue.
                if (threadPoolExecutor.isShutdown()) {
                    throw new RejectedExecutionException("Task " + r + " was rejected from " + threadPoolExecutor + " because it is shut down.");
                }

                if (threadPoolExecutor.getQueue() instanceof ExecutorQueue) {
                    if (!((ExecutorQueue) threadPoolExecutor.getQueue()).offerImpl(r)) {
                        throw new RejectedExecutionException("Could not add Task " + r + " to queue.");
                    }
                } else if (threadPoolExecutor.getQueue().size() >= maxQueueSize) {
                    // Reached only with the SynchronousQueue, whose size is always 0 while
                    // maxQueueSize is 0 or below, so every task that gets here is rejected.
                    throw new RejectedExecutionException("Task " + r + " was rejected from " + threadPoolExecutor + " because maximal queue size " + maxQueueSize + " was reached.");
                }

            }
        });

        return executor;
    }

}
