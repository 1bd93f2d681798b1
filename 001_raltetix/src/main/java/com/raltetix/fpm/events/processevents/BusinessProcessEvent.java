package com.raltetix.fpm.events.processevents;

import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.EventSupport;
import com.raltetix.fpm.events.InternalEvent;

/**
 * Internal events raised by {@link BusinessProcessEventProducer}s.
 * The parent event is the event of the business process the producer is attached to.
 */
public abstract class BusinessProcessEvent extends EventSupport implements InternalEvent {
	private static final long serialVersionUID = -1896110495538288726L;
	private Event parentEvent_;

	public BusinessProcessEvent(final BusinessProcessEventProducer<?> producer) {
		super(producer);
		setParentEvent(producer.getBusinessProcess().getEvent());
	}

	public BusinessProcessEventProducer getEventProducer() {
		return ((BusinessProcessEventProducer)super.getEventProducer());
	}
	
	/**
	 * Gets the parent event, that is the event of the business process
	 * that raised this {@link BusinessProcessEvent}.
	 */
	public Event getParentEvent() {
		return parentEvent_;
	}

	protected void setParentEvent(final Event parentEvent) {
		parentEvent_ = parentEvent;
	}
	
}
