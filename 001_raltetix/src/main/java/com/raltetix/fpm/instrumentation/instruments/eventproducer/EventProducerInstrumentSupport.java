/*
 * Gives instruments on an EventProducer empty defaults for the event-fired, processing-start and
 * processing-end callbacks, so subclasses override only the ones they need.
 */
package com.raltetix.fpm.instrumentation.instruments.eventproducer;

import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.EventListener;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.instrumentation.instruments.support.ControllableProcessInstrumentSupport;

/**
 * Base class for an Instrument meant to be
 * used on an {@link EventProducer}
 * 
 */
public abstract class EventProducerInstrumentSupport
                    extends
                    ControllableProcessInstrumentSupport<EventProducer<?>>
                            implements EventProducerInstrument {

    public void onEventFired(Event event) {
    }

    /**
     * Receives the event together with the listener that handles it; the default ignores both.
     */
    public void onEventProcessingStart(Event event, EventListener el) {
    }

    public void onEventProcessingEnd(Event event, EventListener el) {
    }
    
}
