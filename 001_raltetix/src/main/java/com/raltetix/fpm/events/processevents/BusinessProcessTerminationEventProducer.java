package com.raltetix.fpm.events.processevents;

import com.raltetix.fpm.BusinessProcess;

/**
 * Base class for event producers firing {@link BusinessProcessTerminationEvent}s
 * about the termination of the BusinessProcess bound to this producer.
 */
public abstract class BusinessProcessTerminationEventProducer<EVENT_TYPE extends BusinessProcessTerminationEvent> extends BusinessProcessEventProducer<EVENT_TYPE> {

	public BusinessProcessTerminationEventProducer(final BusinessProcess process, final String id) {
		super(process, id);
	}
}
