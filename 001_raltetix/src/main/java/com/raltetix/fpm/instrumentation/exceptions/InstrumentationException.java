package com.raltetix.fpm.instrumentation.exceptions;

/**
 * Exception thrown when an Instrument cannot be created, installed
 * or restored on an instrumented object
 */
public class InstrumentationException extends Exception {

	private static final long serialVersionUID = -2113470915541716420L;

	public InstrumentationException() {
        super();
    }

    public InstrumentationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InstrumentationException(String message) {
        super(message);
    }

    public InstrumentationException(Throwable cause) {
        super(cause);
    }

}
