package com.raltetix.fpm.instrumentation.instruments.eventproducer;

import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.events.EventListener;
import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.instrumentation.instruments.ControllableProcessInstrument;

/**
 * Interface for an instrument to be used on an Event Producer
 * 
 *
 */
public interface EventProducerInstrument
        extends ControllableProcessInstrument<EventProducer<?>> {

    /**
     * Callback notification to notify the instrumented
     * {@link EventProducer} has just fired an {@link Event}
     *
     * @param event
     */
    public void onEventFired(Event event);


    /**
     * Callback notification to notify the instrumented
     * {@link EventProducer} is about to process an {@link Event} to an
     * {@link EventListener}
     *
     * @param event
     */
    public void onEventProcessingStart(Event event, EventListener el);

    /**
     * Callback notification to notify the instrumented
     * {@link EventProducer} has just processed an {@link Event}
     *
     * @param event
     */
    public void onEventProcessingEnd(Event event, EventListener el);

}
