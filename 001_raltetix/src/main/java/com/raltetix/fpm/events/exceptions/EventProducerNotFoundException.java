/*
 * Checked exception whose four constructors, taking nothing, a message, a message and cause, or a
 * cause, pass straight to Exception.
 */
package com.raltetix.fpm.events.exceptions;

public class EventProducerNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public EventProducerNotFoundException() {
		super();
	}

	public EventProducerNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public EventProducerNotFoundException(String message) {
		super(message);
	}

	public EventProducerNotFoundException(Throwable cause) {
		super(cause);
	}
}
