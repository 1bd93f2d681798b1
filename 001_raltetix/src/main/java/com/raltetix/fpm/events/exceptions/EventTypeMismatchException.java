/*
 * Checked exception whose four constructors, taking nothing, a message, a message with cause, or a
 * cause, delegate directly to Exception.
 */
package com.raltetix.fpm.events.exceptions;

public class EventTypeMismatchException extends Exception {

	private static final long serialVersionUID = 1445054627260081136L;

	public EventTypeMismatchException() {
		super();
	}

	public EventTypeMismatchException(String message) {
		super(message);
	}

	public EventTypeMismatchException(String message, Throwable cause) {
		super(message, cause);
	}

	public EventTypeMismatchException(Throwable cause) {
		super(cause);
	}
}
