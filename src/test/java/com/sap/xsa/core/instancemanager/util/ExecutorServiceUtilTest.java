/*
 * Tests the pool built by ExecutorServiceUtil.createExecutorService. With one core thread, two at
 * most and a one-slot queue, tasks get new threads up to the maximum before any are queued, and
 * once threads and queue are full, further tasks are rejected. Threads are named daemons numbered
 * from 1. A zero or negative queue size must mean no queue at all.
 */
package com.sap.xsa.core.instancemanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ExecutorServiceUtilTest {

    @Test
    void startsThreadsBeforeQueuingAndThenRejects() throws Exception {
        ExecutorService executor = ExecutorServiceUtil.createExecutorService(1, 2, "pool-", 1);
        CountDownLatch release = new CountDownLatch(1);
        List<Future<String>> results = new ArrayList<>();
        try {
            for (int i = 0; i < 3; i++) {
                results.add(executor.submit(() -> {
                    // Each task blocks on the latch, so all three stay running or queued while the
                    // pool state is inspected.
                    release.await();
                    return Thread.currentThread().getName() + " " + Thread.currentThread().isDaemon();
                }));
            }
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            // The second task must have started a second thread, and only the third may wait in
            // the queue, so threads grow before anything is queued.
            assertEquals(2, pool.getPoolSize());
            assertEquals(1, pool.getQueue().size());
            // Both threads are busy and the single queue slot is full, so a fourth task is
            // rejected instead of blocking.
            assertThrows(RejectedExecutionException.class, () -> executor.submit(() -> { }));

            release.countDown();
            // Names are the prefix plus a counter from 1; the queued third task runs on whichever
            // thread frees first, so only its daemon flag is checked.
            assertEquals("pool-1 true", results.get(0).get(20, TimeUnit.SECONDS));
            assertEquals("pool-2 true", results.get(1).get(20, TimeUnit.SECONDS));
            assertTrue(results.get(2).get(20, TimeUnit.SECONDS).endsWith(" true"));
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    void withoutAQueueRejectsOnceAllThreadsAreBusy() throws Exception {
        // Both 0 and -1 must mean no queue, so one busy thread is enough to reject the next task.
        for (int maxQueueSize : new int[] {0, -1}) {
            ExecutorService executor = ExecutorServiceUtil.createExecutorService(1, 1, "single-", maxQueueSize);
            CountDownLatch release = new CountDownLatch(1);
            try {
                executor.submit(() -> {
                    release.await();
                    return null;
                });
                assertThrows(RejectedExecutionException.class, () -> executor.submit(() -> { }));
            } finally {
                // Freeing the blocked task before shutdownNow ends the pool before the next loop
                // round builds a new one.
                release.countDown();
                executor.shutdownNow();
            }
        }
    }
}
