package com.raltetix.fpm.jmx;

import java.util.Map;

import javax.management.ObjectName;

/**
 * MBean representing the running FPM.
 */
public interface FPMWrapperMBean extends ControllableProcessMBean {

	/**
	 * Returns a map with the event producers with ID as key and
	 * EventProducerWrapperMBean objects as value.
	 */
	public Map getEventProducers();

	/**
	 * Returns the ObjectName's of the currently running EventProducer's.
	 */
	public ObjectName[] getEventProducersObjectNames();

	/**
	 * Returns a reference to the currently running Business Processes list of
	 * objects using the process ID as key and BusinessProcessWrapperMBean objects
	 * as value.
	 */
	public Map getBusinessProcesses();

	/**
	 * Returns the ObjectName's of the currently running processes.
	 */
	public ObjectName[] getBusinessProcessesObjectNames();

}
