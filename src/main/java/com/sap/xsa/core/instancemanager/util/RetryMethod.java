package com.sap.xsa.core.instancemanager.util;

/**
 * Specification of a Runnable, which should be executed in a retry loop.
 */
public interface RetryMethod {
	
	/**
	 * Executes the actual retry test.
	 * Throws exception if any error occurs. 
	 * 
	 * @return <code>true</code> if the retry was successful.
	 * @throws Exception
	 */
	boolean execute() throws Exception;

}
