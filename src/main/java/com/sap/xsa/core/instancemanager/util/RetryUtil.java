package com.sap.xsa.core.instancemanager.util;

/**
 * This utility class provides functionality to execute tasks with an interval-based retry. It is typically used in three steps: 1) Create
 * the RetryUtil instance 2) Create a RetryMethod and call {@link #start(RetryMethod)} on the RetryUtil instance with this RetryMethod as
 * parameter 3) Interrupt the waiting thread to signal to RetryUtil to stop the retry. Retries occur with an increasing wait time between
 * calls.
 */
public final class RetryUtil
{

    // timeout for executing methods in ms (10 min)
    private static final int DEFAULT_TIMEOUT = 600000;

    public static final int INFINITE_POLL_TIMEOUT = Integer.MAX_VALUE;
    public static final int DEFAULT_POLL_TIME = 1000;

    private static final int DEFAULT_POLL_TIME_INCREMENT = 500;
    private static final int DEFAULT_POLL_TIME_LIMIT = Integer.getInteger("XS_POLL_TIME_LIMIT", 20000);

    // these are the configuration values for interval-based task execution

    // the current interval delay (may be changed during invocations)
    private int currentPollInterval;

    // interval increment
    private int pollIncrement;

    // indicates if the poll interval grows after each failed attempt
    private boolean doIncrementPollInterval;

    // start time of timeout (reference value)
    private long timeoutStart;
    // the definite maximum time in ms at which the task should end
    private long definiteEndMillis;

    /**
     * Regular constructor of RetryUtil objects
     * 
     * @param timeout
     *            The timeout given in milliseconds. The special value {@link #INFINITE_POLL_TIMEOUT} can be used to indicate an unbounded
     *            timeout (forever)
     * @param initialPollInterval
     *            The initial polling time in msec. The constants {@link #DEFAULT_POLL_TIME} and {@link #DEFAULT_TIMEOUT} can be used. The
     *            latter value is only applicable, if the polling is invoked at most once.
     * @param withPollIntervalIncrement
     *            Set this value to "true", to grow the polling interval after each failed retry attempt.
     * @param pollTimeIncrement
     *            The increment in msec for increasing the wait interval. This value needs only to be supplied, when
     *            <code>withPollIntervalIncrement</code> is set to true and the default increment is not applicable.
     */
    public RetryUtil( final int timeout, final int initialPollInterval, final boolean withPollIntervalIncrement, final int pollTimeIncrement )
    {
        // 1) Setup timer configuration
        currentPollInterval = (initialPollInterval >= 0) ? initialPollInterval : DEFAULT_POLL_TIME;
        pollIncrement = (pollTimeIncrement >= 0) ? pollTimeIncrement : DEFAULT_POLL_TIME_INCREMENT;

        doIncrementPollInterval = withPollIntervalIncrement;

        // 2)start timeout clock
        updateTimeout(timeout);
    }

    /**
     * Equals {@code RetryUtil(INFINITE_POLL_TIMEOUT, -1, true, -1)}
     */
    public RetryUtil()
    {
        this(INFINITE_POLL_TIMEOUT, -1, true, -1);
    }

    /**
     * Equals {@code RetryUtil(<timeout>, -1, true, -1)}
     * 
     * @param timeout
     */
    public RetryUtil( final int timeout )
    {
        this(timeout, -1, true, -1);
    }

    /**
     * Equals {@code RetryUtil(<timeout>, <pollInterval>, false, -1)}
     * 
     * @param timeout
     * @param pollInterval
     */
    public RetryUtil( final int timeout, final int pollInterval )
    {
        this(timeout, pollInterval, false, -1);
    }

    /**
     * Equals {@code RetryUtil(<timeout>, <pollInterval>, true, <pollTimeIncrement>)}
     * 
     * @param timeout
     * @param pollInterval
     * @param pollTimeIncrement
     */
    public RetryUtil( final int timeout, final int pollInterval, final int pollTimeIncrement )
    {
        this(timeout, pollInterval, true, pollTimeIncrement);
    }

    /**
     * Return the current default timeout in milliseconds. The default timeout depends on whether the environment is considered.
     * 
     * @param considerCFEnvVar
     *            consider the value of enviroment variable <code>CF_STARTUP_TIMEOUT</code>.
     * @return The default timeout.
     */
    public static int getDefaultTimeout( boolean considerCFEnvVar )
    {
        int timeout = DEFAULT_TIMEOUT;

        if( considerCFEnvVar )
        { // check CF_STARTUP_TIMEOUT
            String defaultTimeoutStr = System.getenv("CF_STARTUP_TIMEOUT");

            if( defaultTimeoutStr != null && defaultTimeoutStr.length() > 0 )
            {

                try
                {
                    timeout = Integer.parseInt(defaultTimeoutStr);
                    if( timeout < 0 ) timeout = DEFAULT_TIMEOUT;
                } catch( NumberFormatException e )
                {
                    timeout = DEFAULT_TIMEOUT;
                }

            }
        }

        return timeout;

    }

