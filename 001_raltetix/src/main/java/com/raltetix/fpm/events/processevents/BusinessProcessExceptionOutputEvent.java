package com.raltetix.fpm.events.processevents;

/**
 * Business process event carrying a message together with an exception.
 * The MESSAGE_TYPE type parameter defines the type of the message.
 */
public class BusinessProcessExceptionOutputEvent<MESSAGE_TYPE> extends BusinessProcessEvent {
	private static final long serialVersionUID = 5703897252414178780L;
	private final MESSAGE_TYPE message_;
	private final Exception exception_;
	
	public BusinessProcessExceptionOutputEvent(final BusinessProcessEventProducer<?> producer, final MESSAGE_TYPE message, final Exception exception) {
		super(producer);
		message_ = message;
		exception_ = exception;
	}
	
	/**
	 * Gets the message to be passed to the receiving BusinessProcess
	 */
	public MESSAGE_TYPE getMessage() {
		return message_;
	}
	
	public Exception getException() {
		return exception_;
	}
}
