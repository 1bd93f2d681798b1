package com.raltetix.fpm.instrumentation.instruments.businessprocess;

import com.raltetix.fpm.instrumentation.instruments.InstrumentMBean;

import java.util.List;

/**
 * Monitors the execution time of a business process. Will collect
 * the execution times for <i>N</i> number of executions.
 * It is to be associated to an FPM node (a.k.a. business
 * process or communication handler, such as an email channel)
 */
public interface BusinessProcessExecutionTimeMonitorMBean extends InstrumentMBean {

	/**
	 * @return List of the execution times of the last <i>N</i> business processes.
	 *         Each element represents the execution time in 'ms' for that
	 *         particular business process execution.
	 */
	public List getExecutionTimes();

	/**
	 * @return The mean execution time for the business process.
	 * From these last <i>N</i> executions.
	 */
	public long getMeanExecutionTime();

	/**
	 * Reset the execution time list.
	 */
	public void clear();

}
