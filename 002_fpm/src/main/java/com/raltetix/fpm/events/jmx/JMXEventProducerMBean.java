package com.raltetix.fpm.events.jmx;

import com.raltetix.fpm.jmx.GenericMBean;

public interface JMXEventProducerMBean extends GenericMBean {

	/**
	 * Stimulate manually the production of an event.
	 * The name of the event is specified as a parameter.
	 */
	public void fireEvent(String eventName);

}
