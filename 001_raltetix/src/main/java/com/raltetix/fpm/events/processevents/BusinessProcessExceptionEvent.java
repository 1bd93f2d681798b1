package com.raltetix.fpm.events.processevents;

/**
 * The event fired when a {@link BusinessProcess} raises an exception and ends.
 */
public class BusinessProcessExceptionEvent extends BusinessProcessTerminationEvent {
	private static final long serialVersionUID = 4440419242330531599L;
	private Throwable exception_;
	
	public BusinessProcessExceptionEvent(final BusinessProcessExceptionEventProducer producer, final Throwable t) {
		super(producer);
		exception_ = t;
	}

	/**
	 * Gets the exception that caused the {@link BusinessProcess} to stop
	 */
	public Throwable getException() {
		return exception_;
	}
}
