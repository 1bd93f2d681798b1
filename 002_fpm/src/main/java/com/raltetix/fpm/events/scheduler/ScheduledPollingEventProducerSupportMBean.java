package com.raltetix.fpm.events.scheduler;

import com.raltetix.fpm.jmx.CategorizedMBean;

/**
 * MBean for a category "node" for grouping scheduled polling event producers.
 */
public interface ScheduledPollingEventProducerSupportMBean extends CategorizedMBean {

	/**
	 * Forces the production of scheduled events.
	 * If a type is specified, only those kind of events will be fired
	 */
	public void forcePoll(String eventType);

}
