package com.raltetix.fpm.instrumentation.instruments.businessprocess;

import com.raltetix.fpm.events.Event;

/**
 * Adds additional event points to get call backs
 * for the most common cases related to events on top level business processes
 * (adds messaging callback methods)
 *
 */
public interface TopLevelProcessInstrument extends BusinessProcessInstrument {

    /**  Callback event point after an incoming event */
    public void onIncomingEvent(Event event, String channel);

    /**  Callback event point before an outgoing event */
    public void onOutgoingEvent(Event event, String channel);

}
