/*
 * Termination-event subtype whose constructor only passes its end-event producer to the superclass
 * constructor.
 */
package com.raltetix.fpm.events.processevents;

public class BusinessProcessEndEvent extends BusinessProcessTerminationEvent {
	private static final long serialVersionUID = 4440419242330531599L;

	public BusinessProcessEndEvent(final BusinessProcessEndEventProducer producer) {
		super(producer);
	}
}
