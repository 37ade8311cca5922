/*
 * Tests RetryUtil, which calls a boolean check again and again until it returns true, the timeout
 * passes or the waiting thread is interrupted. Each wait comes from a poll interval that may grow
 * by a fixed step and is cut to the time left.
 */
package com.sap.xsa.core.instancemanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryUtilTest
{
    @Test
    void retriesUntilTheMethodSucceeds() throws Exception
    {
        AtomicInteger calls = new AtomicInteger();

        // The check fails twice and succeeds on the third call, after which start returns true and
        // stops calling.
        assertTrue(new RetryUtil(30000, 10).start(() -> calls.incrementAndGet() == 3));
        assertEquals(3, calls.get());
    }

    @Test
    void stopsAtTheTimeout() throws Exception
    {
        AtomicInteger calls = new AtomicInteger();
        long start = System.currentTimeMillis();

        assertFalse(new RetryUtil(300, 20).start(() -> calls.incrementAndGet() < 0));

        long elapsed = System.currentTimeMillis() - start;
        // The bounds are loose on purpose: nearly all of the 300 ms must pass, with room for slow
        // machines, and the 20 ms interval allows at least two calls.
        assertTrue(elapsed >= 250 && elapsed < 20000, "elapsed " + elapsed);
        assertTrue(calls.get() >= 2, "calls " + calls.get());
    }

    @Test
    void stopsWhenTheWaitingThreadIsInterrupted() throws Exception
    {
        AtomicInteger calls = new AtomicInteger();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try
        {
            // With an infinite timeout only an interrupt can end the loop.
            Future<Boolean> result = executor.submit(() -> new RetryUtil(RetryUtil.INFINITE_POLL_TIMEOUT, 50).start(() -> calls.incrementAndGet() < 0));
            while( calls.get() < 2 )
            {
                Thread.sleep(10);
            }
            // shutdownNow interrupts the worker while it waits, and start then returns false
            // instead of throwing.
            executor.shutdownNow();

            assertFalse(result.get(20, TimeUnit.SECONDS));
        } finally
        {
            executor.shutdownNow();
        }
    }

    @Test
    void pollIntervalGrowsOnlyWhenAskedAndEndsAtTheTimeout()
    {
        // The third argument is the growth step, so waits go 100, 150, 200.
        RetryUtil growing = new RetryUtil(60000, 100, 50);
        assertEquals(100, growing.getNextWaitTime());
        assertEquals(150, growing.getNextWaitTime());
        assertEquals(200, growing.getNextWaitTime());

        RetryUtil fixed = new RetryUtil(60000, 100);
        assertEquals(100, fixed.getNextWaitTime());
        assertEquals(100, fixed.getNextWaitTime());

        RetryUtil defaults = new RetryUtil();
        assertEquals(RetryUtil.DEFAULT_POLL_TIME, defaults.getNextWaitTime());
        // The no-argument constructor grows the interval by 500 per wait.
        assertEquals(RetryUtil.DEFAULT_POLL_TIME + 500, defaults.getNextWaitTime());

        // An interval longer than the time left is cut to what remains, so the wait stays within
        // the 1000 ms timeout.
        int shortWait = new RetryUtil(1000, 5000).getNextWaitTime();
        assertTrue(shortWait > 0 && shortWait <= 1000, "wait " + shortWait);
        RetryUtil expired = new RetryUtil(0, 10);
        // A zero timeout leaves no time, and -1 signals that waiting is over.
        assertEquals(-1, expired.getNextWaitTime());
        // Setting the timeout to -1 lifts the expiry, so the plain 10 ms interval comes back.
        expired.updateTimeout(-1);
        assertEquals(10, expired.getNextWaitTime());
    }

    @Test
    void defaultTimeoutMayComeFromTheEnvironment()
    {
        // Without the flag the environment is not read, so the built-in default applies.
        assertEquals(600000, RetryUtil.getDefaultTimeout());
        // the build sets CF_STARTUP_TIMEOUT to 1234 for the tests
        assertEquals(1234, RetryUtil.getDefaultTimeout(true));
    }
}
