package com.raltetix.fpm.events.processevents;

/**
 * Event raised when a certain process terminates.
 */
public abstract class BusinessProcessTerminationEvent  extends BusinessProcessEvent {
	private static final long serialVersionUID = 4440419242330531599L;

	public BusinessProcessTerminationEvent(final BusinessProcessTerminationEventProducer producer) {
		super(producer);
	}
	
	/**
	 * Gets the id of the BusinessProcess that just ended.
	 */
	public String getEndedProcessId() {
		// Resolved at call time through the producer that raised this event; the id is not stored
		// in the event.
		return getEventProducer().getBusinessProcess().getId();
	}
}
