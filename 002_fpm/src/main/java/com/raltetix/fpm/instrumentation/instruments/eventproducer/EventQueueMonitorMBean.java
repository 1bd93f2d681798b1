package com.raltetix.fpm.instrumentation.instruments.eventproducer;

import com.raltetix.fpm.instrumentation.instruments.InstrumentMBean;
import com.raltetix.fpm.jmx.GenericMBean;

/**
 * Monitors the event queue length of a particular EventProducer
 */
public interface EventQueueMonitorMBean extends GenericMBean, InstrumentMBean {

	/**
	 * @return Total number of events produced by the event producer in this run.
	 *         This value is reset after then reset() method is called
	 */
	public int getTotalGeneratedEventsCount();

	/**
	 * @return The current length of the event queue (number of event instances
	 *         waiting
	 *         to be consumed/processed).
	 */
	public int getQueueSize();

	/**
	 * @return The maximum number of events on the queue since the last invocation
	 *         of reset().
	 */
	public int getMaximumQueueSize();

	/**
	 * Resets the maximum number of events on the queue (sets it to zero).
	 */
	public void reset();

}
