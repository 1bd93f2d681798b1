package com.raltetix.fpm.jmx;

import javax.management.ObjectName;

/**
 * Interface for the MBean types representing EventProducer objects.
 */
public interface EventProducerWrapperMBean extends ControllableProcessMBean, CategorizedMBean {

	/**
	 * Returns the event producer ID.
	 */
	public String getId();

	/**
	 * Returns the names of the listeners subscribed to this event type.
	 */
	public ObjectName[] getListeners();

}
