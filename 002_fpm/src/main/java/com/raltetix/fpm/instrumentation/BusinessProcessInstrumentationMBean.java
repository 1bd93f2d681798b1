package com.raltetix.fpm.instrumentation;

/**
 * Instrumentation object associated to a business process instance.
 */
public interface BusinessProcessInstrumentationMBean extends InstrumentationMBean {

}
