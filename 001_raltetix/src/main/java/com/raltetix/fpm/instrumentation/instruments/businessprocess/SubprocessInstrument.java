package com.raltetix.fpm.instrumentation.instruments.businessprocess;

/**
 * Adds additional event points to get call backs
 * for the most common cases related to Subprocesses on a
 * business process (adds Messaging Callback Methods)
 */
public interface SubprocessInstrument extends BusinessProcessInstrument {

    /** Callback event point before an incoming message from a subprocess */
    public void beforeIncomingMessage(Object msg, String channel);

    /** Callback event point after an incoming message from a subprocess */
    public void afterIncomingMessage(Object msg, String channel);

    /** Callback event point before an incoming exception from a subprocess */
    public void beforeIncomingException(
            Exception e, Object msg, String channel);

    /** Callback event point after an incoming exception from a subprocess */
    public void afterIncomingException(Exception e,
            Object msg, String channel);

    /** Callback event point before an outgoing message to a subprocess */
    public void beforeOutgoingMessage(Object msg, String channel);

    /** Callback event point after an outgoing message to a subprocess */
    public void afterOutgoingMessage(Object msg, String channel);

    /** Callback event point before an outgoing exception to a subprocess */
    public void beforeOutgoingException(
            Exception e, Object msg, String channel);

    /** Callback event point after an outgoing exception to a subprocess */
    public void afterOutgoingException(Exception e,
            Object msg, String channel);
}
