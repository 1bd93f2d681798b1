package com.raltetix.fpm.instrumentation.instruments.businessprocess;

import com.raltetix.fpm.instrumentation.instruments.InstrumentMBean;

import java.util.Date;

/**
 * Monitors the status of a business process.
 */
public interface BusinessProcessStatusMonitorMBean extends InstrumentMBean {

	/**
	 * @return Returns the timestamp of the last event to be processed by the business process.
	 */
	public Date getLastEventTimestamp();

	/**
	 * @return The result of the last execution of the business process
	 */
	public String getLastExecutionResult();

	/**
	 * @return Status of this business process (busy, idle).
	 */
	public String getStatus();

}
