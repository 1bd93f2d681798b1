package com.raltetix.fpm.events.processevents;

import com.raltetix.fpm.BusinessProcess;

/**
 * This event producer fires {@link BusinessProcessExceptionEvent}s in the context of the bound
 * {@link BusinessProcess}. {@link #fireEvent(Throwable)} fires the {@link BusinessProcessExceptionEvent}
 * passing it the Throwable which caused the BusinessProcess to end exceptionally.
 */
public class BusinessProcessExceptionEventProducer extends BusinessProcessTerminationEventProducer<BusinessProcessExceptionEvent> {
	public BusinessProcessExceptionEventProducer(final BusinessProcess process, final String id) {
		super(process, id);
	}
	
	/**
	 * Fires the {@link BusinessProcessExceptionEvent}
	 */
	public void fireEvent(final Throwable t) {
		// Each call creates a new event carrying the given throwable; t is passed on as given,
		// with no null check here.
		super.fireEvent(new BusinessProcessExceptionEvent(this, t));
	}
}