    /**
     * Same as "getDefaultTimeout(false)".
     * 
     * @return The default timeout.
     */
    public static int getDefaultTimeout()
    {
        return getDefaultTimeout(false);
    }

    public void updatePollInterval( int pollInterval )
    {
        currentPollInterval = pollInterval;
    }

    /**
     * Updates the given timeout value to represent the time the timeout-based method execution should end. It updates the reference timeout
     * value (as returned by {@link System#currentTimeMillis()} and then stores the definite end time (based on the reference timeout).
     *
     * @param timeout
     *            -1 (a negative number) or {@link Integer#MAX_VALUE} to indicate no timeout. The timeout value should be at least as large as
     *            the current polling interval in case of method execution with timeout ( compare {@link #currentPollInterval}).
     */
    public final void updateTimeout( final int timeout )
    {
        int effectiveTimeout = timeout;
        // negative timeout means in essence no timeout
        if( effectiveTimeout < 0 )
        {
            effectiveTimeout = INFINITE_POLL_TIMEOUT;
        }

        // reset timeout clock
        timeoutStart = System.currentTimeMillis();

        // no definite end timeout -> simply set the end to Long.MAX_VALUE,
        // which is about 292 million years after 1970
        if( effectiveTimeout == INFINITE_POLL_TIMEOUT )
        {
            definiteEndMillis = Long.MAX_VALUE;
        } else
        {
            // save definite end time
            definiteEndMillis = timeoutStart + effectiveTimeout;
        }
    }

    /**
     * Checks if the next retry should be invoked and if so, calculates the corresponding wait time.
     * 
     * @return -1 if no retry should be invoked. Any non-negative number means that a retry should still be attempted after the given
     *         non-negative number of milliseconds.
     */
    // Remark: The actual timing of the wait period depends on the scheduling
    // granularity of the target processor architecture, the JVM and the OS.
    public int getNextWaitTime()
    {
        final long currentMillis = System.currentTimeMillis();

        // time-out expired -> abort execution of this method
        if( currentMillis >= definiteEndMillis )
        {
            return -1;
        }

        // current poll interval fits into remaining time span
        int waitTimeResult;

        if( (currentMillis + currentPollInterval) < definiteEndMillis )
        {
            waitTimeResult = currentPollInterval;
        }
        // remaining time span less than poll interval
        // -> wait until definite end time
        else
        {
            waitTimeResult = (int)(definiteEndMillis - currentMillis);
        }

        // update current poll interval according to the given increment, as
        // long as the polling limit is not reached
        if( doIncrementPollInterval && (currentPollInterval <= DEFAULT_POLL_TIME_LIMIT) )
        {
            currentPollInterval += pollIncrement;
        }

        return waitTimeResult;
    }

    /**
     * Executes the given method in a time-out and cancel based retry, that will stop when any of both criteria are met. If it is necessary
     * to initially setup some data before running the time-out loop, this effort has to be attributed to the overall timeout value.
     * 
     * @param runnable
     *            RetryMethod to execute
     * @return {@code true} if and only if the retry threw no exception and ended before a timeout or cancel occured.
     */
    public boolean start( final RetryMethod runnable ) throws Exception
    {
        boolean cancelled = false;
        boolean methodSuccess = false;
        synchronized( runnable )
        {
            do
            {
                // retry until the method execution succeeds or a time-out or
                // user cancel occurs
                methodSuccess = runnable.execute();
                if( !methodSuccess && !cancelled )
                {
                    try
                    {
                        // ask for time span for the next retry
                        final int waitTime = getNextWaitTime();

                        // case t=0 (i.e. waitTime==0) will not enter this if
                        // and try to execute the method again. If this is still
                        // not successful, the retry will be terminated below in
                        // the second if
                        if( waitTime < 0 )
                        {
                            // timed out
                            cancelled = true;
                        } else
                        {
                            // the actual retry wait period; will be aborted for
                            // the next retry in case of an InterruptedException
                            runnable.wait(Math.max(waitTime, 1));
                        }
                    } catch( InterruptedException e )
                    {
                        cancelled = true;
                    }
                }
            } while( !(methodSuccess || cancelled) );

            // return execution combined status
            return methodSuccess;
        }
    }

    /**
     * Returns the time elapsed since this interval type timer has been started, if this is an interval type timer
     * 
     * @return the elapsed time in logical milliseconds.
     */
    public long getElapsedTimeMillis()
    {
        return System.currentTimeMillis() - timeoutStart;
    }

}
