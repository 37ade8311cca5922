package com.sap.xsa.core.instancemanager.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class used for thread operations
 */
public class ThreadUtil {
	/**
	 * Creates an ExecutorService thread pool
	 * @param corePoolSize - Minimum threads in the pool
	 * @param threadNamePrefix - Prefix to be used for threads that gets added
	 *  to the pool
	 * @return The ExecutorService instance.  
	 */
	public static ExecutorService getExecutorService(int corePoolSize, String threadNamePrefix){
		return getExecutorService(corePoolSize, corePoolSize * 2, 60,threadNamePrefix);
	}
	
	/**
	 * Creates an ExecutorService thread pool
	 * @param corePoolSize - Minimum threads in the pool
	 * @param maxPoolSize - Maximum threads in the pool
	 * @param keepAliveTimeInSec - Time a thread is kept alive before being
	 *  removed from the pool
	 * @param threadNamePrefix - Prefix to be used for threads that gets added
	 *  to the pool
	 * @return The ExecutorService instance.  
	 */
	public static ExecutorService getExecutorService(int corePoolSize, int maxPoolSize, int  keepAliveTimeInSec, final String threadNamePrefix){
		final AtomicLong id = new AtomicLong();
		ExecutorService executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTimeInSec, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
			@Override 
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, threadNamePrefix + id.addAndGet(1));
				t.setDaemon(true);
				return t;
			}
		});
		return executor;
	}
}
