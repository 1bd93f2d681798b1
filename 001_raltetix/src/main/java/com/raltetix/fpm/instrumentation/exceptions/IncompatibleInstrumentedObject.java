package com.raltetix.fpm.instrumentation.exceptions;

/**
 * Exception to be thrown when an object does
 * not meet the requirements for installing
 * an Instrument
 *
 */
public class IncompatibleInstrumentedObject extends
        InstrumentationException {

	private static final long serialVersionUID = 4078729074715416413L;

	public IncompatibleInstrumentedObject() {
        super();
    }

    public IncompatibleInstrumentedObject(
            String message, Throwable cause) {
        super(message, cause);
    }

    public IncompatibleInstrumentedObject(
            String message) {
        super(message);
    }

    public IncompatibleInstrumentedObject(
            Throwable cause) {
        super(cause);
    }

}
