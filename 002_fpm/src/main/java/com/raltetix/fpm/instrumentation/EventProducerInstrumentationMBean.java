package com.raltetix.fpm.instrumentation;

/**
 * Instrumentation object associated to an event producer instance.
 */
public interface EventProducerInstrumentationMBean extends InstrumentationMBean {

}
