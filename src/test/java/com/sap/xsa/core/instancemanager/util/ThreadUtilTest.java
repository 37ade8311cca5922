/*
 * Checks that ThreadUtil.getExecutorService runs tasks on daemon threads named by the given prefix
 * plus a counter starting at 1, shutting the pool down afterwards.
 */
package com.sap.xsa.core.instancemanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadUtilTest {

	@Test
	void runsTasksOnNamedDaemonThreads() throws Exception {
		ExecutorService executor = ThreadUtil.getExecutorService(2, "worker-");
		try {
			String thread = executor.submit(() -> Thread.currentThread().getName() + " " + Thread.currentThread().isDaemon()).get(20, TimeUnit.SECONDS);
			assertEquals("worker-1 true", thread);
		} finally {
			executor.shutdownNow();
		}
	}
}
