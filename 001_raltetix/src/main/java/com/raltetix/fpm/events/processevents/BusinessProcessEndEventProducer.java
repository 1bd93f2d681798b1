package com.raltetix.fpm.events.processevents;

import com.raltetix.fpm.BusinessProcess;

/**
 * The BusinessProcessEndEventProducer fires a {@link BusinessProcessEndEvent} every time the process ends normally.
 */
public class BusinessProcessEndEventProducer extends BusinessProcessTerminationEventProducer<BusinessProcessEndEvent> {
	public BusinessProcessEndEventProducer(final BusinessProcess process, final String id) {
		super(process, id);
	}

	/**
	 * Fires the {@link BusinessProcessEndEvent}
	 */
	public void fireEvent() {
		// A new event is created on each call, with this producer as its source.
		super.fireEvent(new BusinessProcessEndEvent(this));
	}
}
