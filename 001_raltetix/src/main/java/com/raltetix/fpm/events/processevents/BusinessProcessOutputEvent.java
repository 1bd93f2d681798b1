package com.raltetix.fpm.events.processevents;

/**
 * Business process event carrying a message.
 * The MESSAGE_TYPE type parameter defines the type of the message.
 */
public class BusinessProcessOutputEvent<MESSAGE_TYPE> extends BusinessProcessEvent {
	private static final long serialVersionUID = 5703897252414178780L;
	private final MESSAGE_TYPE message_;
	
	public BusinessProcessOutputEvent(final BusinessProcessEventProducer<?> producer, final MESSAGE_TYPE message) {
		super(producer);
		message_ = message;
	}
	
	/**
	 * Gets the message to be passed to the receiving BusinessProcess
	 */
	public MESSAGE_TYPE getMessage() {
		return message_;
	}
}
